/*
 * Drives single screens under Robolectric with the Host helpers: each test builds an activity from
 * an intent, types into its fields, clicks, and then reads what the screen handed back, either the
 * result intent, the latest dialog's message or the next started intent recorded by the shadow.
 * Only the route-selector test starts the server replacement first.
 */
package com.tallavex.x220.main;

import static com.tallavex.x220.main.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void pointOfInterestReturnsTheTypedClient() {
        // The extras stand for the calling map: orden 4 must come back as the point's order, and
        // operation "add" must be echoed in the result intent.
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), CaptureOfPointOfInterest.class)
                .putExtra("id", -1).putExtra("orden", 4).putExtra("operation", "add")
                .putExtra("latitude", 19.38).putExtra("longitude", -99.25).putExtra("address", "Calle Roble 12");
        CaptureOfPointOfInterest screen = Robolectric.buildActivity(CaptureOfPointOfInterest.class, extras).setup().get();
        // Typed with surrounding spaces while the assertion expects "2001", so the screen must
        // trim the client ID.
        type(screen, R.id.txtClientID, " 2001 ");
        type(screen, R.id.txtClientName, "Farmacia Sol");
        click(screen, R.id.btnSave);
        VisitPoint point = shadowOf(screen).getResultIntent().getParcelableExtra("visitpoint");
        assertEquals("2001", point.clientID);
        assertEquals("Farmacia Sol", point.clientName);
        assertEquals(4, point.order);
        assertEquals(-99.25, point.position.longitude, 0);
        assertEquals("add", shadowOf(screen).getResultIntent().getStringExtra("operation"));
    }

    @Test
    public void coordinatesCaptureReturnsTypedValuesOrZero() {
        CoordinatesCapture screen = Robolectric.buildActivity(CoordinatesCapture.class).setup().get();
        type(screen, R.id.txtLatitud, "19.4326");
        // Non-numeric text: the result holds 0.0 rather than the -1 default, so the extra is set
        // and unreadable input becomes zero.
        type(screen, R.id.txtLongitud, "oeste");
        click(screen, R.id.btnAcept);
        assertEquals(19.4326, shadowOf(screen).getResultIntent().getDoubleExtra("latitud", -1), 0);
        assertEquals(0.0, shadowOf(screen).getResultIntent().getDoubleExtra("longitud", -1), 0);
    }

    // The stored clients in visit order; a pick asks, then navigates
    @Test
    public void navigationListIsInVisitOrder() {
        DBCommands db = new DBCommands(RuntimeEnvironment.getApplication());
        // Stored out of order, 2, 0, 1, so the list passes only if it sorts by order rather than
        // keeping insertion order.
        for (int order : new int[] { 2, 0, 1 }) {
            Cliente c = new Cliente();
            c.id = 1000 + order;
            c.nombre = "Cliente " + order;
            c.order = order;
            // Each order step adds a thousandth of a degree: order 2 gives 19.382, the latitude
            // that reappears in the navigation URI.
            c.latitud = 19.38 + order / 1000.0;
            c.longitud = -99.25;
            c.horaLlegadaMax = "00:00:00";
            c.horaLlegadaMin = "00:00:00";
            db.storeClient(c);
        }
        VisitPointListNavigation screen = Robolectric.buildActivity(VisitPointListNavigation.class).setup().get();
        ListView list = screen.findViewById(R.id.visitPointList);
        for (int i = 0; i < 3; i++)
            assertEquals(i, ((VisitPoint) list.getAdapter().getItem(i)).order);
        // Position 2 holds the order-2 client at 19.382, -99.25.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals(string(screen, R.string.DoYouWantstartNavigationSystem), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The coordinates are written with six decimals, so 19.382 becomes 19.382000 and -99.25
        // becomes -99.250000.
        assertEquals("google.navigation:q=19.382000,-99.250000", nextStarted(screen).getDataString());
    }

    // A master adds a dependent user through SlaveRegister and deletes exactly one
    @Test
    public void routeSelectorAddsAndDeletesDependentUsers() throws Exception {
        Host.startServer();
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), RouteSelectorList.class)
                .putExtra("masterusercode", "admin").putExtra("routeList", new ArrayList<UserRoute>());
        RouteSelectorList screen = Robolectric.buildActivity(RouteSelectorList.class, extras).setup().get();
        ListView list = screen.findViewById(R.id.listView1);
        for (String code : new String[] { "ayudante1", "ayudante2" }) {
            click(screen, R.id.btnAdd);
            Intent add = nextStarted(screen);
            assertEquals("admin", add.getStringExtra("masterusercode"));
            SlaveRegister register = Robolectric.buildActivity(SlaveRegister.class, add).setup().get();
            fillRegistration(register, "Ayudante " + code, code, "clave2026", "clave2026");
            click(register, R.id.btnRegister);
            assertTrue(register.isFinishing());
            // The register's result intent is handed to the selector by hand through
            // receiveResult, since the two activities are built separately.
            shadowOf(screen).receiveResult(add, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, ((UserRoute) list.getAdapter().getItem(0)).getCedi());

        // Three delete attempts follow: with nothing checked, with both rows checked, and with
        // only the second; just the last one removes a row.
        click(screen, R.id.btnDelete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(screen, R.string.errorDontHaveRoutesSelected), dialogMessage());
        CheckBox first = list.getAdapter().getView(0, null, list).findViewById(R.id.chkVisibleRoute);
        CheckBox second = list.getAdapter().getView(1, null, list).findViewById(R.id.chkVisibleRoute);
        first.performClick();
        second.performClick();
        click(screen, R.id.btnDelete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(screen, R.string.errorBySecurityYouMustSelectOnlyOneRoute), dialogMessage());
        // A second click unchecks the first row, leaving ayudante2 as the only selection, so
        // ayudante1 is the row that stays.
        first.performClick();
        click(screen, R.id.btnDelete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ayudante1", ((UserRoute) list.getAdapter().getItem(0)).getUsercode());

        // Logging in as the deleted user must end with the wrong-credentials message, so the
        // deletion has to reach beyond the list.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.txtUserName, "ayudante2");
        type(login, R.id.txtPassword, "clave2026");
        click(login, R.id.btnLogin);
        assertEquals(string(login, R.string.userNameOrPasswordIncorrect), waitForDialog(null));
    }
}
