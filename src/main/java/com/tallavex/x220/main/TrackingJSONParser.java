package com.tallavex.x220.main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to parse tracking features in JSON format: each feature's geometry is a line of
 * [longitude, latitude] pairs and gives one path of "lat"/"lng" points.
 */
public class TrackingJSONParser {

	public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
		List<List<HashMap<String, String>>> paths = new ArrayList<List<HashMap<String, String>>>();
		JSONArray jFeatures = jObject.getJSONArray("features");
		for (int i = 0; i < jFeatures.length(); i++) {
			JSONArray jCoordinates = jFeatures.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates");
			List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
			for (int j = 0; j < jCoordinates.length(); j++) {
				JSONArray jPair = jCoordinates.getJSONArray(j);
				HashMap<String, String> point = new HashMap<String, String>();
				point.put("lng", Double.toString(jPair.getDouble(0)));
				point.put("lat", Double.toString(jPair.getDouble(1)));
				path.add(point);
			}
			paths.add(path);
		}
		return paths;
	}
}
