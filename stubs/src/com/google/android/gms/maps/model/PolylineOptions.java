// Stand-in for the Google Maps value type (the library is not on Maven Central): the points,
// width and colour of a line. The app draws its lines with mapsforge.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	private float width;
	private int color;

	public PolylineOptions addAll(Iterable<LatLng> newPoints) {
		for (LatLng point : newPoints) {
			points.add(point);
		}
		return this;
	}

	public PolylineOptions width(float newWidth) {
		width = newWidth;
		return this;
	}

	public PolylineOptions color(int newColor) {
		color = newColor;
		return this;
	}
}
