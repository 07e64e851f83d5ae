package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * VisitPoint List Navigation Activity
 * Shows a list of the stored client in the configuration database
 * It allows to iniciate road navigation to the Client that you've selected.
 * 
 *
 */
public class VisitPointListNavigation extends Activity {

	private ArrayList<VisitPoint> itinerary;
	private VisitPointListAdapter itineraryAdapter;
	private ListView itineraryList;
	private VisitPoint selectedItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigate_listview);
		
		//Getting the stored client list from the database.
		
		itinerary = new ArrayList<VisitPoint>();
		
		if (!itinerary.isEmpty()) {
			itinerary.clear();
		}
		
		// If loading throws, itinerary keeps the empty list created above and the screen shows no
		// rows.
		try {
			
			itinerary = getStoredVisitPoints();
			
		}
		catch (Exception ex) {
			
		}
		
		// Sorting happens before the adapter wraps this same list, so list positions in clicks
		// match itinerary.get(position).
		orderNavigationListBySequence();
		itineraryAdapter = new VisitPointListAdapter(this, itinerary);
		itineraryList = (ListView) findViewById(R.id.visitPointList);
		itineraryList.setAdapter(itineraryAdapter);
		itineraryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		//User clicked an element of the list.
		itineraryList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Kept in a field because navigateTo runs later, from the dialog's positive
				// button.
				selectedItem = itinerary.get(position);
				
				//Displaying a dialog to start the navigation system (Google Maps).
				AlertDialog.Builder alert = new AlertDialog.Builder(VisitPointListNavigation.this);
				alert.setTitle(R.string.NavigateDialogWindowTitle);
				alert.setMessage(R.string.DoYouWantstartNavigationSystem);
				alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
					
				public void onClick(DialogInterface dialog, int which) {
					navigateTo();
				}
				});
				
				alert.setNegativeButton(getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		});
		
		//Configuration of "Cancel" (Back) button.
		Button btnBack = (Button) findViewById(R.id.btnCancelar);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
	}
	
	//Starts the navigation system (Google Maps) with the selected destination.
	private void navigateTo(){
		// A comma-decimal locale formats 4.5 as "4,500000"; the replace turns it into "4.500000"
		// so the separating comma in "q=lat,lng" stays unambiguous.
		String dstPoint = String.format("%.6f", (float) selectedItem.position.latitude).replace(",", ".") + ",";
		dstPoint += String.format("%.6f", (float) selectedItem.position.longitude).replace(",", ".");
		String uri = "google.navigation:q=" + dstPoint;
		Intent gMaps = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(gMaps);
	}
	
	//Sorting the Navigation List by the visit order of each point.
	private void orderNavigationListBySequence(){
		
		// Ascending exchange sort on order, O(n²). Strict > means equal orders are never swapped
		// with each other directly. An empty or single-item list skips the loop.
		for (int i = 0 ; i < itinerary.size() - 1 ; i++){
			for (int k = i + 1 ; k < (itinerary.size())  ;k++){
				if (itinerary.get(i).order > itinerary.get(k).order){
					VisitPoint temp = itinerary.get(i);
					itinerary.set(i, itinerary.get(k));
					itinerary.set(k, temp);
					
				}
			}
		}
	}
	
	//Getting a ArrayList of VisitPoint objects with the data of the Stored Customer list in the SQLite Database.
	private ArrayList<VisitPoint> getStoredVisitPoints() {
		
		ArrayList<VisitPoint> rows = new ArrayList<VisitPoint> ();
		ArrayList<Cliente>myList = getStoredClientList();	//Stored client list.
		
		if(myList!=null)
		{
			for (int i = 0 ; i < myList.size(); i++)
			{
				VisitPoint visit = new VisitPoint();
				
				// id is narrowed to int here, while clientID below keeps the full long as text.
				visit.id = (int) myList.get(i).id;
				visit.key = myList.get(i).key;
				visit.cedi = myList.get(i).cedi;
				
				visit.date = "11-11-2014";
				visit.routeID = myList.get(i).route;
				visit.order = myList.get(i).order;
				
				visit.clientID = Long.toString(myList.get(i).id);
				visit.clientName = myList.get(i).nombre;
				visit.position = new LatLng(myList.get(i).latitud,myList.get(i).longitud);
				visit.address = myList.get(i).direccion;
				
				// Any type text that does not parse as an integer, including null, falls back to
				// HALFWAY_POINT.
				try	{	visit.type = Integer.parseInt(myList.get(i).type);	}
				catch (Exception aex) {	visit.type = VisitPointTypes.HALFWAY_POINT;	}
				
				rows.add(visit);
				
			}
		}
		
		return rows;
	}
	
	//Returns the stored client list.
	private ArrayList<Cliente>getStoredClientList() {
		
		ArrayList<Cliente>clientes;
		// Any database exception is logged and yields an empty list; a null from the database is
		// handled by the caller's null check.
		try {
			DBCommands gestorDB = new DBCommands(getApplicationContext());
			clientes = gestorDB.getStoredClientList();
		}
		catch (Exception ex){
			Log.e("ListaDeClientes", "getStoredClientList() - Error: "+ ex.getMessage());
			clientes = new ArrayList<Cliente>();
		}
		return clientes;
	}

}
