/*
 * Static HTTP helpers that share no state. getJSON performs a timed GET and returns the body as
 * text. getURL_AsArray uses it with a 10-second timeout and parses the text as a JSONArray, while
 * getURL reads the body without timeouts and parses it as a JSONObject. getJSONwithExtraParams
 * POSTs credentials, three numbers and an itinerary (encoded by buildJSONItineary), then reads
 * integer indices from result[0].fields.fvalues of the reply.
 */
package com.tallavex.x220.main;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  RestClient contains the common functions to GET or POST
 *  data from the TRMserver
 */
 
public class RestClient {
	
	/**
	 * Returns the body with "\n" after each line for status 200 or 201, and null for any other
	 * status. An IOException, including a connect or read timeout, is logged and leaves the
	 * initial empty string. The timeout is in milliseconds and applies to both connecting and
	 * reading.
	 */
	public static String getJSON(String url, int timeout) {
    	String s = "";
    	HttpURLConnection c = null;
    	try {
    	    URL u = new URL(url);
    	    c = (HttpURLConnection) u.openConnection();
    	    c.setRequestMethod("GET");
    	    c.setUseCaches(false);
    	    c.setAllowUserInteraction(false);
    	    c.setConnectTimeout(timeout);
    	    c.setReadTimeout(timeout);
    	    c.connect();
    	    
    	    switch (c.getResponseCode()) {
    	    case HttpURLConnection.HTTP_OK:
    	    case HttpURLConnection.HTTP_CREATED:
    	        // No charset is given, so the platform default is used to decode the body.
    	        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
    	        StringBuilder sb = new StringBuilder();
    	        String line;
    	        while ((line = br.readLine()) != null) {
    	            sb.append(line+"\n");
    	        }
    	        br.close();
    	        s = sb.toString();
    	        break;
    	    default:
    	        s = null;
    	        break;
    	    }
    	} catch (IOException e) {
    		// MalformedURLException is an IOException too
    		Log.e("RestClient","Error: " + e.getMessage());
    	} finally {
    		// Runs on every path, including errors, so the connection is always released.
    		if (c != null)
    			c.disconnect();
    	}

    	return s;
    }
 
    // to get JSON from url
    public static JSONObject getURL(String url) throws Exception {
    	String response = "";
    	try {
    		URL urlString = new URL(url);  
            HttpURLConnection conn = (HttpURLConnection) urlString.openConnection();  
    		response = readStream(conn.getInputStream());
    		Log.i("RestClient","String readed: " + response);		// Debugging
    		}catch (Exception e){  
    			Log.e("RestClient","Error: " + e.getMessage());
    			throw e;
    		}
    		return new JSONObject(response);
    		}
    
    // to get JSON array from url
    public static JSONArray getURL_AsArray(String url) throws Exception {
    	String response = "";
    	try {
            // Allows 10000 ms for the connection and again for each read.
            response = getJSON(url, 10000);
    		Log.i("RestClient","String readed: " + response);		// Debugging
    		}catch (Exception e){  
    			Log.e("RestClient","Error: " + e.getMessage());
    		}
    		// A failed connection leaves an empty string, which this constructor rejects with a
    		// JSONException. Callers therefore see network failures as exceptions.
    		return new JSONArray(response);
    		}
    
    /**
     * Joins lines with "\n". On an IOException the trace is printed and whatever text was read so
     * far is returned.
     */
    private static String readStream(InputStream is) {
        String response = "";   
            BufferedReader rd = null;
            try {   
                rd = new BufferedReader(new InputStreamReader(is));  
                String line;   
                while ((line = rd.readLine()) != null) { 
                    response += line +"\n";   
                }   
            } catch (IOException e) {   
            	e.printStackTrace();
            } finally {   
                if (rd != null) {   
                    try {  
                        rd.close();   
                    } catch (IOException e) {   
                    	e.printStackTrace();
                    }   
                }   
            }   
     return response;  
    }  
	
	// POST it to the service
 	public static int[] getJSONwithExtraParams(String serviceURL, String strUname, String strPwd, String strMid,String strPid, 
 			String strRid, double dOrgx, double dOrgy, double dMeanspeed,ArrayList<VisitPoint> itinerary) throws IOException, JSONException {
 		
 		//Local variables
 		String response = "";
 		
 		// The builder starts at index 1, so the first itinerary point is never sent.
 		JSONObject jsonParam = buildJSONItineary(itinerary);
 		String strJsonParam = jsonParam.toString();
 		int nItinLen = itinerary.size();

 		String s_dOrgx = String.valueOf(dOrgx) ;
 		String s_dOrgy = String.valueOf(dOrgy) ;
 		String s_dMeanspeed = String.valueOf(dMeanspeed) ;
 		
 		URL url = new URL(serviceURL);
		// The body is {"_parameters":[uname, pwd, mid, pid, rid, "x", "y", "speed",
		// itineraryObject]}. JSONObject.quote escapes the strings, and the doubles are sent as
		// quoted strings, so 40.5 becomes "40.5".
		byte[] postDataBytes = (" {" + "\"" + "_parameters" + "\"" + ":[" +
				JSONObject.quote(strUname) + ", " + JSONObject.quote(strPwd) + ", " + JSONObject.quote(strMid) + ", " +
				JSONObject.quote(strPid) + ", " + JSONObject.quote(strRid) + ", " + "\"" + s_dOrgx + "\", "+ "\"" + 
				s_dOrgy +"\", " + "\"" + s_dMeanspeed +"\", " + strJsonParam + "]" + "}").getBytes("UTF-8");	// To send a unnamed parameter

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		// The declared type is form-urlencoded, but the bytes are raw JSON text with no form
		// encoding.
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 	// Adjust this if you want to send
		                                                  								// a JSON
		conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
		                                                  	// data in the body
		conn.setDoOutput(true);
		conn.getOutputStream().write(postDataBytes);
		                                                  	// Make connection to server and get a
		                                                  	// response via a Reader.
		Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		// Reads one character at a time into the response string until the end of the stream.
		for (int c = in.read(); c != -1; c = in.read()) {
	     	char cAux = (char) c;
	     	response += String.valueOf(cAux);
		}
		in.close();
		conn.disconnect();
		
		// Parse the received JSON
		int[] nArrReprogIndex = new int[nItinLen] ;
		JSONObject jsonObj, jsonObjAux, jsonFields;
		JSONArray jsonResult, jsonArrOut;
			try {
			jsonObj = new JSONObject(response);
			jsonResult = jsonObj.getJSONArray("result");
			jsonObj = new JSONObject();
			jsonObjAux = new JSONObject();
			jsonArrOut = new JSONArray();
			
			jsonObjAux = jsonResult.getJSONObject(0);
			jsonFields = jsonObjAux.getJSONObject("fields");
			jsonArrOut = jsonFields.getJSONArray("fvalues"); 		
			
			for ( int i = 0 ; i< nItinLen-1 ; i++ ) {
				// The cast throws ClassCastException if a value is not an Integer, for example a
				// number too large for an int.
				nArrReprogIndex[i] = (Integer)jsonArrOut.get(i) ;
			}			

		} catch (JSONException x) {throw x;}
		
		return nArrReprogIndex;
	 	}
	
	/**
	 * Wraps points 1 to n-1 as
	 * {"type":"RMDefu.TRM_customer_t","id":i+1,"fields":{fid,flat,flong,fltype}}, so the second
	 * point gets id 2. The list goes inside
	 * {"type":"RMDefu.TRM_location_set_t","id":"1","fields":{"flocations":[…]}}. The outer id is
	 * the string "1", while each inner id is a number.
	 */
	private static JSONObject buildJSONItineary(ArrayList<VisitPoint> itinerary) throws JSONException{
		JSONObject jsonParam = new JSONObject();
		JSONObject jsonParam2 = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		
		for ( int i = 1 ; i< itinerary.size() ; i++ ) {
			VisitPoint p_aux = new VisitPoint();
			JSONObject jsonParam_i = new JSONObject();
			JSONObject jsonParam_k = new JSONObject();
			
			p_aux = itinerary.get(i);

			jsonParam_i.put("fid", p_aux.clientID);
			jsonParam_i.put("flat", p_aux.position.latitude);			
			jsonParam_i.put("flong", p_aux.position.longitude);
			jsonParam_i.put("fltype", "rm_location_customer");			
			
			jsonParam_k.put("type","RMDefu.TRM_customer_t");
			jsonParam_k.put("id",i+1);
			jsonParam_k.put("fields",jsonParam_i);			
			
			jsonArray.put(jsonParam_k);			
		}
		
		jsonParam2.put("flocations", jsonArray);
		jsonParam.put("type","RMDefu.TRM_location_set_t");
		jsonParam.put("id","1");
		jsonParam.put("fields",jsonParam2);

		return jsonParam;		
	}

}
