/*
 * Reads a JSON response that has a "results" array and a top-level "status" string. getLocations
 * turns each result's formatted_address and geometry.location lat/lng into an AddressLocation.
 * getStatus returns the status text. Both methods log parse errors instead of throwing. On a
 * failure, getLocations returns the entries read before it, and getStatus returns an empty string.
 */
package com.tallavex.x220.main;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to parse address locations in JSON format
 */
public class LocationsJSONParser {

    /**	Receives a JSONObject and returns a list */
    public ArrayList<AddressLocation> getLocations(JSONObject jObject){
    	
        ArrayList<AddressLocation> result = new ArrayList<AddressLocation>();
        JSONArray jResults;
        try {
			jResults = jObject.getJSONArray("results");
        	for (int i = 0; i < jResults.length(); i++) {
        		// Each element is cast to JSONObject; a non-object element throws and ends the
        		// loop through the generic catch.
        		JSONObject jAddress = (JSONObject) jResults.get(i);
        		JSONObject jLocation = jAddress.getJSONObject("geometry").getJSONObject("location");
        		String address = jAddress.getString("formatted_address");
        		double lat =  jLocation.getDouble("lat");
        		double lng =  jLocation.getDouble("lng");
        		
        		AddressLocation addresslocation = new AddressLocation(address, lat, lng);
        		result.add(addresslocation);
        	}
   		} catch (JSONException e) {
    		Log.e("LocationsJSONParser", "getLotations(JSONObject jObject) JSONException: " + e.getMessage());
    	} catch (Exception e) {
    		Log.e("LocationsJSONParser", "getLotations(JSONObject jObject) Exception: " + e.getMessage());
    	}
        // If "results" is missing the list is empty; if a later entry is malformed, earlier
        // entries are kept.
        return result;
    }
    
    public String getStatus(JSONObject jObject){
    	String status = "";
    	try {
			status = jObject.getString("status");
    	} catch (JSONException e) {
    		Log.e("LocationsJSONParser", "getStatus(JSONObject jObject) JSONException: " + e.getMessage());
    	} catch (Exception e) {
    		Log.e("LocationsJSONParser", "getStatus(JSONObject jObject) Exception: " + e.getMessage());
    	}
    	return status;
    }
}
