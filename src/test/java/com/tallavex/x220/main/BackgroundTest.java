/*
 * Robolectric tests for the map's background work: storing waypoints with and without a photo, the
 * final transmission on exit or on the 23:00 alarm, PositionService turning fixes into tracking
 * points and broadcasts, and RepetitiveCommService starting CommService to send unsent points to
 * the console. Each test starts from MapTest.synchronisedMap and checks the result through
 * DBCommands, started-service intents or map markers. Services are created with Robolectric, and
 * their onHandleIntent is called by reflection on test threads.
 */
package com.tallavex.x220.main;

import static com.tallavex.x220.main.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;

import com.tallavex.x220.com.AlarmReceiver;
import com.tallavex.x220.position.Coordinates;
import com.tallavex.x220.position.FastPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {

    @Before
    public void setUp() throws Exception {
        startServer();
        // Runs before each test, after startServer, so every map is built with the map file in
        // place.
        copyMapFile();
    }

    /**
     * Returns the final element of getAllNotTrackingSentData; an empty list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    static FastPoint last(DBCommands db) {
        List<FastPoint> points = db.getAllNotTrackingSentData();
        return points.get(points.size() - 1);
    }

    // A waypoint with photo, then one without; both stored and shown as flags
    @Test
    public void waypointsAreStoredAndShownAsFlags() throws Exception {
        MapActivity map = MapTest.synchronisedMap();
        DBCommands db = new DBCommands(map);
        // Baseline count, so the checks below test increments rather than absolute numbers.
        int events = db.getNumEvents();
        shadowOf(map).clickMenuItem(R.id.addWayPoint);
        Intent request = nextStarted(map);
        WaypointsActivity screen = Robolectric.buildActivity(WaypointsActivity.class, request).setup().get();
        click(screen, R.id.btnSave);
        // With no location fix received yet, saving fails with NO_GPS_DATA_ERROR.
        assertEquals(string(screen, R.string.NO_GPS_DATA_ERROR), dialogMessage());

        // After a GPS fix, the only remaining error on save is the missing description.
        screen.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 19.3830, -99.2560, System.currentTimeMillis()));
        click(screen, R.id.btnSave);
        assertTrue(dialogMessage().contains(string(screen, R.string.DescriptionRequired)));

        // Called before the camera button so that a capture intent gets started and can be
        // checked.
        installCamera();
        click(screen, R.id.btnCamera);
        Intent capture = nextStarted(screen);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera result carries a 16x16 bitmap under the "data" extra, where
        // ACTION_IMAGE_CAPTURE returns its thumbnail when no output file is given.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        type(screen, R.id.txtDescription, "Bache en la calle");
        click(screen, R.id.btnSave);
        assertTrue(screen.isFinishing());
        // After destroy, the screen must no longer be among the registered listeners.
        assertFalse(listenersAfterDestroy(screen).contains(screen));
        FastPoint stored = last(db);
        // A saved photo waypoint is stored with type 'i', its description as chars in Sale.field01
        // and a .jpg image file name, and it adds exactly one event.
        assertEquals('i', stored.PointType);
        assertEquals("Bache en la calle", new String(stored.Sale.field01));
        assertTrue(stored.Sale.WPImageFileName.endsWith(".jpg"));
        assertEquals(events + 1, db.getNumEvents());

        int markers = MapTest.count(map, Marker.class);
        // Handing the waypoint result back to the map adds exactly one Marker.
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(markers + 1, MapTest.count(map, Marker.class));

        Thread.sleep(1000);
        // The sleep moves this waypoint at least one second past the first one. Truncating to
        // whole seconds, for example 12345 ms to 12000 ms, lets a start time stored at second
        // precision still compare >= opened.
        long opened = System.currentTimeMillis() / 1000 * 1000;
        shadowOf(map).clickMenuItem(R.id.addWayPoint);
        WaypointsActivity second = Robolectric.buildActivity(WaypointsActivity.class, nextStarted(map)).setup().get();
        type(second, R.id.txtDescription, "Comida");
        // This time the description is typed before the fix arrives, the reverse of the first
        // waypoint.
        second.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 19.3831, -99.2561, System.currentTimeMillis()));
        click(second, R.id.btnSave);
        // Without a photo the point is stored as 'W', and its StartSale is not earlier than the
        // moment the screen was opened.
        assertEquals('W', last(db).PointType);
        assertTrue(last(db).Sale.StartSale.getTime() >= opened);
        assertEquals(events + 2, db.getNumEvents());
    }

    // Exit asks, then the final transmission is started and the map closes
    @Test
    public void exitStartsTheFinalTransmission() {
        MapActivity map = MapTest.synchronisedMap();
        map.onBackPressed();
        assertEquals(string(map, R.string.exitWindowMessage), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Finishing is waited for rather than asserted straight after the dialog click.
        waitUntil(map::isFinishing);
        assertFinalTransmission();
    }

    /**
     * Drains the started-service queue until it finds a CommService intent or the queue is empty,
     * skipping any other services. It then requires commLogout "true" and token "TK101".
     */
    static void assertFinalTransmission() {
        Intent service;
        // The loop also ends on null, so if no CommService was started, assertNotNull fails
        // instead of the loop running forever.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && !service.getComponent().getClassName().equals(CommService.class.getName()));
        assertNotNull(service);
        assertEquals("true", service.getStringExtra("commLogout"));
        assertEquals("TK101", service.getStringExtra("token"));
    }

    // The 23:00 alarm closes the map the same way
    @Test
    public void alarmAtElevenClosesTheMap() {
        MapActivity map = MapTest.synchronisedMap();
        AlarmManager alarms = (AlarmManager) map.getSystemService(Context.ALARM_SERVICE);
        // Robolectric never fires alarms by itself, so the next scheduled alarm is inspected: it
        // must trigger at 23:00 local time.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // The PendingIntent's saved intent must target AlarmReceiver, and onReceive is then called
        // directly to simulate the alarm firing.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        waitUntil(map::isFinishing);
        assertFinalTransmission();
    }

    // Each new fix becomes a 'T' tracking point and a "LocationAction" broadcast
    @Test
    public void positionServiceStoresTrackPoints() {
        MapActivity map = MapTest.synchronisedMap();
        // The first service started by the synchronised map must be PositionService, and its
        // intent is reused to build and drive that service.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PositionService.class.getName(), start.getComponent().getClassName());
        List<Intent> broadcasts = new ArrayList<Intent>();
        // Registered on the application context to collect every "LocationAction" broadcast in
        // order.
        map.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                broadcasts.add(i);
            }
        }, new IntentFilter("LocationAction"));

        // Only create() is run. onHandleIntent is called through invokeHandleIntent because it is
        // protected.
        PositionService service = Robolectric.buildService(PositionService.class, start).create().get();
        long now = System.currentTimeMillis();
        // The first fix is dated one second in the past, so it can be told apart from the newer
        // fix below.
        service.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 19.3820, -99.2560, now - 1000));
        // The first call runs on its own thread and the test waits for its broadcast; the second
        // call then runs on the test thread.
        new Thread(() -> invokeHandleIntent(service, start)).start();
        waitUntil(() -> broadcasts.size() >= 1);
        invokeHandleIntent(service, start);
        waitUntil(() -> broadcasts.size() >= 2);
        // Counts the broadcasts made before the new fix, so the check below demands exactly one
        // more.
        int started = broadcasts.size();
        service.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 19.3822, -99.2558, now));
        DBCommands db = new DBCommands(map);
        // Waits until one tracking point is stored and a new broadcast has arrived. The test then
        // waits another 500 ms so that any extra broadcast would be caught.
        waitUntil(() -> db.GetAllTrackingPoints().size() == 1 && broadcasts.size() > started);
        long tick = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() > tick + 500);
        assertEquals(started + 1, broadcasts.size());
        assertEquals('T', db.GetAllTrackingPoints().get(0).PointType);
        // The stored latitude and the broadcast longitude must come from the newer fix, compared
        // with a tolerance of 1e-9.
        assertEquals(19.3822, db.GetAllTrackingPoints().get(0).Coords.Latitude, 1e-9);
        assertEquals(-99.2558, broadcasts.get(broadcasts.size() - 1).getDoubleExtra("longitude", 0), 1e-9);
    }

    /**
     * getDeclaredMethod searches only the runtime class itself, so that class must declare
     * onHandleIntent. ReflectiveOperationException also covers InvocationTargetException, so an
     * exception thrown inside the method fails the test as an AssertionError.
     */
    static void invokeHandleIntent(Object service, Intent intent) {
        try {
            java.lang.reflect.Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            m.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // RepetitiveCommService starts CommService, which sends the unsent points to the console
    @Test
    public void commServiceSendsUnsentPointsToTheConsole() throws Exception {
        // Uses a different user and password than the other tests' synchronised map.
        MapActivity map = MapTest.synchronisedMap("vendedor3", "ruta2028");
        FastPoint track = new FastPoint();
        track.PointType = 'T';
        track.Coords = new Coordinates();
        track.Coords.Latitude = 19.3821;
        track.Coords.Longitude = -99.2561;
        track.Timestamp = new Date();
        // Points added to PositionService.tracking: a 'T' track point, then a 'W' flag and an 'i'
        // photo that share its coordinates and timestamp.
        PositionService.tracking.add(track);
        FastPoint flag = new FastPoint();
        flag.PointType = 'W';
        flag.Coords = track.Coords;
        flag.Timestamp = track.Timestamp;
        // yyyyMMddHHmmss gives a 14-digit stamp, used as WPName for both the flag and the photo.
        // The console check at the end looks for it.
        String stamp = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        flag.Sale.WPName = stamp;
        flag.Sale.NomNegocio = "Incidente".toCharArray();
        flag.Sale.field01 = "Calle cerrada".toCharArray();
        flag.Sale.EndSale = track.Timestamp;
        PositionService.tracking.add(flag);
        FastPoint photo = new FastPoint();
        photo.PointType = 'i';
        photo.Coords = track.Coords;
        photo.Timestamp = track.Timestamp;
        photo.Sale.WPName = stamp;
        photo.Sale.EndSale = track.Timestamp;
        // A real JPEG is written, so the photo point refers to an existing file.
        java.io.File jpeg = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "foto.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpeg)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        photo.Sale.WPImageFileName = jpeg.getAbsolutePath();
        PositionService.tracking.add(photo);
        DBCommands db = new DBCommands(map);
        // All three added points must show up as unsent in the database.
        assertEquals(3, db.getAllNotTrackingSentData().size());

        RepetitiveCommService repeater = Robolectric.buildService(RepetitiveCommService.class).create().get();
        Thread loop = new Thread(() -> invokeHandleIntent(repeater, new Intent()));
        // A daemon thread does not keep the JVM alive if the repeating loop never returns.
        loop.setDaemon(true);
        loop.start();
        Intent[] comm = new Intent[1];
        // Polls the started services, discarding any that are not CommService and keeping the
        // first CommService intent.
        waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(CommService.class.getName()))
                comm[0] = next;
            return comm[0] != null;
        });
        // The periodic send carries commLogout "false", unlike the exit path.
        assertEquals("false", comm[0].getStringExtra("commLogout"));
        CommService service = Robolectric.buildService(CommService.class, comm[0]).create().get();
        // The first run leaves one of the three points unsent, and the second run sends it.
        invokeHandleIntent(service, comm[0]);
        assertEquals(1, db.getAllNotTrackingSentData().size());
        invokeHandleIntent(service, comm[0]);
        assertEquals(0, db.getAllNotTrackingSentData().size());

        String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Reads the flags back from the console's feature endpoint for today's date and checks
        // that the flag arrived with its stamp and description.
        java.util.HashMap<String, String> reported = new FlagsJSONParser().parse(RestClient.getURL(
                "http://localhost:18081/geocode/features?FEATUREID=WAYPOINTEX&PID=1&RID=3&FECHA=" + date)).get(0);
        assertEquals(stamp, reported.get("fgC"));
        assertEquals("Calle cerrada", reported.get("vfgEXF1"));
    }
}
