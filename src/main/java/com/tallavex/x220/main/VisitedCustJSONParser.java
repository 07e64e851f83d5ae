/*
 * Turns a GeoJSON-style object into a flat list of string maps, one per customer ID. For each
 * element of features it reads [longitude, latitude] from geometry.coordinates, and reads route,
 * order, flag and an enclosed ID list from properties. It then emits one map per ID, each holding
 * the shared coordinates and properties. Any error is printed, and the rows built up to that point
 * are returned.
 */
package com.tallavex.x220.main;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Visited Customer JSON Parser Class
 * 
 *
 */

public class VisitedCustJSONParser {
	
	public ArrayList<HashMap<String, String>> parse(JSONObject jObject){	

		
		JSONArray jFeatures = null;
		JSONObject jGeometry = null;
		JSONArray jCoordinates = null;
		JSONObject jProperties = null;		
		ArrayList<HashMap<String, String>> visitedCustomersArray = new ArrayList<HashMap<String, String>>();
						
		try {
			/** Retrieves all the elements in the 'features' array */
			jFeatures = jObject.getJSONArray("features");
			/** Traversing all the features */
			for(int k=0;k<jFeatures.length();k++){
				/** Retrieves the geometry of each Customer */
				jGeometry = ((JSONObject)jFeatures.getJSONObject(k)).getJSONObject("geometry");
				/** Array "coordinates" - Customer's coordinates*/
				jCoordinates =jGeometry.getJSONArray("coordinates");
				/** Properties */
				jProperties = ((JSONObject)jFeatures.getJSONObject(k)).getJSONObject("properties");	
				
				double lng = 0.0,lat = 0.0;
				// GeoJSON order puts longitude at index 0 and latitude at index 1.
				lng= (Double) jCoordinates.getDouble(0);
				lat= (Double) jCoordinates.getDouble(1);
				String jrouteID 	=jProperties.getString("r");
				int jroorder 		=jProperties.getInt("v");
				String jflaggedVisit =jProperties.getString("f");
								
				String jcliID		= jProperties.getString("c");
				// Drops the first and last characters before splitting on commas, so "[12(A),34]"
				// yields "12(A)" and "34". Spaces after commas stay in the pieces.
				jcliID				= jcliID.substring(1, jcliID.length()-1);
				String[] cliIDarr= jcliID.split(",");
												
				/** If there are several customers in the same location */
				int nParenthIndx;
				
				for (int i=0 ; i< cliIDarr.length ; i++){
					HashMap<String, String> customerDetails = new HashMap<String, String>();
					customerDetails.put("lng",Double.toString(lng));
					customerDetails.put("lat",Double.toString(lat));
					customerDetails.put("vcR",jrouteID);
					customerDetails.put("vcV",Integer.toString(jroorder));
					
					nParenthIndx=cliIDarr[i].indexOf("(");		
					
					// Keeps only the text before the first "(", so "12(A)" is stored as "12"; an
					// ID without one is stored whole.
					if (nParenthIndx !=-1){
						String strSubStrAux=cliIDarr[i].substring(0,nParenthIndx);
						customerDetails.put("vcC",strSubStrAux);//ID customer
						}
					else
						customerDetails.put("vcC",cliIDarr[i]);	
					
					customerDetails.put("vcF",jflaggedVisit);
					visitedCustomersArray.add(customerDetails);
					}		
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		return visitedCustomersArray;
	}
}
