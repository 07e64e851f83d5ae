/*
 * Robolectric tests for the client list opened from the synchronised map: colouring and ordering
 * by position, type filtering, search, and what picking a client does depending on distance. The
 * static helpers feed GPS fixes or "LocationAction" broadcasts, find adapter rows by clientID,
 * click rows and read their background colours. Results passing between activities are delivered
 * by hand with receiveResult.
 */
package com.tallavex.x220.main;

import static com.tallavex.x220.main.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sygic.sdk.remoteapi.ApiNavigation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientsTest {

    @Before
    public void setUp() throws Exception {
        startServer();
        // Runs before each test, after startServer.
        copyMapFile();
    }

    /** The map's client list, with the seller standing at the given point. */
    static ClientList clientList(MapActivity map, double lat, double lng) {
        // The same fix goes to the map before the list is opened and to the list afterwards, so
        // both screens hold a position.
        map.onLocationChanged(fix(android.location.LocationManager.GPS_PROVIDER, lat, lng, System.currentTimeMillis()));
        shadowOf(map).clickMenuItem(R.id.clientList);
        ClientList list = Robolectric.buildActivity(ClientList.class, nextStarted(map)).setup().get();
        list.onLocationChanged(fix(android.location.LocationManager.GPS_PROVIDER, lat, lng, System.currentTimeMillis()));
        return list;
    }

    static ListView rows(ClientList list) {
        return list.findViewById(R.id.visitPointList);
    }

    /**
     * Linear scan comparing the row's clientID with equals; returns -1 when no row matches.
     */
    static int row(ClientList list, String clientId) {
        ListView view = rows(list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (((VisitPoint) view.getAdapter().getItem(i)).clientID.equals(clientId))
                return i;
        }
        return -1;
    }

    static void pick(ClientList list, String clientId) {
        ListView view = rows(list);
        int i = row(list, clientId);
        // The clicked view is built by the adapter for that row. Idling the main looper runs any
        // work the click posted before the caller asserts.
        view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static int colour(ClientList list, String clientId) {
        ListView view = rows(list);
        // Expects a ColorDrawable background, otherwise the cast fails. An absent client gives row
        // -1, and getView fails.
        return ((ColorDrawable) view.getAdapter().getView(row(list, clientId), null, view).getBackground()).getColor();
    }

    // The day's clients, coloured by time window, ordered by distance as positions arrive
    @Test
    public void clientListColoursAndOrdersTheClients() {
        MapActivity map = MapTest.synchronisedMap();
        ClientList list = clientList(map, 19.3826, -99.2551);
        assertEquals(0, row(list, "1001"));
        // Five rows at this position.
        assertEquals(5, rows(list).getAdapter().getCount());
        // Both colours have alpha 0xC8, which is 200 of 255; clients 1001 and 1002 get different
        // RGB values.
        assertEquals(0xC8FFB90F, colour(list, "1001"));
        assertEquals(0xC8FF0000, colour(list, "1002"));

        // A position broadcast like the ones PositionService sends reorders the open list, so 1002
        // moves to the top.
        Intent position = new Intent("LocationAction").putExtra("latitude", 19.3850).putExtra("longitude", -99.2520)
                .putExtra("hasValidPosition", true);
        map.sendBroadcast(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, row(list, "1002"));

        // The confirmed toggle turns reordering off, so a new position leaves 1002 first; the
        // second toggle turns it back on.
        shadowOf(list).clickMenuItem(R.id.toggleReorder);
        assertEquals(string(list, R.string.msgUnenaReordering), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        map.sendBroadcast(position.putExtra("latitude", 19.3790).putExtra("longitude", -99.2511));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, row(list, "1002"));
        shadowOf(list).clickMenuItem(R.id.toggleReorder);
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        shadowOf(list).clickMenuItem(R.id.goToNext);
        assertEquals(string(list, R.string.functionUnenabled), dialogMessage());
        shadowOf(list).clickMenuItem(R.id.navSystem);
        assertEquals(string(list, R.string.directNavSystAccessUnena), ShadowToast.getTextOfLatestToast());

        // The map has no markers before the list returns, and five afterwards.
        assertEquals(0, MapTest.count(map, Marker.class));
        click(list, R.id.btnBack);
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent,
                shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(5, MapTest.count(map, Marker.class));
        // Receivers for this broadcast before destroy; after destroy there must be one fewer, with
        // the list gone from the listeners.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(position).size();
        assertFalse(listenersAfterDestroy(list).contains(list));
        assertEquals(receivers - 1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(position).size());
    }

    // The filter screen sets the bit mask and the list is filtered by it
    @Test
    public void filterKeepsTheChosenKindsOfClients() {
        MapActivity map = MapTest.synchronisedMap();
        ClientList list = clientList(map, 19.3790, -99.2511);
        shadowOf(list).clickMenuItem(R.id.cliFilterType);
        Intent request = nextStarted(list);
        ClientFilterSelectorList filter = Robolectric.buildActivity(ClientFilterSelectorList.class, request).setup().get();
        ListView kinds = filter.findViewById(R.id.listView1);
        // Four client kinds; the row at index 1 starts checked and is unchecked.
        assertEquals(4, kinds.getAdapter().getCount());
        CheckBox notVisitedWithoutWindow = kinds.getAdapter().getView(1, null, kinds).findViewById(R.id.chkLayerVisible);
        assertTrue(notVisitedWithoutWindow.isChecked());
        notVisitedWithoutWindow.performClick();
        click(filter, R.id.btnAcept);
        // 13 is binary 1101: 15 with the value 2 removed, so all four bits are set except bit 1.
        assertEquals("13", shadowOf(filter).getResultIntent().getStringExtra("strCliFilterSelection"));

        shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // With that mask the list keeps two rows, and 1002 is gone.
        assertEquals(2, rows(list).getAdapter().getCount());
        assertEquals(-1, row(list, "1002"));
    }

    // Search by id; nothing typed is an error; found client goes on to the visit
    @Test
    public void searchFindsAClientAndStartsItsVisit() {
        MapActivity map = MapTest.synchronisedMap();
        ClientList list = clientList(map, 19.3850, -99.2520);
        shadowOf(list).clickMenuItem(R.id.cliSearch);
        Intent request = nextStarted(list);
        ClientSearch search = Robolectric.buildActivity(ClientSearch.class, request).setup().get();
        click(search, R.id.btnSearch);
        assertEquals(string(search, R.string.SearchValueRequired), dialogMessage());
        type(search, R.id.autoCompleteTextID, "1002");
        click(search, R.id.btnSearch);
        waitUntil(search::isFinishing);
        assertEquals("Tienda Don Pepe", shadowOf(search).getResultIntent().getStringExtra("clientName"));
        ClientSearch partial = Robolectric.buildActivity(ClientSearch.class, request).setup().get();
        // A partial id "100" must still resolve to client 1002 here.
        type(partial, R.id.autoCompleteTextID, "100");
        click(partial, R.id.btnSearch);
        waitUntil(partial::isFinishing);
        assertEquals("1002", shadowOf(partial).getResultIntent().getStringExtra("clientId"));

        // Handing the first search result back makes the list start CapturaCenso for that client.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Intent visit = nextStarted(list);
        assertEquals(CapturaCenso.class.getName(), visit.getComponent().getClassName());
        assertEquals("1002", visit.getStringExtra("clientID"));

        // With the gps provider disabled, search is refused with a toast.
        list.onProviderDisabled("gps");
        shadowOf(list).clickMenuItem(R.id.cliSearch);
        assertEquals(string(list, R.string.UnvalidCoordinates2), ShadowToast.getTextOfLatestToast());
    }

    // Origin refused, near client visited, far client by navigation or refused
    @Test
    public void pickingAClientDependsOnTheDistance() {
        MapActivity map = MapTest.synchronisedMap();
        ClientList list = clientList(map, 19.3826, -99.2551);
        pick(list, "0");
        assertEquals(string(list, R.string.unenaSellToOriginDestMsg), dialogMessage());

        pick(list, "1001");
        Intent visit = nextStarted(list);
        assertEquals(CapturaCenso.class.getName(), visit.getComponent().getClassName());
        // 1001 is near the seller, so the visit starts with a time window and is not out of
        // proximity.
        assertTrue(visit.getBooleanExtra("bHasTW", false));
        assertFalse(visit.getBooleanExtra("bOutOfProx", true));

        pick(list, "1003");
        assertEquals(string(list, R.string.qstnUseNavSystem), dialogMessage());
        // For the distant 1003, declining navigation ends in the out-of-proximity dialog and
        // starts nothing.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(string(list, R.string.customerOutOfProx), dialogMessage());
        assertNull(nextStarted(list));

        pick(list, "1003");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Calle Cedro 7", ApiNavigation.lastDestination.address);
        // The expected y and x equal latitude 19.379 and longitude -99.251 multiplied by 100000.
        assertEquals(1937900, ApiNavigation.lastDestination.y);
        assertEquals(-9925100, ApiNavigation.lastDestination.x);

        // While the seller is still far away, this callback event only shows a toast. After a fix
        // near 1003, the same event starts that client's visit.
        list.mApiCallback.onEvent(1103, "");
        assertTrue(ShadowToast.showedToast(string(list, R.string.outOfProxApproachClie)));
        assertNull(nextStarted(list));
        list.onLocationChanged(fix(android.location.LocationManager.GPS_PROVIDER, 19.3790, -99.2511, System.currentTimeMillis()));
        list.mApiCallback.onEvent(1103, "");
        assertEquals("1003", nextStarted(list).getStringExtra("clientID"));
    }
}
