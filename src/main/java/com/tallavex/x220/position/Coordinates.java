/*
 * Serializable position record with public mutable fields, of which only four have getters. The
 * fixed serialVersionUID keeps stored forms readable while the field set is unchanged.
 */
package com.tallavex.x220.position;

import java.io.Serializable;

public class Coordinates implements Serializable
{
	private static final long serialVersionUID = 1L;

	public double Latitude;
	public double Longitude;
	public double Altitude;
	public double Accuracy;
	public double AltitudeAccuracy;
	public double Heading;
	public double Speed;

	public double getLatitude()
	{
		return Latitude;
	}

	public double getLongitude()
	{
		return Longitude;
	}

	public double getAltitude()
	{
		return Altitude;
	}

	public double getAccuracy()
	{
		return Accuracy;
	}
}
