/*
 * A timestamped set of coordinates that can travel through an Android Parcel. writeToParcel writes
 * the timestamp as a Serializable followed by seven doubles, and CREATOR reads them back in
 * exactly that order, so the two lists must change together or every later field shifts.
 */
package com.tallavex.x220.position;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

@SuppressWarnings("serial")
public class Position implements Parcelable
{

	public Coordinates	Coords;
	public Date		Timestamp;

	public Coordinates getCoords()
	{
		return Coords;
	}

	public void setCoords(Coordinates coords)
	{
		Coords = coords;
	}

	public Date getTimestamp()
	{
		return Timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		Timestamp = timestamp;
	}

	@Override
	public int describeContents()
	{
		// 0 declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeSerializable(Timestamp);

		// Filling in a missing Coords here changes this object and guarantees the reader always
		// finds seven doubles, written as zeros.
		if (Coords == null) Coords = new Coordinates();

		out.writeDouble(Coords.Latitude);
		out.writeDouble(Coords.Longitude);
		out.writeDouble(Coords.Altitude);
		out.writeDouble(Coords.Accuracy);
		out.writeDouble(Coords.AltitudeAccuracy);
		out.writeDouble(Coords.Heading);
		out.writeDouble(Coords.Speed);
	}

	public static final Parcelable.Creator<Position>	CREATOR	= new Parcelable.Creator<Position>()
																{
																	public Position createFromParcel(Parcel in)
																	{
																		Position position = new Position();
																		// A null Timestamp written above comes back as null.
																		position.Timestamp = (Date) in.readSerializable();

																		position.Coords = new Coordinates();
																		position.Coords.Latitude = in.readDouble();
																		position.Coords.Longitude = in.readDouble();
																		position.Coords.Altitude = in.readDouble();
																		position.Coords.Accuracy = in.readDouble();
																		position.Coords.AltitudeAccuracy = in.readDouble();
																		position.Coords.Heading = in.readDouble();
																		position.Coords.Speed = in.readDouble();

																		return position;
																	}

																	public Position[] newArray(int size)
																	{
																		return new Position[size];
																	}
																};

}
