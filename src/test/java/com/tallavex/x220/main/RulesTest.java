/*
 * Checks the pieces below the screens one at a time, inside a Robolectric application context.
 * These are the Geolocation wrapper over the shadowed LocationManager, the JSON parsers for the
 * layer, places and directions answers, the polyline decoder, the binary data block CommService
 * builds from stored FastPoints, the DBCommands round trips and the same-day rule of MapActivity.
 * Location fixes are injected through the LocationManager shadow and are delivered when the main
 * looper is idled. Each test builds its own DBCommands on the application, so stored points and
 * configuration records are read back from the same database.
 */
package com.tallavex.x220.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.tallavex.x220.com.FastConfigurationRecord;
import com.tallavex.x220.com.Point;
import com.tallavex.x220.com.PolylineDecoder;
import com.tallavex.x220.position.Coordinates;
import com.tallavex.x220.position.FastPoint;
import com.tallavex.x220.position.Geolocation;
import com.tallavex.x220.position.GeolocationOptions;
import com.tallavex.x220.position.Position;
import com.tallavex.x220.position.PositionError;
import com.tallavex.x220.position.PositionTransfer;
import com.tallavex.x220.position.TrackRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The application context serves as the Context for the location manager, the geolocation
     * wrapper and the database.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    // The current position, a watch and its end
    @Test
    public void geolocationDeliversPositionsUntilTheWatchIsCleared() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<Position> received = new ArrayList<Position>();
        PositionTransfer transfer = new PositionTransfer() {
            public void positionSuccess(Position position) {
                received.add(position);
            }

            public void positionError(PositionError positionError) {
                fail();
            }
        };
        Geolocation geolocation = new Geolocation(manager, app);
        // With no last known location, a position is still delivered through positionSuccess, with
        // zero coordinates; an error callback would fail the test.
        geolocation.getCurrentPosition(transfer);
        assertEquals(0.0, received.get(0).Coords.Latitude, 0);

        // Once the network provider has a last known fix, getCurrentPosition returns that fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                Host.fix(LocationManager.NETWORK_PROVIDER, 19.38, -99.25, System.currentTimeMillis()));
        geolocation.getCurrentPosition(transfer);
        assertEquals(19.38, received.get(1).Coords.Latitude, 0);

        String watch = geolocation.watchPosition(transfer);
        // A watch receives each simulated fix once the main looper runs.
        shadowOf(manager).simulateLocation(Host.fix(LocationManager.NETWORK_PROVIDER, 19.39, -99.26, System.currentTimeMillis()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(-99.26, received.get(2).Coords.Longitude, 0);
        // Clearing an id that no watch has leaves the watch running, so the next fix is still
        // received, making four.
        geolocation.clearWatch("otra");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(manager).simulateLocation(Host.fix(LocationManager.NETWORK_PROVIDER, 19.40, -99.27, System.currentTimeMillis()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, received.size());
        // A distinct String with the same text clears the watch, so ids are matched by content;
        // the fix sent after it is not received.
        geolocation.clearWatch(new String(watch));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(manager).simulateLocation(Host.fix(LocationManager.NETWORK_PROVIDER, 19.41, -99.28, System.currentTimeMillis()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, received.size());

        GeolocationOptions timed = new GeolocationOptions();
        timed.Timeout = 60000;
        // A watch with a sixty-second timeout receives both fixes sent two seconds apart, bringing
        // the count to six.
        geolocation.watchPosition(transfer, timed);
        for (int i = 1; i <= 2; i++) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            shadowOf(manager).simulateLocation(Host.fix(LocationManager.NETWORK_PROVIDER, 19.41 + i / 100.0, -99.28, System.currentTimeMillis()));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(6, received.size());
        geolocation.clearWatch(watch);
    }

    // The layer answers of the geocode server
    @Test
    public void layerParsersReadTheGeoJsonAnswers() throws Exception {
        JSONObject visited = new JSONObject("{features:[{geometry:{coordinates:[-99.25,19.38]},"
                + "properties:{r:'1',v:2,f:'0',c:'[12(Tienda),34]'}}]}");
        // The c property lists two customers, so one feature yields two entries. Each entry gets
        // the code before any parenthesis and the feature's coordinates; GeoJSON puts longitude
        // first, so lat is the second number.
        ArrayList<HashMap<String, String>> v = new VisitedCustJSONParser().parse(visited);
        assertEquals(2, v.size());
        assertEquals("12", v.get(0).get("vcC"));
        assertEquals("34", v.get(1).get("vcC"));
        assertEquals("19.38", v.get(1).get("lat"));

        JSONObject flags = new JSONObject("{features:[{geometry:{coordinates:[-99.25,19.38]},"
                + "properties:{r:'1',i:0,c:'20261217093000(Incidente)',exf1:'Bache'}},"
                + "{geometry:{coordinates:[-99.2]},properties:{}}]}");
        // The second feature has a single coordinate and no properties and is dropped. That leaves
        // one flag, whose code is the c value before its parenthesis and whose exf1 comes through
        // as vfgEXF1.
        ArrayList<HashMap<String, String>> f = new FlagsJSONParser().parse(flags);
        assertEquals(1, f.size());
        assertEquals("20261217093000", f.get(0).get("fgC"));
        assertEquals("Bache", f.get(0).get("vfgEXF1"));

        JSONObject notVisited = new JSONObject("{features:[{geometry:{coordinates:[-99.25,19.38]},"
                + "properties:{r:'1',c:'Tienda Don Pepe',f:'0'}}]}");
        // For customers not visited, c is taken whole as the name.
        assertEquals("Tienda Don Pepe", new NonVisitedCustJSONParser().parse(notVisited).get(0).get("vcC"));

        JSONObject tracking = new JSONObject("{features:[{geometry:{coordinates:[[-99.25,19.38],[-99.26,19.39]]}}]}");
        // Tracking gives one list of points for each feature; the second point's lat is the second
        // number of its pair.
        assertEquals("19.39", new TrackingJSONParser().parse(tracking).get(0).get(1).get("lat"));

        JSONObject places = new JSONObject("{status:'OK',results:[{formatted_address:'Calle Roble 12',"
                + "geometry:{location:{lat:19.38,lng:-99.25}}}]}");
        // The places answer yields one location and its status string.
        assertEquals(1, new LocationsJSONParser().getLocations(places).size());
        assertEquals("OK", new LocationsJSONParser().getStatus(places));
    }

    // Encoded polylines, alone and inside a directions answer
    @Test
    public void polylinesAndDirectionsAreDecoded() throws Exception {
        // The encoded string yields three points, checked here to nine decimal places.
        List<Point> points = new PolylineDecoder().decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).getLat(), 1e-9);
        assertEquals(-120.95, points.get(1).getLng(), 1e-9);
        assertEquals(43.252, points.get(2).getLat(), 1e-9);

        JSONObject directions = new JSONObject("{routes:[{legs:[{distance:{value:1200},duration:{value:300},"
                + "steps:[{polyline:{points:'_p~iF~ps|U'}},{polyline:{points:'_ulLnnqC'}}]},"
                + "{distance:{value:800},duration:{value:120},steps:[]}]}]}");
        DirectionsJSONParser parser = new DirectionsJSONParser();
        // Each step's polyline adds its points to the route, two here from two steps; the second
        // leg has no steps and adds none.
        List<List<HashMap<String, String>>> routes = parser.parse(directions);
        assertEquals(2, routes.get(0).size());
        assertEquals("2.2", routes.get(0).get(1).get("lat"));
        // Distance and time are summed over the legs: 1200 + 800 = 2000 and 300 + 120 = 420.
        assertEquals(2000, parser.getDistance(directions));
        assertEquals(420, parser.getTime(directions));
    }

    // The console frame: key, size, payload in words of 4 bytes, XOR checksum
    @Test
    public void dataBlockCarriesSizePayloadAndChecksum() throws Exception {
        DBCommands db = new DBCommands(app);
        FastPoint point = new FastPoint();
        point.PointType = 'T';
        point.Coords = new Coordinates();
        point.Coords.Latitude = 19.381963;
        point.Coords.Longitude = -99.256298;
        point.Timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-17 09:30:05");
        // One tracking point is stored, so the service has exactly one record to serialise.
        db.addFastPoint(point);
        // The service reads its points through the static tracking repository, which is set before
        // the service is built.
        CommService.tracking = new TrackRepository(db);
        CommService service = Robolectric.buildService(CommService.class).get();

        byte[] block = service.serializeUncompressedDataBlock();
        // The first four bytes hold the payload size, least significant byte first; one point
        // makes 24 bytes.
        int size = (block[0] & 0xff) | (block[1] & 0xff) << 8 | (block[2] & 0xff) << 16 | (block[3] & 0xff) << 24;
        assertEquals(24, size);
        // The block is the size field, then the payload, then an eight-byte checksum.
        assertEquals(4 + size + 8, block.length);
        byte[] payload = Arrays.copyOfRange(block, 4, 4 + size);
        assertEquals('T', payload[0]);
        // Right after the type byte, the longitude is carried in millionths of a degree
        // (-99.256298 becomes -99256298), in the byte order invertBytes gives.
        assertArrayEquals(Utils.invertBytes(Utils.getBytesFromInt32(-99256298)), Arrays.copyOfRange(payload, 1, 5));
        // Bytes 14 to 19 hold the timestamp's day, month, two-digit year, hour, minute and second,
        // one byte each.
        assertArrayEquals(new byte[] { 17, 12, 26, 9, 30, 5 }, Arrays.copyOfRange(payload, 14, 20));
        long checksum = 0;
        // The checksum is read back from its eight bytes, least significant first.
        for (int i = 0; i < 8; i++)
            checksum |= (block[4 + size + i] & 0xffL) << (8 * i);
        long xor = 0;
        // The expected value treats the payload as six 4-byte words, widens each to an unsigned
        // 64-bit value and XORs them together; 24 is a multiple of four, so no bytes are left
        // over.
        for (int i = 0; i < size; i += 4)
            xor ^= Utils.convertInt32ToUnsignedInt64(Utils.getInt32FromBytes(Arrays.copyOfRange(payload, i, i + 4)));
        assertEquals(xor, checksum);
        // getXorChecksum gives the same value when called directly with the payload and its size.
        assertEquals(xor, service.getXorChecksum(payload, size));

        // The unified block, as serialised in this state, is the letter U followed by ten zero
        // bytes.
        assertArrayEquals(new byte[] { 'U', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, service.serializeUnifiedBlock());
    }

    // The local database keeps what the screens and services store and read back
    @Test
    public void databaseRoundTrips() throws Exception {
        DBCommands db = new DBCommands(app);
        FastPoint visit = new FastPoint();
        visit.PointType = 'W';
        visit.Coords = new Coordinates();
        visit.Coords.Latitude = 19.3825;
        visit.Timestamp = Utils.fromStringToDateTime("2026-12-17 10:00:00");
        visit.Sale.WPName = "1001";
        visit.Sale.NomNegocio = "Abarrotes".toCharArray();
        // field06 holds visit length text, which must come back unchanged.
        visit.Sale.field06 = "@visitlength?09:00:00&10:00:00".toCharArray();
        visit.Sale.EndSale = visit.Timestamp;
        db.addFastPoint(visit);
        // Stored points come back as not yet sent, with their Sale fields restored; a field never
        // set reads back as an empty string.
        ArrayList<FastPoint> unsent = db.getAllNotTrackingSentData();
        assertEquals("1001", unsent.get(0).Sale.WPName);
        assertEquals("Abarrotes", new String(unsent.get(0).Sale.NomNegocio));
        assertEquals("", new String(unsent.get(0).Sale.field01));
        assertEquals("@visitlength?09:00:00&10:00:00", new String(unsent.get(0).Sale.field06));
        assertEquals(visit.Timestamp, unsent.get(0).Sale.EndSale);
        // Marking them sent empties the unsent list but keeps them among all tracking points.
        assertTrue(db.setAllTrackingSentData(unsent));
        assertTrue(db.getAllNotTrackingSentData().isEmpty());
        assertEquals(1, db.GetAllTrackingPoints().size());
        assertEquals("@visitlength?09:00:00&10:00:00", new String(db.GetAllTrackingPoints().get(0).Sale.field06));
        // A point with no Sale is still stored, making two.
        visit.Sale = null;
        db.addFastPoint(visit);
        assertEquals(2, db.GetAllTrackingPoints().size());
        // The database is created in the app's own database directory, not on external storage.
        assertTrue(app.getDatabasePath("ROUTEITDB").exists());
        assertFalse(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ROUTEITDB").exists());

        FastConfigurationRecord record = new FastConfigurationRecord();
        record.clientid = 101;
        record.name = "Juan".toCharArray();
        record.email = record.distCenter = record.fleet = record.zone = "x".toCharArray();
        record.machineid = "TK101".toCharArray();
        record.lastlogin = "17/12/2026 09:00:00".toCharArray();
        db.storeConfigurationRecord(record);
        assertEquals("17/12/2026 09:00:00", new String(db.getSpecialConfigurationRecord().lastlogin));
        db.deleteConfigurationRecord();
        // Once the configuration record is deleted, none is left to read.
        assertNull(db.getStoredConfigurationRecord());
        // A record stored without a name does not come back as a stored record.
        record.name = null;
        db.storeConfigurationRecord(record);
        assertNull(db.getStoredConfigurationRecord());

        // The parser takes the year-first date and time form used above; null, or a date with no
        // time, gives null.
        assertNull(Utils.fromStringToDateTime(null));
        assertNull(Utils.fromStringToDateTime("17/12/2026"));
    }

    // Same day is decided by the calendar date alone
    @Test
    public void sameDayIgnoresTheTime() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        MapActivity map = new MapActivity();
        // Times at both ends of one day count as the same day.
        assertTrue(map.compareDates(format.parse("17/12/2026 00:00:01"), format.parse("17/12/2026 23:59:59")));
        // The same time one year apart counts as a different day, so the year is compared as well.
        assertFalse(map.compareDates(format.parse("17/12/2026 09:00:00"), format.parse("17/12/2025 09:00:00")));
        // Two seconds apart across midnight is still a different day, since only the calendar date
        // counts.
        assertFalse(map.compareDates(format.parse("16/12/2026 23:59:59"), format.parse("17/12/2026 00:00:00")));
    }
}
