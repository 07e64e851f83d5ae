/*
 * Collects a client ID and name for a point of interest whose location and other attributes arrive
 * as intent extras, and returns them to the caller as a VisitPoint. saveData packs the extras and
 * the two text fields into the VisitPoint and finishes with RESULT_OK, echoing the caller's
 * operation string. The Save and Optimize buttons both call the same save path. Cancel and the
 * back key ask for confirmation and finish without setting a result, which the caller receives as
 * RESULT_CANCELED.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

public class CaptureOfPointOfInterest extends Activity {

private int id;
private int orden;
private String operation;
private double latitude;
private double longitude;
private String date;
private String address;
private String cedi;
private String typeofpoi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_poi_attributes);
		// Read the point attributes passed by the caller
	     Bundle extras = getIntent().getExtras(); 
	     // Without extras, the numeric fields stay 0 and the strings stay null; a missing key
	     // gives the same defaults from getInt, getDouble and getString.
	     if(extras !=null)
	     {
	       id = extras.getInt("id");
	       orden = extras.getInt("orden");	       
	       operation = extras.getString("operation");
	       latitude = extras.getDouble("latitude");
	       longitude = extras.getDouble("longitude");
	       address = extras.getString("address");
	       date = extras.getString("date");
	       cedi = extras.getString("cedi");
	       typeofpoi = extras.getString("type");
	  	 }
	     
        final Button btnCancel = (Button) findViewById (R.id.btnCancel);
        final Button btnSave = (Button) findViewById (R.id.btnSave);
        final Button btnOptimize = (Button) findViewById (R.id.btnOptimize);
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	cancelCaptureDialog();
            }    	 
        });
        
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	saveCaptureDialog();
            }    	 
        });
        
        // Optimize saves exactly as Save does and sends the same result.
        btnOptimize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	saveCaptureDialog();
            }    	 
        });

	
	}
	
	public void cancelCaptureDialog(){
		  AlertDialog.Builder alert = new AlertDialog.Builder(this);
		  
		  alert.setTitle(R.string.CancelWindowTitle);
		  alert.setMessage(R.string.cancelWaypointCapture);
		  PositiveHandler positiveHandler = new PositiveHandler();
		  alert.setPositiveButton(getResources().getString(R.string.btnYes), positiveHandler);
		  NegativeHandler negativeHandler = new NegativeHandler();
		  alert.setNegativeButton(getResources().getString(R.string.btnNo), negativeHandler);

		  AlertDialog alertDialog = alert.create();
		  alertDialog.show();
		}

	public class PositiveHandler implements DialogInterface.OnClickListener {
		  public void onClick(DialogInterface dialog, int whichButton){
		   // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
		   finish();
		  }
		}

	public class NegativeHandler implements DialogInterface.OnClickListener {
		  public void onClick(DialogInterface dialog, int whichButton){
		   dialog.cancel();
		  }
		}
		
	public void saveCaptureDialog(){	  
		saveData();
	}


	public void saveData(){

		//-- Get the client data entered by the user
		EditText txtClientID = (EditText)findViewById(R.id.txtClientID);
		EditText txtClientName = (EditText)findViewById(R.id.txtClientName);
		
		String clientid = txtClientID.getText().toString().trim();
		String clientName = txtClientName.getText().toString().trim();
		
		VisitPoint vp = new VisitPoint();
		vp.id = id;
	    vp.cedi = cedi;
	    // The two doubles received from the caller are combined into a LatLng for the returned
	    // point.
	    vp.position =  new LatLng(latitude, longitude);                
	    vp.address = address;
	    vp.clientID  = clientid;
	    vp.clientName = clientName;
	    vp.date = date;
	    vp.order = orden;		
		
		Intent intent = new Intent();        
        intent.putExtra("operation", operation);
        // putExtra with an object requires VisitPoint to be Serializable or Parcelable; the caller
        // reads it back under visitpoint, alongside the operation string.
        intent.putExtra("visitpoint", vp);
        setResult(RESULT_OK, intent);
        this.finish();        
	} //saveData
	
	//Add code here to manage if back key is pressed from the device pressed
	public void onBackPressed(){
		cancelCaptureDialog();
	}
}
