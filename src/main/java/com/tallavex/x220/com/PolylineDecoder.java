/*
 * Decodes an encoded path string into Points: each coordinate is a run of 5-bit chunks,
 * sign-folded and added to the previous value, then divided by the precision.
 */
package com.tallavex.x220.com;

import java.util.ArrayList;
import java.util.List;

public class PolylineDecoder {
	 
    private static final double DEFAULT_PRECISION = 1E5;
 
 
    /**
     * Decodes an encoded path string into a sequence of Points using the default precision.
     */
    public List<Point> decode(final String encodedPath) {
       return decode(encodedPath, DEFAULT_PRECISION);
    }
 
 
    /**
     * Decodes an encoded path string into a sequence of Points.
     */
    public List<Point> decode(
       final String encodedPath, final double precision)
    {
       int len = encodedPath.length();
       final List<Point> path = new ArrayList<Point>();
       int index = 0;
       int lat = 0;
       int lng = 0;
 
       while (index < len) {
          int result = 0;
          int shift = 0;
          int b;
    	  int dlat;
    	  int dlng;

          do
          {
             // Subtracting 63 recovers a 6-bit value; bit 0x20 means another chunk follows, and
             // the low 5 bits are appended least-significant first. A string ending mid-value
             // throws StringIndexOutOfBoundsException.
             b = encodedPath.charAt(index++) - 63;
             result |= (b & 0x1f) << shift;
             shift += 5;
          } while (b >= 0x20);
          // Bit 0 carries the sign: result 3 gives ~1 = -2, result 4 gives 2.
          if ((result & 1) != 0) {dlat= ~((result) >> 1);} else {dlat = (result>>1);}
          lat += dlat;
          result = 0;
          shift = 0;
 
          do {
             b = encodedPath.charAt(index++) - 63;
             result |= (b & 0x1f) << shift;
             shift += 5;
          } while (b >= 0x20);
          if ((result & 1) != 0) {dlng= ~((result)>>1);} else {dlng = (result>>1);}
          lng += dlng;
 
          // Example: an accumulated lat of 3850000 at the default precision 1E5 gives 38.5.
          final Point p = new Point (lat / precision, lng / precision);
          path.add(p);
       }
       return path; 
    }
}
