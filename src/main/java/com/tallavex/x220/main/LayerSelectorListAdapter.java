/*
 * Renders each Layer as one checkbox row, showing its name and visible flag. Clicking a row writes
 * the new checked state back into layerList. That list is the one also passed to the ArrayAdapter
 * constructor, so the change reaches the list the owning activity returns.
 */
package com.tallavex.x220.main;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

public class LayerSelectorListAdapter extends ArrayAdapter<Layer> {
	protected ArrayList<Layer> layerList;
	
	public LayerSelectorListAdapter(Context context, ArrayList<Layer>layerArray) {
		super(context, R.layout.layer_row, layerArray);
		this.layerList = layerArray;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so the checked state, text, tag and listener are all set again on
		// every call rather than only when the row is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.layer_row, null);
		}

		CheckBox chkVisibleRoute = (CheckBox) convertView.findViewById(R.id.chkLayerVisible);
		
		Layer layer = getItem(position);
		if(layer != null) {
			chkVisibleRoute.setChecked(layer.isVisible());
			chkVisibleRoute.setText(layer.getName());
			chkVisibleRoute.setTag(position);
			chkVisibleRoute.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					
					// The row's position is taken from the tag set during binding, so a recycled
					// checkbox updates the Layer it currently shows.
					int index = (Integer) cb.getTag();
					Layer layer = layerList.get(index);
					layer.setVisible(cb.isChecked());
					// The element is the same object that setVisible already changed; set just
					// stores it back at its index.
					layerList.set(index, layer);
					
					String nthCheckbox = String.format("%d", index);
					Log.d("LayerSelectorListAdapter", "AAAAAAAA: nthChkBx=" + nthCheckbox);
				}
			});
		}
		
		return convertView;
	}
}
