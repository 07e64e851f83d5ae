/*
 * Binds each Layer to a row whose checkbox shows its name and visibility, and writes checkbox
 * clicks back to that Layer so the owning activity can read the selection later.
 */
package com.tallavex.x220.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

public class ClientFilterSelectorListAdapter extends ArrayAdapter<Layer> {

    /**
     * The same list passed to ArrayAdapter and held by the activity that created this adapter.
     */
    protected ArrayList<Layer> layerList = null;
    private static int nPrevIndex = -1;
    
    public ClientFilterSelectorListAdapter(Context context, ArrayList<Layer> items) {
            super(context, R.layout.layer_row, items);
            this.layerList = items;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are reused, so only a fresh row is inflated. The checkbox state, text and tag
            // are all reset below so that a reused row shows its new item.
            if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.layer_row, null);
            }

            CheckBox chkVisibleRoute = (CheckBox) v.findViewById(R.id.chkLayerVisible);
             
            Layer layer = getItem(position);
            if (layer != null) {
            		chkVisibleRoute.setChecked(layer.isVisible());
                    chkVisibleRoute.setText(layer.getName());
                    // The position tag lets the click listener find the clicked box's Layer even
                    // after the box has been reused for another row.
                    chkVisibleRoute.setTag(position);

                    chkVisibleRoute.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	CheckBox cb    = (CheckBox) v;
                        	int      index = (Integer)cb.getTag();
                        	
                        	Layer layer = layerList.get(index);
                        	// Changes the shared Layer in place; the set call stores the same
                        	// object back at its index.
                        	layer.setVisible( cb.isChecked() );                        	
                        	layerList.set(index, layer);
                
                        }
                    });
                  
            } 
                     
            return v;
    }
}
