/*
 * Lets the user pick an arrival time and a departure time on two time pickers and type a service
 * time in minutes, then checks them and hands them back to the calling activity. onCreate binds
 * the views and wires Accept to returnData and Cancel to cancelDialog. returnData reads the view
 * fields that onCreate sets, so it only works after onCreate has run. A valid entry finishes with
 * RESULT_OK and three minute values as extras. A confirmed cancel goes through finishWindow and
 * finishes with RESULT_CANCELED.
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
import android.widget.TimePicker;

public class EditTimewindow extends Activity {
	EditText txtServiceTime;
	String strServiceTime;
    private TimePicker tpArrivalTime;
    private TimePicker tpDepartureTime;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_timewindow);

		Button btnAccept = (Button)findViewById(R.id.btnAcept);
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnData();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelDialog();
			}
		});
        
		txtServiceTime = (EditText)findViewById(R.id.txtServiceTime);
		tpArrivalTime = (TimePicker) findViewById (R.id.timePicker1);
		tpDepartureTime = (TimePicker) findViewById (R.id.timePicker2);
	}
	
    private void returnData() {
		// TimePicker reports the hour as 0–23 whatever the display mode, so 08:15 becomes 8 * 60 +
		// 15 = 495 minutes since midnight below.
		int nArrivalHour = tpArrivalTime.getCurrentHour();
		int nArrivalMin = tpArrivalTime.getCurrentMinute();
		int nDepartureHour = tpDepartureTime.getCurrentHour();
		int nDepartureMin = tpDepartureTime.getCurrentMinute();
		int nServiceTime_m = 0;
		boolean errorFlag = false;
		String errorMessage = "";

		// Convert hh:mm time to integer time in minutes
		int nArrivalTime_m = nArrivalHour * 60 + nArrivalMin;
		int nDepartureTime_m = nDepartureHour * 60 + nDepartureMin;
		
		strServiceTime = txtServiceTime.getText().toString();
		// An empty field or one that is not a whole number leaves the service time at 0, which the
		// checks below reject.
		if (strServiceTime.length() > 0) {
			try {
				nServiceTime_m = Integer.valueOf(strServiceTime);
			} catch (NumberFormatException e) {
				nServiceTime_m = 0;
			}
		}
		
		// Check data coherence (all data has been entered already in this screen)
		if (nArrivalTime_m <= 0) {
			errorFlag = true;
			errorMessage += getResources().getString(R.string.wngArrTimeLargerZero);
		} else if (nServiceTime_m <= 0) {
			errorFlag = true;
			errorMessage += "\n" + getResources().getString(R.string.wngServTimeLargerZero);
		} else if (nDepartureTime_m <= nArrivalTime_m) {
			errorFlag = true;
			errorMessage += "\n" + getResources().getString(R.string.wngDepTimeLargerArrTime);
		} else if (nDepartureTime_m - nArrivalTime_m <= nServiceTime_m) {
			errorFlag = true;
			errorMessage += "\n" + getResources().getString(R.string.wngDepTimeMArrTimeLargerServTime);
		}

		if (errorFlag) {
			// Show all errors in an alert dialog
			errorMessage = getResources().getString(R.string.dataObligatory) + "\n" + errorMessage;
			AlertDialog.Builder alert  = new AlertDialog.Builder(this);
			alert.setTitle(R.string.ErrorWindowTitle);
			alert.setMessage(errorMessage);
			// The dialog can only be closed with its button, and the activity stays open so the
			// user can correct the inputs.
			alert.setCancelable(false);
			alert.setPositiveButton(getResources().getString(R.string.btnAcept), 
	                new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		dialog.cancel();
	        	}
	        });
			alert.create().show();
		} else {
			// Return values to the calling activity
			Intent intent = new Intent();
			// The caller reads these keys, and all three values are in minutes; the two times
			// count from midnight.
			intent.putExtra("nArrivalTime", nArrivalTime_m);
			intent.putExtra("nDepartureTime", nDepartureTime_m);
			intent.putExtra("nServiceTime", nServiceTime_m);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
    /**
     * Asks for confirmation before leaving. Yes calls finishWindow; No only dismisses the dialog
     * and leaves the screen as it was.
     */
    private void cancelDialog() {
	    AlertDialog.Builder alert  = new AlertDialog.Builder(this);
	    
	    alert.setTitle(R.string.CancelWindowTitle);
	    alert.setMessage(R.string.cancelUserRegistration);
	    
	    alert.setPositiveButton(getResources().getString(R.string.btnYes), 
	    		new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		finishWindow();
	    	}
	    });
	    
	    alert.setNegativeButton(getResources().getString(R.string.btnNo), 
	    		new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		dialog.cancel();  
	    	}
	    });
	    
	    AlertDialog alertDialog = alert.create();
	    alertDialog.show();
	}

	/********************************************************************
	* Finalize Edition
	*********************************************************************/
	public void finishWindow() {
		// The result intent carries no extras, so the caller only sees RESULT_CANCELED.
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
  	  	finish();
	}
}
