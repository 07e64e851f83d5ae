/*
 * Tracks the device location and turns it into track points in a shared TrackRepository. Location
 * updates overwrite the static position field. A Timer started by onHandleIntent calls
 * storeTracking every 5000 ms. Each run broadcasts the current coordinates, and once a previous
 * valid position exists it appends a point to tracking. State is shared through static fields
 * (position, lastPosition, tracking, timer, rememberSlave), so tracking must be set before the
 * timer sees two valid positions. Helper methods test the distance between two positions and build
 * a compact byte-encoded delta point.
 */
package com.tallavex.x220.main;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tallavex.x220.position.Coordinates;
import com.tallavex.x220.position.FastPoint;
import com.tallavex.x220.position.IGeolocation;
import com.tallavex.x220.position.Position;
import com.tallavex.x220.position.TrackRepository;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PositionService extends IntentService implements LocationListener
{
	private LocationManager locationManager;
	private String provider;
	/*
	 * Set static position to null
	 * it means that static position was not defined
	 */
	public static Position position = null;
	/*
	 * static storage of previous position 
	 */
	public static Position lastPosition = null;
	/**
	 * Shared by all instances; set by setTrackRepository or the constructor taking a repository,
	 * and read by storeTracking on the timer thread.
	 */
	public static TrackRepository tracking;
	/**
	 * Serves both as the minimum interval for location updates and as the timer period, so
	 * changing it changes both.
	 */
	private static final int WAIT_TIME_ms = 5000;
	protected static boolean gpsSignal = false;
	IGeolocation location;
	private SharedPreferences preferences;
	/**
	 * Loaded from preferences in onCreate; while true, isPointSendable returns false for any pair
	 * of positions.
	 */
	public static boolean rememberSlave = false;
	int cnt = 0;
	Handler handler = new Handler();
	/**
	 * Static so that a later onHandleIntent call, even on another instance, can cancel the
	 * schedule already running.
	 */
	private static Timer timer;
	boolean bLogOn = true;
	
	/**
	 * delta point management
	 */
	private static final int _MAX_DELTA_POINT = 6;
	private static final double  _DELTATPTHRESHOLD = 0.0;
	private static int cntDeltaPoint = 0;	
	
	private static final boolean LOG_FLAG = false;
	
	static final String FilenameLog = "FastMobile.log";

	public PositionService()
	{
		super("NeusPositionService");
	}
	public PositionService(TrackRepository track)
	{
		super("NeusPositionService");
		setTrackRepository(track);
	}
	public void setTrackRepository(TrackRepository track)
	{
		tracking = track;
	}
	
	public PositionService(String name)
	{
		super(name);
	}

	
	/* Request updates at startup */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Cleared so that the first valid sample after a restart is only broadcast and not stored,
		// because storeTracking needs a prior valid position.
		lastPosition = null;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Define the criteria used to select the location provider
		Criteria criteria = new Criteria();
		/*
		 * ACCURACY HORIZONTAL MAXIMO
		 */
		criteria.setAltitudeRequired(true);
		criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(true);
		criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
		/*
		 * ACCURACY VERTICAL MAXIMO
		 */
		criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);

		// get the best provider (GPS or Network)
		provider = locationManager.getBestProvider(criteria, false);

		// A minimum distance of 0 means updates are limited only by the 5000 ms interval, and they
		// arrive through onLocationChanged on this object.
		locationManager.requestLocationUpdates(provider, WAIT_TIME_ms, (float) 0.00000, this);
		locationManager.requestLocationUpdates(provider, WAIT_TIME_ms, (float) 0.00000, this);
		// Seeds position from the last known fix so the timer has a value before the first live
		// update; provider must already be assigned at this point.
		getCurrentPosition();
/*
 *  Carga rememberSlaveState
 */
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to false when the preference was never saved.
		rememberSlave = preferences.getBoolean("rememberSlave", false);

	}

	/**
	 * Runs on the timer thread. A position whose latitude or longitude is exactly 0 counts as
	 * absent, and nothing is sent. Otherwise a LocationAction broadcast carries the coordinates
	 * and a text sample: latitude 12.345678 and longitude 5.0 give "12.34568, 5.00000". The point
	 * goes to tracking only when lastPosition is also valid and the new timestamp is strictly
	 * later, so repeated ticks on the same fix add nothing.
	 */
	private void storeTracking()
	{
		boolean hasValidPosition = false;
		Intent intent = new Intent("LocationAction");
		
		FastPoint fp = new FastPoint();
		/*
		 * in case static position was defined (different from null) then
		 * questions latitude and longitude to see if there sending position to
		 * DB or not
		 */
		if ((position != null) && (position.Coords.Latitude != 0) && (position.Coords.Longitude != 0))
		{
			String logMsgBuffer = "";
			hasValidPosition = true;
			logMsgBuffer = String.format("%.5f", (float) position.Coords.Latitude) + ", " + String.format("%.5f", (float)position.Coords.Longitude);

			// The point shares the Coords object with position instead of copying it.
			fp.Coords = position.Coords;
			fp.Timestamp = position.Timestamp;
			intent.putExtra("coordinates", fp.Coords);
			intent.putExtra("latitude", fp.Coords.getLatitude());
			intent.putExtra("longitude", fp.Coords.getLongitude());
			intent.putExtra("hasValidPosition", hasValidPosition);
			intent.putExtra("LocationSample", logMsgBuffer);
			sendBroadcast(intent);
			
			
			if ((lastPosition != null) && (lastPosition.Coords.Latitude != 0) && (lastPosition.Coords.Longitude != 0))
			{
				fp.PointType='T';
				cntDeltaPoint = 0;
				/*
				 * Only store the point if it is newer than the previous one
				 */
				if (position.Timestamp.after(lastPosition.Timestamp))
					tracking.add(fp);				
			}
			// Updated on every valid tick, including the first. onLocationChanged builds a new
			// Position for each fix, so a tick with no new fix compares the same object and fails
			// the after test.
			lastPosition = position;
		}
	}

	/**
	 * Builds a 't' point for cpos whose differences from lpos are packed into single bytes.
	 * Latitude and longitude differences are converted to metres and altitude to whole metres,
	 * each clamped to -127..126, and elapsed seconds are capped at 255. For example, dlat 0.0001
	 * degrees gives 11.11, plus 0.5, truncated to 11.
	 */
	public FastPoint fillDeltaPoint(Position lpos, Position cpos)
	{
		FastPoint deltaFP = new FastPoint();
		long time_l ,time_c,dtime;
		double lat_l,lat_c,dlat,lng_l,lng_c,dlng,height_l,height_c,dheight;
		
		time_l = lpos.Timestamp.getTime();
		lat_l = lpos.Coords.Latitude;
		lng_l = lpos.Coords.Longitude;
		height_l = lpos.Coords.Altitude;
		
		time_c = cpos.Timestamp.getTime();
		lat_c = cpos.Coords.Latitude;
		lng_c = cpos.Coords.Longitude;
		height_c = cpos.Coords.Altitude;
		
		// Integer division drops fractional seconds, e.g. 4999 ms gives 4.
		dtime = (time_c-time_l)/1000;
		dlat = lat_c-lat_l;
		dlng = lng_c-lng_l;
		dheight = height_c-height_l;
		// Conversion from degrees to meters
		double deltaC = 111111.11111111111;
		int nDlat = Math.max(-127,Math.min( 126,(int)(0.5+dlat*deltaC)));
		int nDlng = Math.max(-127,Math.min( 126,(int)(0.5+dlng*deltaC)));
		int nDheight = Math.max(-127,Math.min( 126,(int)dheight));
		int nDtime = Math.min(255,(int)dtime);
		/*
		 * Fill DeltaFp structure
		 */
		deltaFP.Coords = cpos.Coords;
		deltaFP.Timestamp = cpos.Timestamp;
		deltaFP.PointType = 't';
		deltaFP.deltalat = encodeDelta(nDlat);
		deltaFP.deltalong = encodeDelta(nDlng);
		deltaFP.deltaheight = encodeDelta(nDheight);		
		// Java bytes are signed, so elapsed times above 127 read back negative unless masked, e.g.
		// 200 is stored as -56.
		deltaFP.deltatime = (byte)nDtime;
		
		return deltaFP;
	}
	
	/*
	 * From int number (-127 to 127) encode it to a byte representation.
	 */
	public byte encodeDelta(int delta)
	{
		// Casting to char and then to byte keeps the low 8 bits, which for -128..127 is the value
		// itself in two's complement, e.g. -5 becomes 0xFB.
		char b = (char) delta;
		return (byte) b;
	}

	/*
	 * From long number (-127 to 127) encode it to a byte representation.
	 */
	public byte encodeDelta(long delta)
	{
		// Same low-8-bit truncation; values outside -128..127 wrap, e.g. 300 becomes 44.
		char b = (char) delta;
		return (byte) b;
	}
	
	/**
	 * True only when p2 is within 0.00054 degrees of p1 in both latitude and longitude, less than
	 * 130 seconds apart and less than 60 m apart in altitude. Each test is strict and uses
	 * absolute values, so the order of p1 and p2 does not matter. Example: dlat 0.0005, dlng
	 * 0.0001, 100 s and 10 m passes, while 130 s fails.
	 */
	public boolean isDeltaPoint(Position p1,Position p2)
	{
		boolean bRetVal = false;
		
		double lat_l,lng_l,alt_l,lat_c,lng_c,alt_c,dlat,dlng;
		long time_l,time_c,dtime;
		double dalt;
		
		lat_l = p1.Coords.Latitude;
		lng_l = p1.Coords.Longitude;
		time_l = p1.getTimestamp().getTime();
		alt_l = p1.Coords.Altitude;
		lat_c = p2.Coords.Latitude;
		lng_c = p2.Coords.Longitude;
		time_c = p2.getTimestamp().getTime();
		alt_c = p2.Coords.Altitude;
		double deltaC = 0.00054;
		/*
		 * Time threshold (seconds)
		 */
		long timeC = 130;
		double altC = 60; //60 mts
		/*
		 * Calcula las distancias
		 */
		dlat = (lat_c - lat_l);
		dlng = (lng_c - lng_l);
		// Whole seconds, so 130999 ms becomes 130 and already fails the time test.
		dtime = (time_c - time_l)/ 1000;
		dalt = alt_c-alt_l;
		/*
		 * Si la velocidad es muy rapida este parametro debe ser disminuido
		 */
		if ((Math.abs(dlat) < deltaC) 
		    && (Math.abs(dlng) < deltaC)
		    && (Math.abs(dtime) < timeC)
		    && (Math.abs(dalt) < altC))
			bRetVal = true;
		
		return bRetVal;
	}

	/*
	 * Point is sendable if there is no remembered slave and the position moved
	 */
	public boolean isPointSendable(Position p1,Position p2)
	{
		boolean bRetVal = false;
		
		double lat_l,lng_l,lat_c,lng_c,dlat,dlng;
		lat_l = p1.Coords.Latitude;
		lng_l = p1.Coords.Longitude;
		lat_c = p2.Coords.Latitude;
		lng_c = p2.Coords.Longitude;
		/*
		 * Calcula las distancias
		 */
		dlat = (lat_c - lat_l);
		dlng = (lng_c - lng_l);
		// Straight-line distance in degrees, treating latitude and longitude alike, then scaled by
		// about 111,111 m per degree. For example, dlat 0.0003 and dlng 0.0004 give 0.0005
		// degrees, about 55.6 m.
		double dist = Math.sqrt(dlat*dlat+dlng*dlng);
		// Convertir a mts: 360 deg -> 40,000,000 mts
		dist = 40000000 * dist / 360;
		// Any nonzero movement qualifies; no minimum distance applies.
		if (!rememberSlave)
		{
			if (dist>0)
				bRetVal = true;
		}
		return bRetVal;
	}

	/**
	 * Receives the updates registered in onCreate and is also called once from getCurrentPosition.
	 * A null location only clears gpsSignal and leaves the previous position in place. A real fix
	 * builds a fresh Position, so the object held by lastPosition is never altered.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		gpsSignal = (location != null);

		if (location != null)
		{
			position = new Position();
			position.setTimestamp(new Date(location.getTime()));

			Coordinates coord = new Coordinates();
			coord.Accuracy = location.getAccuracy();
			coord.Heading = location.getBearing();

			coord.Altitude = location.getAltitude();
			coord.AltitudeAccuracy = location.getAccuracy();
			coord.Latitude = location.getLatitude();
			coord.Longitude = location.getLongitude();
			coord.Speed = location.getSpeed();

			position.setCoords(coord);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	/**
	 * The first run of storeTracking happens at once, then every 5000 ms at fixed rate. The Timer
	 * has its own thread, so the scheduling continues after this method returns until a later
	 * intent cancels it.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// One timer at a time: a new start intent replaces the running one
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				storeTracking();
			}
		};
		timer.scheduleAtFixedRate(task, 0, WAIT_TIME_ms);
	}

	/**
	 * Must run after provider is assigned, since getLastKnownLocation checks that provider.
	 */
	private void getCurrentPosition()
	{
		onLocationChanged(getLastKnownLocation());
	}

	/**
	 * Returns null when the chosen provider is disabled, and onLocationChanged treats that as
	 * having no signal.
	 */
	private Location getLastKnownLocation()
	{
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(provider))
		{
			Location location = locationManager.getLastKnownLocation(provider);
			return location;
		}
		return null;
	}

	/**
	 * Appends one line to the named file in the external storage root, prefixed with the current
	 * date's toString. The file is created if missing, and the writer is closed even when writing
	 * fails. An IOException is logged, not thrown.
	 */
	public void writeLogFile(String filename, String msg)
	{
		Date dt = new Date(); // current date/time

		try
		{
			// Write to external file
			File logFile = new File(Environment.getExternalStorageDirectory().toString(), filename);
			FileWriter writer = new FileWriter(logFile, true);
			try {
				String strLogMessage = dt.toString() + " - " + msg;
				writer.write(strLogMessage);
				writer.write("\n");
			} finally {
				writer.close();
			}
		}
		catch (IOException io)
		{
			Log.e("CommService.FastLogFile(String filename, String msg)", io.getMessage());
		}
	}
}
