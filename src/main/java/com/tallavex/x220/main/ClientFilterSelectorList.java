/*
 * Shows the client filters received in the CliFilterList extra as a checkable list, then returns
 * the user's choice as a bitmask. ClientFilterSelectorListAdapter toggles each Layer's visibility
 * in the same list this activity holds, and the accept button reads those flags back. Cancel
 * finishes without result data.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class ClientFilterSelectorList extends Activity {

    // Members
    private ArrayList<Layer>      layerList;
    private ClientFilterSelectorListAdapter adapter;
    private ListView 			  layerListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layer_selector);

        // With no extras the list is empty, so accept returns 0.
        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
        	// Retrieve the client filter list
        	layerList = extras.getParcelableArrayList("CliFilterList");
        }
        else {
        	layerList = new ArrayList<Layer>();
        }

        if (adapter != null) {
        	layerList = adapter.layerList;
        }
    	
        try {
           	// The adapter receives this same list object, so checkbox changes made through it are
           	// seen by the accept handler below.
           	adapter = new ClientFilterSelectorListAdapter(this, layerList);

            layerListView = (ListView) findViewById(R.id.listView1);
            layerListView.setAdapter(adapter);  
            layerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE); 
        } catch (Exception e) { Log.d("Exception while setting up layers adapter", e.toString()); }
        
        
        Button btnBack = (Button)  this.findViewById(R.id.btnCancelar);
		
		// Action to perform when pressing the cancel button
		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
					// Close the window with no data                               
					finish();
				}
		});    
		
        Button btnAcept = (Button)  this.findViewById(R.id.btnAcept);

		// Action to perform when pressing the accept button
		btnAcept.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v) {
				// Each selected filter sets the bit at its position
				int nCliFilterSelection=0;	
				
    			for (int i = 0; i < layerList.size(); i++) {
    				Layer temp = layerList.get(i);
    				if( temp.isVisible() ) {
    					// Visible filters at positions 0 and 2 give 1 + 4 = 5.
    					nCliFilterSelection += (int) Math.pow(2.0, i);
    				}    				
    			}
				
				// Return data used in this window
				Intent intent = new Intent();
				// Sent as a string under strCliFilterSelection, so the caller must parse it back
				// to an int.
				String strCliFilterSelection = String.valueOf(nCliFilterSelection);
				intent.putExtra("strCliFilterSelection",strCliFilterSelection);
				setResult(RESULT_OK, intent);

				// Close the window
				finish();
			}
		});
    }

}
