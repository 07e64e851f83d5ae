/*
 * Renders each VisitPoint as a list row showing the name with its ID, the address, the coordinates
 * and the visit order. It colours the row by whether the point has an arrival time window and
 * whether it was visited. getView reuses a recycled row when Android supplies one, fills its four
 * text views, then picks one of four translucent background colours.
 */
package com.tallavex.x220.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * VisitPoint List Adapter Class
 * 
 *
 */

public class VisitPointListAdapter extends ArrayAdapter<VisitPoint> {

	public VisitPointListAdapter(Context context, ArrayList<VisitPoint> objects) {
		super(context,R.layout.visitpoint_row,objects);
		
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
		
		// A recycled row keeps its old texts and background; all of them are overwritten below
		// whenever the item is non-null.
		if (convertView == null) {

			LayoutInflater vi = LayoutInflater.from(getContext());
			// Inflated without a parent, so the layout_* attributes on the row's root element are
			// ignored.
			view = vi.inflate(R.layout.visitpoint_row, null);
		
		} else {
			
			view = convertView;
		
		}
		
		TextView txtName = (TextView) view.findViewById(R.id.txtName);
		TextView txtAddress = (TextView) view.findViewById(R.id.txtAddress);
		TextView txtCoordinates = (TextView) view.findViewById(R.id.txtCoordinates);
		TextView txtSecuencia = (TextView) view.findViewById(R.id.txtSecuencia);
		VisitPoint objItem = getItem(position);
		if (objItem != null) {
			//CLIENT FULL NAME
			String fullName = objItem.clientName + "("+ objItem.clientID + ")";
			
			txtName.setText(fullName);
			
			//CLIENT ADDRESS
			txtAddress.setText(objItem.address);
			
			//CLIENT COORDINATES
			String convertCoordenadas = String.format("%.6f", (float) objItem.position.latitude);
			// String.format uses the default locale, so the decimal separator may be a comma. The
			// float cast limits precision to about seven significant digits.
			convertCoordenadas+=", ";
			convertCoordenadas+= String.format("%.6f", (float) objItem.position.longitude);
			txtCoordinates.setText(convertCoordenadas);
			
			//CUSTOMER SECUENCE OF THE RUTE 
			txtSecuencia.setText(Integer.toString(objItem.order));
			
			boolean bHasTimeWindow = getHasTimeWindow(objItem);
			
			// Window and visited gives orange, window only gives yellow, visited only gives green,
			// otherwise red; any visited value other than 1 counts as not visited.
			if (bHasTimeWindow == true) {
				//VISITED CLIENT WITH TIMEWINDOW
				if (objItem.visited == 1){
					int orangecolor = Color.argb(200, 255, 127, 36);
					view.setBackgroundColor(orangecolor);
				}
				//NON-VISITED CLIENT WITH TIMEWINDOW
				else
				{
					int yellowcolor = Color.argb(200, 255, 185, 15);
					view.setBackgroundColor(yellowcolor);
				}
			}
			else {
				//VISITED CLIENT WITHOUT TIMEWINDOW
				if (objItem.visited == 1){
					int greencolor = Color.argb(200, 34, 139, 34);
					view.setBackgroundColor(greencolor);
				}
				//NON-VISITED CLIENT WITHOUT TIMEWINDOW
				else
				{
					int redcolor = Color.argb(200, 255, 0, 0);
					view.setBackgroundColor(redcolor);
				}				
			}
		}
		return view;
	}
	
	/**
	 * Example: min "08:30:00" and max "00:00:00" gives true; only both equal to "00:00:00" gives
	 * false.
	 */
	private boolean getHasTimeWindow(VisitPoint vp){
		
		boolean bHasTimeWindow = false;
		
		if (!vp.horaLlegadaMax.equals("00:00:00") || (!vp.horaLlegadaMin.equals("00:00:00")))
		{
			bHasTimeWindow = true;
		}
		
		return  bHasTimeWindow;
	}
}
