/*
 * Adapts Android's LocationManager to deliver positions to one PositionTransfer callback, either
 * once from a cached last-known fix or continuously as a registered LocationListener.
 * getCurrentPosition and watchPosition both overwrite the shared transfer and options fields, so
 * the latest caller receives every later result. sendLocation turns every fix, even a missing one,
 * into a Position passed to positionSuccess. With a positive Timeout, watchPosition also arms a
 * one-shot Timer that falls back to the network last-known fix if no update arrives first.
 */
package com.tallavex.x220.position;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Geolocation implements LocationListener, IGeolocation
{
	private LocationManager _locationManager;
	private GeolocationOptions _options;
	/**
	 * Generated once per instance, so every watchPosition call returns the same ID and clearWatch
	 * unregisters this listener for all of them.
	 */
	private String _watchId;
	/**
	 * Set only while a timeout is pending; stopTiming and TimerElapsed test it so the timeout
	 * takes effect at most once.
	 */
	private boolean _isTiming;
	private Timer _timedWatch;
	private Context _context;
	
	private PositionTransfer transfer;

	public Geolocation(LocationManager locationManager)
	{
		initObject(locationManager, null);
	}

	public Geolocation(LocationManager locationManager, Context context)
	{
		initObject(locationManager, context);
	}

	private void initObject(LocationManager locationManager, Context context)
	{
		_locationManager = locationManager;
		_options = new GeolocationOptions();
		_watchId = UUID.randomUUID().toString();
		_timedWatch = new Timer();
		_isTiming = false;
		_context = context;
		transfer=null;
	}

	@Override
	public void getCurrentPosition(PositionTransfer transfer)
	{
		getCurrentPosition(transfer, new GeolocationOptions());
	}

	@Override
	public void getCurrentPosition(PositionTransfer transfer, GeolocationOptions options)
	{
		try
		{
			// Any failure is reported to the caller as POSITION_UNAVAILABLE.
			this.transfer = transfer;
			_options = options;
			getLastKnownLocation(_options);
		} catch (Exception exception)
		{
			transfer.positionError(new PositionError(PositionErrorCode.PositionUnavailable, exception.getMessage()));
		}
	}

	/**
	 * GPS is read only when high accuracy is requested, and the network provider is used when that
	 * gives null. The result, possibly still null, always reaches sendLocation, and MaximumAge is
	 * not consulted.
	 */
	private void getLastKnownLocation(GeolocationOptions options)
	{
		Location lastKnownLocation = null;

		// Take the native high accuracy call into consideration
		if (options != null)
			if (options.EnableHighAccuracy)
				lastKnownLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (lastKnownLocation == null)
		{
			lastKnownLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		sendLocation(lastKnownLocation);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		sendLocation(location);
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
	 * Synchronized because the Timer thread, through TimerElapsed, and the listener callbacks can
	 * both arrive here.
	 */
	private synchronized void sendLocation(Location lastKnownLocation)
	{
		Position position = new Position();
		Coordinates coordinates = new Coordinates();

		// With no fix the receiver still gets a success, stamped with the current time and with
		// every coordinate at 0.
		if (lastKnownLocation == null)
		{
			position.setTimestamp(new Date());

			coordinates.Accuracy = 0;
			coordinates.Heading = 0;
			coordinates.Altitude = 0;
			coordinates.AltitudeAccuracy = 0;
			coordinates.Latitude = 0;
			coordinates.Longitude = 0;
			coordinates.Speed = 0;
		} else
		{
			position.setTimestamp(new Date(lastKnownLocation.getTime()));

			coordinates.Accuracy = lastKnownLocation.getAccuracy();
			coordinates.Heading = lastKnownLocation.getBearing();
			coordinates.Altitude = lastKnownLocation.getAltitude();
			coordinates.AltitudeAccuracy = lastKnownLocation.getAccuracy();
			coordinates.Latitude = lastKnownLocation.getLatitude();
			coordinates.Longitude = lastKnownLocation.getLongitude();
			coordinates.Speed = lastKnownLocation.getSpeed();
		}

		position.setCoords(coordinates);
		
		if (transfer!=null)
			transfer.positionSuccess(position);
		
		// A delivered location cancels the timer. Updates continue until clearWatch, with or
		// without a timeout.
		stopTiming();
	}

	@SuppressWarnings("unused")
	private void sendBroadCast(String action, String parameter, byte[] value)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.putExtra(parameter, value);
		_context.sendBroadcast(broadcastIntent);
	}

	public String watchPosition(PositionTransfer transfer)
	{
		return watchPosition(transfer,new GeolocationOptions());
	}

	public String watchPosition(PositionTransfer transfer, GeolocationOptions options)
	{
		// Registers for continuous location updates, which are delivered
		// to the transfer; returns the watch ID identifying this registration.

		this.transfer = transfer;
		_options = options;

		// Null options or EnableHighAccuracy false selects the network provider; only
		// EnableHighAccuracy true selects GPS.
		String provider = options == null ? LocationManager.NETWORK_PROVIDER
				: _options.EnableHighAccuracy ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

		TimeWatch();

		// Updates at most every second and every 3 meters
		_locationManager.requestLocationUpdates(provider, 1000, 3, this);

		return _watchId;
	}

	private void TimeWatch()
	{
		// A Timeout of 0 or less starts no timer, so the watch waits for updates with no fallback.
		if (_options != null && _options.Timeout > 0)
		{
			_isTiming = true;
			// A fresh Timer is needed because a cancelled Timer cannot schedule again. The one it
			// replaces is cancelled, so its thread and any pending task end.
			_timedWatch.cancel();
			_timedWatch = new Timer();

			TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					TimerElapsed();
				}
			};

			// Timeout is taken as milliseconds: with 5000 the fallback runs 5 s later unless a
			// location reaches sendLocation first and cancels it.
			_timedWatch.schedule(timerTask, _options.getTimeout());
		}
	}

	private synchronized void TimerElapsed()
	{
		// Ignore if timing was already stopped by a received location
		if (_isTiming)
		{
			// Keeps the timeout settings but forces high accuracy off, so the fallback reads only
			// the network provider's last fix.
			GeolocationOptions options = new GeolocationOptions();
			options.EnableHighAccuracy = false;
			options.MaximumAge = _options.MaximumAge;
			options.Timeout = _options.Timeout;

			// sendLocation re-enters this lock, and its stopTiming clears _isTiming and cancels
			// this Timer from inside its own task, which Timer permits.
			getLastKnownLocation(options);

			stopTiming();
		}
	}

	private void stopTiming()
	{
		if(_isTiming)
		{
			_isTiming = false;
			_timedWatch.cancel();
		}
	}

	public void clearWatch(String watchID)
	{
		// Any other ID, including null, is ignored, and a pending timeout is not cancelled here.
		if (_watchId.equals(watchID))
			_locationManager.removeUpdates(this);
	}
}
