package com.tallavex.x220.main;

import com.tallavex.x220.com.Point;
import com.tallavex.x220.com.PolylineDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to parse the routes of a directions answer in JSON format
 */
public class DirectionsJSONParser {

	/** One list of "lat"/"lng" points per route, from the encoded polylines of its steps */
	public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
		PolylineDecoder decoder = new PolylineDecoder();
		JSONArray jRoutes = jObject.getJSONArray("routes");
		for (int i = 0; i < jRoutes.length(); i++) {
			List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
			JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
			for (int j = 0; j < jLegs.length(); j++) {
				JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
				for (int k = 0; k < jSteps.length(); k++) {
					String encoded = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
					for (Point p : decoder.decode(encoded)) {
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("lat", Double.toString(p.getLat()));
						hm.put("lng", Double.toString(p.getLng()));
						path.add(hm);
					}
				}
			}
			routes.add(path);
		}
		return routes;
	}

	/** Total metres of the first route */
	public int getDistance(JSONObject jObject) throws JSONException {
		return sumLegs(jObject, "distance");
	}

	/** Total seconds of the first route */
	public int getTime(JSONObject jObject) throws JSONException {
		return sumLegs(jObject, "duration");
	}

	private int sumLegs(JSONObject jObject, String key) throws JSONException {
		int total = 0;
		JSONArray jLegs = jObject.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
		for (int j = 0; j < jLegs.length(); j++) {
			total += jLegs.getJSONObject(j).getJSONObject(key).getInt("value");
		}
		return total;
	}
}
