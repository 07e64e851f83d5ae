/*
 * Carries one stop of a route (client, address, coordinates, visit order and arrival time bounds)
 * as public fields, and flattens it into a Parcel for passing between Android components. The
 * position is split into two doubles on write and rebuilt as a LatLng on read. CREATOR must read
 * the fields in exactly the order writeToParcel writes them, including horaLlegadaMax before
 * horaLlegadaMin.
 */
package com.tallavex.x220.main;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Visit Point Object
 * Class that stores the attributes of any point (Start, Middle or End).
 * 
 *
 */
public class VisitPoint implements Parcelable {

	public int id;
	public String key;
	public String cedi;
	public String date;
	public String routeID;
	public int order;
	public String clientID;
	public String clientName;
	/**
	 * Must be non-null before writeToParcel runs, since it reads latitude and longitude from it.
	 */
	public LatLng position;
	public String address;
	/**
	 * The default of 0 equals VisitPointTypes.START_POINT.
	 */
	public int type;
	public double distance;
	public int secuence;
	/**
	 * The list adapter treats the point as visited only when this equals 1.
	 */
	public int visited;
	/**
	 * "00:00:00" in both bounds means no time window; the adapter colours the row differently when
	 * either bound differs.
	 */
	public String horaLlegadaMin;
	public String horaLlegadaMax;
	
	public static final Parcelable.Creator<VisitPoint>CREATOR = new Parcelable.Creator<VisitPoint>(){
		public VisitPoint createFromParcel(Parcel source){
			
			VisitPoint vp = new VisitPoint();
			vp.id = source.readInt();
			vp.key = source.readString();
			vp.cedi = source.readString();
			vp.date = source.readString();
			vp.routeID = source.readString();
			vp.order = source.readInt();
			vp.clientID = source.readString();
			vp.clientName = source.readString();
			double lat = source.readDouble();
			double lon = source.readDouble();
			// Rebuilt from the two doubles written in latitude-then-longitude order.
			vp.position =  new LatLng(lat,lon);
			vp.address = source.readString();
			vp.type = source.readInt();
			vp.distance = source.readDouble();
			vp.secuence = source.readInt();
			vp.visited = source.readInt();
			vp.horaLlegadaMax = source.readString();
			vp.horaLlegadaMin = source.readString();
			return vp;
		}
		
		public VisitPoint[] newArray(int size){
			return new VisitPoint[size];
		}
	};
	
	public VisitPoint () {
		id = -1;
		key = null;
		cedi = null;
		routeID = null;
		date = null;
		order = -1;
		clientID = null;
		clientName = null;
		position = null;
		address = null;
		type = 0;
		distance = -1;
		secuence = -1;
		visited = 0;
		horaLlegadaMax = "00:00:00";
		horaLlegadaMin = "00:00:00";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeInt(id);
		dest.writeString(key);
		dest.writeString(cedi);
		dest.writeString(date);
		dest.writeString(routeID);
		dest.writeInt(order);
		dest.writeString(clientID);
		dest.writeString(clientName);
		// Throws if position is still null, as it is after the no-argument constructor.
		double lat = position.latitude;
		double lon = position.longitude;
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeString(address);
		dest.writeInt(type);
		dest.writeDouble(distance);
		dest.writeInt(secuence);
		dest.writeInt(visited);
		dest.writeString(horaLlegadaMax);
		dest.writeString(horaLlegadaMin);
		
	}
}
