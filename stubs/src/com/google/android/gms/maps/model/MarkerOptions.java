// Stand-in for the Google Maps value type (the library is not on Maven Central). MapActivity only
// creates one; its markers are drawn with mapsforge.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
}
