/*
 * Turns a JSON object with a "features" array into a list of string maps, one per feature. Each
 * map holds the point from geometry.coordinates and the properties r, i, c and exf1 under the keys
 * lng, lat, fgR, fgI, fgC and vfgEXF1. The try block wraps the whole loop, so the first malformed
 * feature ends parsing. The features already added are still returned, and a missing "features"
 * array gives an empty list.
 */
package com.tallavex.x220.main;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to parse flag features in JSON format
 */
public class FlagsJSONParser {

    public ArrayList<HashMap<String,String>> parse(JSONObject jObject){
    	
        ArrayList<HashMap<String, String>> flagsArray = new ArrayList<HashMap<String, String>>();
        JSONArray jFlags = null;
        
        try {
        	jFlags = jObject.getJSONArray("features");

        	/** Traversing all features */
        	for(int i=0; i<jFlags.length(); i++){
        		JSONObject jFlagGeometry = jFlags.getJSONObject(i).getJSONObject("geometry");
					JSONArray jFlagCoordinates = jFlagGeometry.getJSONArray("coordinates");
					JSONObject jFlagProperties = jFlags.getJSONObject(i).getJSONObject("properties");
        		
        		// Coordinates are read longitude first, then latitude, as in GeoJSON.
        		double lng = jFlagCoordinates.getDouble(0);
        		double lat = jFlagCoordinates.getDouble(1);
            String fgR = jFlagProperties.getString("r");
            int fgI = jFlagProperties.getInt("i");
            String strAux = jFlagProperties.getString("c");
            // Keep only the part of the flag name before any parenthesis
            int nParenthIndx = strAux.indexOf("(");
            String strfgC;
        	  if (nParenthIndx != -1)
            	strfgC = strAux.substring(0, nParenthIndx);
        	  else
            	strfgC = strAux;
            String vfgEXF1 = jFlagProperties.getString("exf1");
					
            /** Getting flag data */
        		HashMap<String, String> pointDetails = new HashMap<String, String>();

        		pointDetails.put("lng", Double.toString(lng));
        		pointDetails.put("lat", Double.toString(lat));
            pointDetails.put("fgR", fgR);
            pointDetails.put("fgI", Integer.toString(fgI));
            pointDetails.put("fgC", strfgC);
            pointDetails.put("vfgEXF1", vfgEXF1);
        		
        		/** Adding flag data into the list */
        		flagsArray.add(pointDetails);
        	}
        } catch (JSONException e) {
            // Errors are only printed; the caller gets whatever list was built before the failure.
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        
        return flagsArray;
    }

}
