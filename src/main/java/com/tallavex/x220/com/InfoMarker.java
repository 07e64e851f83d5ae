package com.tallavex.x220.com;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

public class InfoMarker extends Marker{

	private Runnable action; 

	public InfoMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
	}



	/**
	 * action may stay null; onTap then accepts no tap.
	 */
	public void setOnTapAction(Runnable action) {
		this.action = action;
	}



	@Override
	public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition,
			org.mapsforge.core.model.Point tapPoint) {
	    // Distancia en pixeles del toque al centro del marcador; el toque se acepta si cae dentro
	    // de la mitad del ancho y alto del bitmap, ampliados por los factores X,Y de 1.1.
	    double tmpx;
	    double tmpy;
	    tmpx = Math.abs((viewPosition.x + getHorizontalOffset()) - tapPoint.x);
	    tmpy = Math.abs((viewPosition.y + getVerticalOffset()) - tapPoint.y);

	    double xfactor = 1.1;
	    double yfactor = 1.1;
	    boolean encontrado = false;

	    // The halving is integer division: a 25-pixel-wide bitmap gives 12 * 1.1 = 13.2, so taps
	    // up to 13 pixels off centre hit.
	    if (
	            (tmpx < (getBitmap().getWidth() / 2 * xfactor))
	            && (tmpy < (getBitmap().getHeight() / 2 * yfactor))
	            && (action != null)
	           ) {
	        action.run();
	        encontrado = true;        
	    }

	    // True marks the tap as handled by this marker.
	    return encontrado;
	}

}
