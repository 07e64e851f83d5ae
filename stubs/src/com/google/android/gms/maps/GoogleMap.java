// Stand-in for the Google Maps type that MapActivity names (the library is not on Maven Central).
// Only the listener interface the app implements; the app draws its maps with mapsforge.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}
}
