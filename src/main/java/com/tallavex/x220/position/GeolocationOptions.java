/*
 * Request settings read by Geolocation: EnableHighAccuracy selects GPS, Timeout in milliseconds
 * arms a fallback only when positive, and MaximumAge is only copied along.
 */
package com.tallavex.x220.position;

public class GeolocationOptions
{
	public boolean EnableHighAccuracy;
	public int MaximumAge;
	public int Timeout;

	public int getTimeout()
	{
		return Timeout;
	}

	public void setTimeout(int timeout)
	{
		Timeout = timeout;
	}

	public int getMaximumAge()
	{
		return MaximumAge;
	}

	public void setMaximumAge(int maximumAge)
	{
		MaximumAge = maximumAge;
	}

	public boolean isEnableHighAccuracy()
	{
		return EnableHighAccuracy;
	}

	public void setEnableHighAccuracy(boolean enableHighAccuracy)
	{
		EnableHighAccuracy = enableHighAccuracy;
	}
}
