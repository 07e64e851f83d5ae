/*
 * Shows the Layer list passed in the "layerList" extra as a single-choice list of checkbox rows,
 * using LayerSelectorListAdapter. Ticking a row changes the adapter's list in place. Accept
 * returns that same list under "layerList" with RESULT_OK. Back finishes without setting a result,
 * so the caller gets the default RESULT_CANCELED.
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

public class LayerSelectorList extends Activity {

	private ListView layerListView;

	private ArrayList<Layer> layerList;
	private LayerSelectorListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_selector);
		
	    // With no extras at all, the screen starts with an empty list.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	this.layerList = extras.getParcelableArrayList("layerList");
	    } else
	    	this.layerList = new ArrayList<Layer>();

	    if (this.adapter != null)
    		this.layerList = this.adapter.layerList;

    	try {
    		this.adapter = new LayerSelectorListAdapter(this, this.layerList);
    		this.layerListView = (ListView) findViewById(R.id.listView1);
    		this.layerListView.setAdapter(this.adapter);
    		this.layerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	} catch(Exception ex) {
    		// If setup fails, the exception is only logged and the screen still shows its buttons.
    		Log.d("Exception while setting up layers adapter", ex.toString());
    	}

		Button btnBack = (Button)findViewById(R.id.btnCancelar);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	finish();
			}
		});
		
		Button btnAcept = (Button)findViewById(R.id.btnAcept);
		btnAcept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// This is the list the adapter's checkbox listeners change, so it carries every
				// visibility toggle made on this screen.
				intent.putExtra("layerList", adapter.layerList);
		    	setResult(RESULT_OK, intent);
		    	finish();
			}
		});
	}
}
