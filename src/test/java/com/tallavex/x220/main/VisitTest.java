/*
 * Follows client visits through CapturaCenso and EditTimewindow, with setUp installing the server
 * replacement and the map file before each test. The first test runs the whole chain: a
 * synchronised map, the client list, the visit form, the time-window editor, the queued FastPoint,
 * its delivery by CommService, and the server's layers read back through the visited and
 * not-visited parsers. The other two work on screens built from hand-made intents, checking the
 * proximity and photo rules, and the editor's validation messages in the order it raises them.
 */
package com.tallavex.x220.main;

import static com.tallavex.x220.main.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TimePicker;

import com.tallavex.x220.position.FastPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisitTest {

    @Before
    public void setUp() throws Exception {
        startServer();
        copyMapFile();
    }

    /**
     * Fetches one feature layer from the server replacement on port 18081 for today's date,
     * formatted yyyy-MM-dd, with fixed PID and RID values.
     */
    static JSONObject layer(String feature) throws Exception {
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return RestClient.getURL("http://localhost:18081/geocode/features?FEATUREID=" + feature
                + "&PID=1&RID=3&FECHA=" + date);
    }

    // A visit in proximity with an edited time window is stored, returns to the
    // map and, through CommService and the console, reaches the server's visited answer
    @Test
    public void visitIsStoredAndReportedByTheServer() throws Exception {
        // The list is opened at a position close to client 1001, so the visit starts in proximity.
        MapActivity map = MapTest.synchronisedMap("vendedor3", "ruta2028");
        ClientList list = ClientsTest.clientList(map, 19.3826, -99.2551);
        ClientsTest.pick(list, "1001");
        CapturaCenso visit = Robolectric.buildActivity(CapturaCenso.class, nextStarted(list)).setup().get();
        assertEquals("1001", ((EditText) visit.findViewById(R.id.txtClientID)).getText().toString());
        assertFalse(visit.findViewById(R.id.txtBusinessName).isEnabled());

        shadowOf(visit).clickMenuItem(R.id.editTimeWindow);
        Intent edit = nextStarted(visit);
        EditTimewindow window = Robolectric.buildActivity(EditTimewindow.class, edit).setup().get();
        ((TimePicker) window.findViewById(R.id.timePicker1)).setHour(9);
        ((TimePicker) window.findViewById(R.id.timePicker1)).setMinute(0);
        ((TimePicker) window.findViewById(R.id.timePicker2)).setHour(10);
        ((TimePicker) window.findViewById(R.id.timePicker2)).setMinute(0);
        type(window, R.id.txtServiceTime, "60");
        click(window, R.id.btnAcept);
        // 9:00 to 10:00 leaves exactly 60 minutes; a 60-minute service is refused and 30 passes,
        // so the window must be strictly longer than the service.
        assertTrue(dialogMessage().contains(string(window, R.string.wngDepTimeMArrTimeLargerServTime)));
        type(window, R.id.txtServiceTime, "30");
        click(window, R.id.btnAcept);
        // Times come back as minutes since midnight: 9:00 is 540 and 10:00 is 600.
        assertEquals(540, shadowOf(window).getResultIntent().getIntExtra("nArrivalTime", 0));
        assertEquals(600, shadowOf(window).getResultIntent().getIntExtra("nDepartureTime", 0));
        shadowOf(visit).receiveResult(edit, Activity.RESULT_OK, shadowOf(window).getResultIntent());

        type(visit, R.id.txtVisitComments, "Pedido entregado");
        click(visit, R.id.btnSave);
        Intent back = nextStarted(visit);
        assertEquals(MapActivity.class.getName(), back.getComponent().getClassName());
        // MapActivity is declared singleTask, so returning to it reuses the running map instead of
        // stacking a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                map.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);

        DBCommands db = new DBCommands(map);
        // The queued visit is a 'W' point; field06 begins with the window as arrival, service,
        // departure, 540?30?600, followed by the visit length.
        FastPoint sent = db.getAllNotTrackingSentData().get(0);
        assertEquals('W', sent.PointType);
        assertEquals("1001", sent.Sale.WPName);
        assertEquals("Venta", new String(sent.Sale.field01));
        assertEquals("Pedido entregado", new String(sent.Sale.field02));
        assertTrue(new String(sent.Sale.field06).startsWith("@timewindow?540?30?600@visitlength?"));
        assertNotNull(db.getVisitedCustByID("1001"));
        assertEquals(2, db.getStoredNonVisitedCustList().size());

        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // CommService is built from the same intent RepetitiveCommService uses and its handler is
        // run directly; it must empty the unsent queue.
        CommService comm = Robolectric.buildService(CommService.class, RepetitiveCommService.commService).create().get();
        BackgroundTest.invokeHandleIntent(comm, RepetitiveCommService.commService);
        assertTrue(db.getAllNotTrackingSentData().isEmpty());

        // The server now lists 1001 as visited, with vcV "1", and still two clients as not
        // visited.
        ArrayList<HashMap<String, String>> visited = new VisitedCustJSONParser().parse(layer("VISITA"));
        assertEquals(1, visited.size());
        assertEquals("1001", visited.get(0).get("vcC"));
        assertEquals("1", visited.get(0).get("vcV"));
        ArrayList<HashMap<String, String>> notVisited = new NonVisitedCustJSONParser().parse(layer("NOVISITADOS"));
        assertEquals(2, notVisited.size());
        assertNotEquals("Abarrotes La Esquina", notVisited.get(0).get("vcC"));
    }

    // Out of proximity a photo is required and must be taken near the client;
    // a client without time window has none to edit
    @Test
    public void outOfProximityVisitNeedsANearbyPhoto() throws Exception {
        // Client 1002 has no time window and is flagged out of proximity, so a toast warns on open
        // and the time-window menu only answers custHasNoTW.
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), CapturaCenso.class)
                .putExtra("clientID", "1002").putExtra("clientName", "Tienda Don Pepe")
                .putExtra("clientLat", 19.3850).putExtra("clientLng", -99.2520)
                .putExtra("bHasTW", false).putExtra("bOutOfProx", true);
        CapturaCenso visit = Robolectric.buildActivity(CapturaCenso.class, extras).setup().get();
        assertTrue(ShadowToast.showedToast(string(visit, R.string.VisitOutOfProx)));
        shadowOf(visit).clickMenuItem(R.id.editTimeWindow);
        assertEquals(string(visit, R.string.custHasNoTW), dialogMessage());

        click(visit, R.id.btnSave);
        assertEquals(string(visit, R.string.VisitOutOfProx), dialogMessage());

        installCamera();
        // The camera's result carries an 8x8 bitmap under "data"; installCamera lets the capture
        // intent resolve so btnCamera can start it.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        click(visit, R.id.btnCamera);
        // Before any location fix, a photo alone still does not let the visit be saved.
        shadowOf(visit).receiveResult(nextStarted(visit), Activity.RESULT_OK, photo);
        click(visit, R.id.btnSave);
        assertTrue(dialogMessage().startsWith(string(visit, R.string.PhotoOutOfProx)));

        // This fix is 0.005 degrees of latitude, about 550 m, north of the client at 19.3850, so
        // the photo is still refused and nothing is queued.
        visit.onLocationChanged(fix(android.location.LocationManager.GPS_PROVIDER, 19.3900, -99.2520, System.currentTimeMillis()));
        click(visit, R.id.btnCamera);
        shadowOf(visit).receiveResult(nextStarted(visit), Activity.RESULT_OK, photo);
        click(visit, R.id.btnSave);
        assertTrue(dialogMessage().startsWith(string(visit, R.string.PhotoOutOfProx)));
        assertTrue(new DBCommands(visit).getAllNotTrackingSentData().isEmpty());

        // The default zone becomes UTC plus (18 minus the current UTC hour) hours: at 15 UTC it is
        // +3 h, so the local clock reads the 18:00 hour for the second visit.
        TimeZone.setDefault(new SimpleTimeZone((18 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) * 3600000, "evening"));
        Thread.sleep(1000);
        // Truncated to the whole second, so the later check only needs the stored start to fall in
        // or after that second.
        long opened = System.currentTimeMillis() / 1000 * 1000;
        CapturaCenso again = Robolectric.buildActivity(CapturaCenso.class, extras).setup().get();
        // A fix 0.0001 degrees from the client in each axis lets the photo pass, and the visit is
        // queued as an 'i' point.
        again.onLocationChanged(fix(android.location.LocationManager.GPS_PROVIDER, 19.3851, -99.2521, System.currentTimeMillis()));
        click(again, R.id.btnCamera);
        shadowOf(again).receiveResult(nextStarted(again), Activity.RESULT_OK, photo);
        click(again, R.id.btnSave);
        FastPoint stored = new DBCommands(again).getAllNotTrackingSentData().get(0);
        assertEquals('i', stored.PointType);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
        // field06 marks the visit out of proximity and gives its length as start and end times,
        // HH:mm:ss in the shifted zone.
        assertEquals("@outofprox@visitlength?" + clock.format(stored.Sale.StartSale) + "&" + clock.format(stored.Sale.EndSale),
                new String(stored.Sale.field06));
        assertTrue(stored.Sale.StartSale.getTime() >= opened);
        TimeZone.setDefault(null);
        // Once destroyed, the form must no longer be among the location manager's update
        // listeners.
        assertFalse(listenersAfterDestroy(again).contains(again));
    }

    // The rules of the time window, in order
    @Test
    public void timeWindowRules() {
        EditTimewindow window = Robolectric.buildActivity(EditTimewindow.class).setup().get();
        TimePicker arrival = window.findViewById(R.id.timePicker1);
        TimePicker departure = window.findViewById(R.id.timePicker2);
        // Arrival at 00:00 breaks the first rule: arrival must be later than midnight.
        arrival.setHour(0);
        arrival.setMinute(0);
        click(window, R.id.btnAcept);
        assertTrue(dialogMessage().contains(string(window, R.string.wngArrTimeLargerZero)));
        arrival.setHour(8);
        click(window, R.id.btnAcept);
        assertTrue(dialogMessage().contains(string(window, R.string.wngServTimeLargerZero)));
        // A value beyond the int range gives the same message as the empty field.
        type(window, R.id.txtServiceTime, "99999999999");
        click(window, R.id.btnAcept);
        assertTrue(dialogMessage().contains(string(window, R.string.wngServTimeLargerZero)));
        type(window, R.id.txtServiceTime, "15");
        // Departure equal to arrival, 8:00, is refused; 8:16 passes because it leaves 16 minutes
        // for 15 of service.
        departure.setHour(8);
        departure.setMinute(0);
        click(window, R.id.btnAcept);
        assertTrue(dialogMessage().contains(string(window, R.string.wngDepTimeLargerArrTime)));
        departure.setMinute(16);
        click(window, R.id.btnAcept);
        assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
        assertEquals(15, shadowOf(window).getResultIntent().getIntExtra("nServiceTime", 0));
    }
}
