/*
 * Runs MapActivity end to end. Each map is reached by logging in through Login, starting the map
 * with the intent Login produced and waiting for the day's route synchronisation against the Host
 * route server; the map file is copied to external storage first. Checks then read the local
 * DBCommands database, the mapsforge layers on the MapView, the dialogs and toasts shown and the
 * activities the menu items start. Screens opened from the menu are built from the intent the map
 * started, and their results are passed back by hand with receiveResult, so the map reacts only at
 * that point.
 */
package com.tallavex.x220.main;

import static com.tallavex.x220.main.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    @Before
    public void setUp() throws Exception {
        // The map file is copied before every test, replacing any earlier copy, so the map finds
        // it on external storage.
        startServer();
        copyMapFile();
    }

    /**
     * Logs in on a throwaway Login and returns the intent it started for MapActivity, which
     * carries the login extras the map reads.
     */
    static Intent loginIntent(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.txtUserName, user);
        type(login, R.id.txtPassword, password);
        click(login, R.id.btnLogin);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return nextStarted(login);
    }

    /** vendedor1 logs in, the day's route is synchronised and the layers are fetched. */
    static MapActivity synchronisedMap() {
        return synchronisedMap("vendedor1", "ruta2026");
    }

    static MapActivity synchronisedMap(String user, String password) {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, loginIntent(user, password)).setup().get();
        // The map synchronises the route on start and reports success in a dialog; the route
        // layers are drawn only after that dialog is confirmed.
        waitForMessage(string(map, R.string.optimizationSynchSuccess));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        DBCommands db = new DBCommands(map);
        // Ready means the five suggested route points are stored and no progress dialog is still
        // showing.
        waitUntil(() -> db.GetSugRoutePoints().size() == 5 && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return map;
    }

    static <T> List<T> layers(MapActivity map, Class<T> type) {
        // The MapView is taken as the first child of the content view, so this lookup depends on
        // the map being the first view placed there.
        MapView view = (MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
        List<T> found = new ArrayList<>();
        for (Layer layer : view.getLayerManager().getLayers()) {
            // Layers are gathered in the layer manager's order, so indexes such as get(4) and
            // get(5) below rely on the order in which the map adds them.
            if (type.isInstance(layer))
                found.add(type.cast(layer));
        }
        return found;
    }

    static int count(MapActivity map, Class<?> type) {
        return layers(map, type).size();
    }

    // First start of the day stores the route and the layers; the map shows the clients
    @Test
    public void firstStartSynchronisesTheDayRouteAndShowsClients() {
        MapActivity map = synchronisedMap();
        DBCommands db = new DBCommands(map);
        // Three clients are assigned and none has been visited yet.
        assertEquals(3, db.getNumAssigned());
        assertEquals(3, db.getStoredNonVisitedCustList().size());
        assertEquals("Abarrotes La Esquina", db.getStoredClientList().get(1).nombre);
        assertEquals("09:00:00", db.getStoredClientList().get(1).horaLlegadaMin);
        assertEquals(-99.26, db.GetSugRoutePoints().get(0).Coords.Latitude, 1e-5);
        // The five markers are awaited because the layers arrive after the synchronisation dialog
        // is confirmed.
        waitUntil(() -> count(map, Marker.class) == 5);
        // The fifth marker's bitmap is compared pixel by pixel with the red pin drawable.
        assertTrue(AndroidGraphicFactory.getBitmap(layers(map, Marker.class).get(4).getBitmap())
                .sameAs(AndroidGraphicFactory.convertToAndroidBitmap(map.getDrawable(R.drawable.pinrojo))));
        // Once destroyed, the map must no longer be registered for location updates, and no
        // receiver for CommAction may remain.
        assertFalse(listenersAfterDestroy(map).contains(map));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("CommAction")));
    }

    @Test
    public void sameUserSameDayKeepsTheDataAndADayWithoutRouteSaysSo() {
        MapActivity first = synchronisedMap();
        // A flag stored locally gives a mark that a resynchronisation would not keep, so the
        // reopened map shows whether the local data survived.
        Cliente flag = new Cliente();
        flag.rfc = "Bache";
        new DBCommands(first).StoreFlags(flag);
        // Reopened with the first map's intent, so the same user on the same day; the counts read
        // next show that the stored route and the flag were kept.
        MapActivity reopened = Robolectric.buildActivity(MapActivity.class, first.getIntent()).setup().get();
        assertEquals(1, new DBCommands(first).getNumEvents());
        assertEquals(3, new DBCommands(first).getNumAssigned());
        // The sixth marker is the stored flag, and tapping it shows the flag's toast.
        Marker shown = layers(reopened, Marker.class).get(5);
        shown.onTap(shown.getLatLong(), new Point(0, 0), new Point(0, 0));
        assertEquals("0-Bache", ShadowToast.getTextOfLatestToast());

        // A second user with no route for today gets the no-route message and empty tables, so the
        // layer selector has no clients to work on.
        MapActivity other = Robolectric.buildActivity(MapActivity.class, loginIntent("vendedor2", "ruta2027")).setup().get();
        waitForMessage(string(other, R.string.norouteThisDate));
        assertEquals(0, new DBCommands(other).getNumAssigned());
        assertEquals(0, new DBCommands(other).getNumEvents());
        assertEquals(0, new DBCommands(other).getNumNoVisits());
        assertTrue(new DBCommands(other).GetSugRoutePoints().isEmpty());
        shadowOf(other).clickMenuItem(R.id.selectLayers);
        waitForMessage(string(other, R.string.errClientListEmpty));
    }

    @Test
    public void routeInfoSummarisesTheDay() {
        MapActivity map = synchronisedMap();
        // The info dialog reports the local counts: three assigned, none visited, three not
        // visited.
        shadowOf(map).clickMenuItem(R.id.getInfo);
        String info = dialogMessage();
        assertTrue(info.contains("Clientes asignados: 3"));
        assertTrue(info.contains("Visitados: 0"));
        assertTrue(info.contains("No visitados: 3"));
    }

    // The suggested route is switched on in the layer selector and drawn
    @Test
    public void layerSelectionRedrawsTheMap() {
        MapActivity map = synchronisedMap();
        shadowOf(map).clickMenuItem(R.id.selectLayers);
        Intent request = nextStarted(map);
        ArrayList<com.tallavex.x220.main.Layer> layers = request.getParcelableArrayListExtra("layerList");
        // Six layers are offered; the second starts visible and the first hidden.
        assertEquals(6, layers.size());
        assertTrue(layers.get(1).isVisible());
        assertFalse(layers.get(0).isVisible());

        LayerSelectorList selector = Robolectric.buildActivity(LayerSelectorList.class, request).setup().get();
        ListView list = selector.findViewById(R.id.listView1);
        // getView builds row 0 straight from the adapter, and clicking its checkbox toggles that
        // layer in the list the selector hands back.
        CheckBox suggested = list.getAdapter().getView(0, null, list).findViewById(R.id.chkLayerVisible);
        suggested.performClick();
        click(selector, R.id.btnAcept);
        // Accept only sets the selector's result; the map draws nothing new until that result is
        // delivered below.
        assertEquals(0, count(map, Polyline.class));
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertEquals(1, count(map, Polyline.class));
        // The new visibility of each layer is saved as a string of 0s and 1s in the default
        // preferences, and the markers stay as they were.
        assertEquals("010001", PreferenceManager.getDefaultSharedPreferences(map).getString("LayerselStat", ""));
        assertEquals(5, count(map, Marker.class));
    }

    // The user's own password is changed on the server, after the checks of the form
    @Test
    public void changePasswordChecksTheFormAndTheServer() {
        MapActivity map = synchronisedMap();
        // The change password screen receives the logged-in user's code as an extra.
        shadowOf(map).clickMenuItem(R.id.change_password);
        Intent request = nextStarted(map);
        assertEquals("vendedor1", request.getStringExtra("masterusercode"));
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class, request).setup().get();
        // The form checks come in order, each during the click: an empty password, a new password
        // shorter than seven characters ("corta" has five), and a repeat that differs.
        click(screen, R.id.btnAcept);
        assertTrue(dialogMessage().contains(string(screen, R.string.userPasswordIsObligatory)));
        type(screen, R.id.txtCurrentPassword, "ruta2026");
        type(screen, R.id.txtNewPassword, "corta");
        click(screen, R.id.btnAcept);
        assertTrue(dialogMessage().contains(string(screen, R.string.passwordMustToHaveSevenCharacters)));
        type(screen, R.id.txtNewPassword, "nueva2026");
        type(screen, R.id.txtRepeatPassword, "nueva2027");
        click(screen, R.id.btnAcept);
        assertTrue(dialogMessage().contains(string(screen, R.string.userPasswordRepeatedIsntEqualToPassword)));

        // With the form valid, a wrong current password goes to the server and is rejected there,
        // so this message has to be awaited.
        type(screen, R.id.txtCurrentPassword, "equivocada");
        type(screen, R.id.txtRepeatPassword, "nueva2026");
        click(screen, R.id.btnAcept);
        waitForMessage(string(screen, R.string.currentPasswordIsntCorrect));

        type(screen, R.id.txtCurrentPassword, "ruta2026");
        click(screen, R.id.btnAcept);
        waitForMessage(string(screen, R.string.passwordChangedSuccess));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        // The password is changed back because the server is started once per sandbox and keeps
        // it, and later tests log in with the old one.
        ChangePassword back = Robolectric.buildActivity(ChangePassword.class, request).setup().get();
        type(back, R.id.txtCurrentPassword, "nueva2026");
        type(back, R.id.txtNewPassword, "ruta2026");
        type(back, R.id.txtRepeatPassword, "ruta2026");
        click(back, R.id.btnAcept);
        waitForMessage(string(back, R.string.passwordChangedSuccess));
    }

    @Test
    public void helpCreditsClientListAndManualSynch() {
        MapActivity map = synchronisedMap();
        // Help opens the online user guide link as a view intent.
        shadowOf(map).clickMenuItem(R.id.help);
        Intent help = nextStarted(map);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(string(map, R.string.linkOnlineUserGuide), help.getDataString());

        shadowOf(map).clickMenuItem(R.id.credits);
        Intent credits = nextStarted(map);
        AcercaDe about = Robolectric.buildActivity(AcercaDe.class, credits).setup().get();
        // The credits screen's content holds a group whose first two text views show the app name
        // and the version.
        ViewGroup text = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(string(about, R.string.app_name), ((TextView) text.getChildAt(0)).getText().toString());
        assertEquals(string(about, R.string.MyVersion), ((TextView) text.getChildAt(1)).getText().toString());

        shadowOf(map).clickMenuItem(R.id.clientList);
        assertEquals(ClientList.class.getName(), nextStarted(map).getComponent().getClassName());

        // The last dialog before the menu click is kept so that only the new synchronisation
        // dialog ends the wait.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(map).clickMenuItem(R.id.routeSynch);
        assertEquals(string(map, R.string.optimizationSynchSuccess), waitForDialog(before));
        assertEquals(3, new DBCommands(map).getNumAssigned());
        // The manual synchronisation clears the markers, and they come back only after its dialog
        // is confirmed.
        assertEquals(0, count(map, Marker.class));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> count(map, Marker.class) == 5);
    }

    @Test
    public void locateOnMapNeedsAFix() {
        // The static latitude keeps its value from test to test in one process, so it is set to
        // zero before the map is built to start with no fix.
        ReflectionHelpers.setStaticField(MapActivity.class, "dLat", 0.0); // a new process has no fix yet
        MapActivity map = synchronisedMap();
        shadowOf(map).clickMenuItem(R.id.locateOnMap);
        waitForMessage(string(map, R.string.unvalidLocMoveToOpenAir));
        int markers = count(map, Marker.class);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.3825);
        fix.setLongitude(-99.2551);
        // Feeding a fix straight to the listener method gives the map a position; locating then
        // leaves a single marker where there were several.
        map.onLocationChanged(fix);
        shadowOf(map).clickMenuItem(R.id.locateOnMap);
        assertEquals(1, count(map, Marker.class));
        assertTrue(markers > 1);
    }
}
