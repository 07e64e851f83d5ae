/*
 * Holds one user-route record as a mutable bean of ids, a user code and name, a token and a
 * visibility flag, and lets Android pass it between components as a Parcel. Every constructor sets
 * fields through the setters. writeToParcel and CREATOR.createFromParcel must handle the same
 * eight values in the same order and with the same types, so adding a field means changing both.
 */
package com.tallavex.x220.main;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * "UserRoute" Class Object
 * Stores simple information about the User-Route
 *
 */

public class UserRoute implements Parcelable {
	
	/**
	 * -1 marks an unset value in the no-argument constructor; masterid, cedi and routeid use the
	 * same default.
	 */
	private int id;
	private int masterid;
	private String usercode;
	private String username;
	private int cedi;
	/**
	 * Reached through getRoute and setRoute, not through a routeid-named pair.
	 */
	private int routeid;
	private String token;
	private boolean visible;
	
	public static final Parcelable.Creator<UserRoute> CREATOR =new Parcelable.Creator<UserRoute>(){
		public UserRoute createFromParcel(Parcel source){
			//Parcel is read in same order as was wrote
			UserRoute myLocations = new UserRoute();
			myLocations.setId(source.readInt());
			myLocations.setMasterid(source.readInt());
			myLocations.setUsercode(source.readString());
			myLocations.setUsername(source.readString());
			myLocations.setCedi(source.readInt());
			myLocations.setRoute(source.readInt());
			myLocations.setToken(source.readString());
			// The boolean travels as an int: writeToParcel stores 1 for true and 0 for false, so
			// only 1 reads back as true.
			myLocations.setVisible(source.readInt() == 1);			
   		    return myLocations;
		}
		// Required by Parcelable for typed arrays; the new array's slots are null.
		public UserRoute[] newArray(int size){
			return new UserRoute[size];
		}
	};
	
	
	public UserRoute () {
		setId(-1);
		setMasterid(-1);
		setUsercode(null);
		setUsername(null);
		setCedi(-1);
		setRoute(-1);
		setToken(null);
		setVisible(false);
	}
	
	/**
	 * Leaves masterid at -1 and visible false; use the eight-argument constructor to set those
	 * too.
	 */
	public UserRoute(int id, String usercode, String username, int cedi, int route, String token){
		
		setId(id);
		setMasterid(-1);
		setUsercode(usercode);
		setUsername(username);
		setCedi(cedi);
		setRoute(route);
		setToken(token);
		setVisible(false);		
	}
	
	/**
	 * Same as the eight-argument form with visible fixed at false.
	 */
	public UserRoute(int id, int masterID, String usercode, String username, int cedi, int route, String token){
		
		setId(id);
		setUsercode(usercode);
		setMasterid(masterID);
		setUsername(username);
		setCedi(cedi);
		setRoute(route);
		setToken(token);
		setVisible(false);
		
	}
	
	public UserRoute(int id, int masterID, String usercode, String username, int cedi, int route, String token, boolean visible){

		setId(id);
		setMasterid(masterID);
		setUsercode(usercode);
		setUsername(username);
		setCedi(cedi);
		setRoute(route);
		setToken(token);
		setVisible(visible);
		
	}
	
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String code) {
		this.usercode = code;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String name) {
		this.username = name;
	}

	public int getCedi() {
		return cedi;
	}

	public void setCedi(int cedi) {
		this.cedi = cedi;
	}

	public int getRoute() {
		return routeid;
	}

	public void setRoute(int route) {
		this.routeid = route;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}


	public int getMasterid() {
		return masterid;
	}


	public void setMasterid(int masterid) {
		this.masterid = masterid;
	}


	public boolean isVisible() {
		return visible;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		//Parcel is wrote in same order as declared
		out.writeInt(id);
		out.writeInt(masterid);
		out.writeString(usercode);
		out.writeString(username);
		out.writeInt(cedi);
		out.writeInt(routeid);
		out.writeString(token);
		out.writeInt(visible == true ? 1 : 0);
	}


}
