/*
 * Turns a JSON object with a "features" array into a list of string maps, one per customer, for
 * plotting points on the map. Each feature must have geometry.coordinates and properties r, c and
 * f. Any parse error discards everything gathered so far, and the method returns an empty list.
 */
package com.tallavex.x220.main;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NonVisitedCustJSONParser {

	public ArrayList<HashMap<String, String>> parse(JSONObject jObject){
		
		JSONArray jCustomers = null;
		
		// Utilizado al añadir el punto en el mapa
		double lng, lat; String vcR; String vcC; String vcF;		
		final ArrayList<HashMap<String, String>> nonVisitedCustomersArray = new ArrayList<HashMap<String, String>>();				
		
		try {				
			// Retrieves all the customers 
			jCustomers = jObject.getJSONArray("features");			 
				
			// Each feature becomes one map with the keys lng, lat, vcR, vcC and vcF, kept in the
			// same order as the array.
			for(int i = 0 ; i<jCustomers.length();i++)
			{
				JSONObject jCustomer = jCustomers.getJSONObject(i);
				
				JSONObject geometry = jCustomer.getJSONObject("geometry");
				JSONArray coordsArray = geometry.getJSONArray("coordinates");
				
				JSONObject properties = jCustomer.getJSONObject("properties");
				
				// Coordinates are read in GeoJSON order, longitude first; for example, [-99.1,
				// 19.4] gives lng -99.1 and lat 19.4.
				lng = coordsArray.getDouble(0);
				lat = coordsArray.getDouble(1);
				vcR = properties.getString("r");
				vcC = properties.getString("c");
				vcF = properties.getString("f");
								
				/** Putting each customer in an array */
				HashMap<String, String> nonVisitedCustomer = new HashMap<String, String>();
				
				// The numbers are stored as strings, so readers must parse lat and lng back into
				// doubles.
				nonVisitedCustomer.put("lng", Double.toString(lng));
				nonVisitedCustomer.put("lat", Double.toString(lat));
				nonVisitedCustomer.put("vcR", vcR); 
				nonVisitedCustomer.put("vcC", vcC);
				nonVisitedCustomer.put("vcF", vcF);
							
				nonVisitedCustomersArray.add(nonVisitedCustomer);
			}
			
			return nonVisitedCustomersArray;
						
		}catch (JSONException e) {			
			e.printStackTrace();
		}catch (Exception e){			
			e.printStackTrace();
		}
		
		// Reached only after an exception, including a missing "features" key or a missing
		// per-feature key; callers get an empty list rather than null.
		return new ArrayList<HashMap<String, String>>();
	}
}
