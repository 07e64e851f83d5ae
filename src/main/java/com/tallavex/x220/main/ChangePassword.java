/*
 * Lets the logged user replace their password. onCreate reads the user code from the launching
 * intent and wires the two buttons. changePassword checks the three form fields and, if they pass,
 * starts ChangePassTask, which shows a progress dialog and runs changePasswordProc off the main
 * thread to send one GET request to the user maintenance service. The answer is mapped to an int
 * code, and onPostExecute turns that code into a success dialog that closes the screen with
 * RESULT_OK, or an error dialog that leaves the form open. currentPassword and newPassword are
 * fields so the background task sees the values last read from the form.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ChangePassword  extends Activity {
	
	// Identifier for the errors returned by the service
	protected static final int ROUTESYNCH_SUCCESS = 0;
	protected static final int NOROUTE_THISDATE   = 1;	
	protected static final int WSERVICE_ERROR     = 2;

	/**
	 * Codes the server sends in errorcode. changePasswordProc passes these four through unchanged
	 * so onPostExecute can pick a matching message, and any other server code becomes
	 * ERROR_ATSERVER.
	 */
	protected static final int	INCORRECT_USER  = 1001;
	protected static final int	INCORRECT_PASSW = 1002;
	protected static final int	PASSW_WO7CHARS  = 1003;
	protected static final int	ERROR_ATSERVER  = 1004;

	// Configuration
	private static final int MIN_NUMBER_OF_CHARACTERS = 7;

	/**
	 * Assigned in onCreate, before any button can start a request; read in changePasswordProc for
	 * the service host, port and path.
	 */
	private SharedPreferences preferences = null;

	/**
	 * Used as the dialog context inside the ChangePassTask callbacks, where this would refer to
	 * the task.
	 */
	private ChangePassword self = null;					// Self reference to this 
	
	private String masterusercode 	= null;				// Current logged user
	private String currentPassword  = null;             // User current password
	private String newPassword      = null;         	// New password of the user
	
	private String errorMessage		= null;				// Error message to be shown to the user

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Allow http connections on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();	
		// The policy applies only to the main thread; the request itself runs in ChangePassTask's
		// background thread.
		StrictMode.setThreadPolicy(policy);
        
		setContentView(R.layout.change_password);

        // Get the user code
        if( masterusercode == null ) {
            Intent i = getIntent();
            // With no intent the code is empty; an intent without the extra yields null, which
            // encodeParam later turns into the text null.
            masterusercode = i == null ? "" : i.getStringExtra("masterusercode"); 
        }

        // Initialize
        errorMessage = "";

        // Actions to perform when pressing the accept and cancel buttons
        Button btnAcept = (Button) findViewById(R.id.btnAcept);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        
        btnAcept.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) {
                changePassword();
            }
        });   
        
        btnCancel.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v) {
                cancelDialog();
            }
        });    
	}
	
	
	/********************************
	 *        changePassword
	 ********************************/
	private void changePassword() {
		// Only the first failing check is reported, because the checks form one else-if chain in
		// this order: empty fields, a short new password, a mismatched repeat, then no network.
		boolean errorFlag = false;
		// *** Retrieve the data introduced by the user on the form ***
		this.errorMessage = "";
		
		EditText txtCurrentPassword = (EditText) findViewById(R.id.txtCurrentPassword); 
		EditText txtNewPassword     = (EditText) findViewById(R.id.txtNewPassword);

		this.currentPassword = "";
		this.newPassword     = "";

		this.currentPassword = txtCurrentPassword.getText().toString();
		this.newPassword     = txtNewPassword.getText().toString();
		
		EditText txtRepeatPassword = (EditText) findViewById(R.id.txtRepeatPassword);
		String   repeatedPassw     = txtRepeatPassword.getText().toString();
		
		
		// *** Verify the data introduced by the user ***
		// General check
		if ( (this.currentPassword.trim().length()==0) ||
			 (this.newPassword.trim().length()    ==0) ) { 
			errorFlag = true;

			// Concatenate the error message
			this.errorMessage += "- " + getResources().getString(R.string.userPasswordIsObligatory) + "\n";
		} 
		// Other data checks
		else if (this.newPassword.trim().length() < MIN_NUMBER_OF_CHARACTERS) {
					// Unlike the empty-field case, this case and the later ones replace the
					// message rather than append to it. Length is counted after trim, so a field
					// holding two spaces, abc123 and two spaces (10 characters) is rejected as 6.
					errorFlag = true;
					this.errorMessage = getResources().getString(R.string.passwordMustToHaveSevenCharacters);
		}
		else if (repeatedPassw.compareTo(this.newPassword)!=0) {
					// compareTo compares the raw text without trimming, so a trailing space in
					// only one of the two fields makes them differ.
					errorFlag = true;
					errorMessage = getResources().getString(R.string.userPasswordRepeatedIsntEqualToPassword);
		} 
		else if ( !isOnline() ) {
					errorFlag = true;
					errorMessage = getResources().getString(R.string.NO_INTERNET_CONNECTION_FOUND);
		}

		// *** If there are any errors display the info to the user ***
		if (errorFlag == true) {
			// Concatenate the general error title to the rest of user errors
			this.errorMessage = getResources().getString(R.string.dataObligatory) + "\n" + this.errorMessage;
						
			//Pop message box with over info
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.ErrorWindowTitle);
			alert.setMessage(this.errorMessage);

			// The dialog cannot be dismissed by back or outside taps, so the user must press
			// accept, which only closes it and keeps the form for correction.
			alert.setCancelable(false);
			alert.setPositiveButton(getResources().getString(R.string.btnAcept),
									new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				  // Canceled
				  dialog.cancel();
				}
			});

			alert.create().show();
		} 
		// *** Otherwise perform the user password change ***
		else
		{
			// A new task is created on each press, since an AsyncTask instance can be executed
			// only once.
			ChangePassTask changePassTask = new ChangePassTask();
			try {
				changePassTask.execute();
			}
			catch(Exception e ) {}
		}
	}
	
	
	/**************************
	 *     encodeParam
	 **************************/
	// URL-encodes a query parameter value; null is sent as "null"
	private static String encodeParam(String value) {
		// Spaces become + and reserved characters are percent-encoded, so a b&c is sent as
		// a+b%26c.
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
	
	
	/**************************
	 *     changePasswordProc
	 **************************/
	private int changePasswordProc() {
		// Every path below overwrites this starting value.
		int     nRetVal     = -1;
		
		// Retrieve the hostname of the service
		String apacheServiceHost = preferences.getString("prefServiceServerHost", getResources().getString(R.string.default_service_host) );
		// Each setting falls back to a resource default when the user has not set it. The port
		// preference is stored as a string, so its integer default is converted to text.
		String apacheServicePort = preferences.getString("prefServiceServerPort", Integer.toString(getResources().getInteger(R.integer.apache_service_port)) );
		String maintenanceUserServiceURL = preferences.getString("prefMaintenanceUserServiceURL", getResources().getString(R.string.default_user_maintenance_servlet) );

		// Value for the operation
		String operation = getResources().getString(R.string.updOperation); 
		
		// Build the url to be called in the client server
		String host = "http://" + apacheServiceHost + ":" + apacheServicePort + maintenanceUserServiceURL; 
		String url  = host + "?oper=" + operation;
		url += "&usercode=" + encodeParam(this.masterusercode);
		url += "&currentPassword=" + encodeParam(this.currentPassword);		
		url += "&newPassword=" + encodeParam(this.newPassword);		
		
		// **** Request the password change on the server ***	      
		try {
			// Connect headers and return object
			JSONArray jsonArrayAux =  RestClient.getURL_AsArray(url);
			
			// A null array is reported as NOROUTE_THISDATE, which onPostExecute shows with the
			// generic server-error message.
			if (jsonArrayAux==null) {
				nRetVal = NOROUTE_THISDATE;
			}
			else {
				// Retrieve the return status
				String status = jsonArrayAux.optString(0);
				// Success is found by text search on the string form of the first element, so a
				// first element such as {"status":true} counts.
				if ( (status.contains("status"))&&
						(status.contains("true") )) {
					nRetVal = ROUTESYNCH_SUCCESS;
				}

				// Get the error code
				if ( nRetVal != ROUTESYNCH_SUCCESS ) {
					// If the first element is not an object or lacks errorcode, org.json throws
					// and the catch below returns ERROR_ATSERVER.
					Integer nErrorCode = jsonArrayAux.getJSONObject(0).getInt("errorcode");
					switch( nErrorCode )
					{
					case INCORRECT_USER:
						nRetVal = INCORRECT_USER;
						break;

					case INCORRECT_PASSW:
						nRetVal = INCORRECT_PASSW;
						break;

					case PASSW_WO7CHARS:
						nRetVal = PASSW_WO7CHARS;
						break;

					case ERROR_ATSERVER:
					default:
						nRetVal = ERROR_ATSERVER;
					}
				}
			}			
		} catch (Exception e) {
			// Covers failures of the request itself as well as parse errors.
			nRetVal = ERROR_ATSERVER;
			errorMessage = getResources().getString(R.string.errorTryingToChangeTheUserPasswordOnServer);
		}         
		
		return nRetVal;
	}

	
	/******************************
	 *         cancelDialog
	 ******************************/
	private void cancelDialog() {
	    // Asks for confirmation before leaving. Yes closes the activity without setting a result;
	    // No only dismisses the dialog.
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);		
		       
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
				// Canceled                   
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();		
	}


	/***************************
	 *      finishWindow
	 ***************************/
	public void finishWindow() {
		// Qualified with the outer class because it is called from a dialog listener.
		ChangePassword.this.finish();		
	}

	
	/***************************
	 *       isOnline
	 ***************************/
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True while a network is connected or still connecting; false when there is no active
		// network.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	
	// ********************************************
	//          Asynchronous task
	// ********************************************
	private class ChangePassTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
		 */
		public ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(ChangePassword.this,
					                             getResources().getString(R.string.changingPwd),
					                             getResources().getString(R.string.wait_please));
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Stays -1 if changePasswordProc throws, which onPostExecute handles through its
			// default branch as a server error.
			int errorVal = -1;

			try {
				errorVal = changePasswordProc();
			}
			catch( Exception e) {}

			return errorVal;
		}

		@Override
		protected void onPostExecute(Integer errorVal) {
			super.onPostExecute(errorVal);
			
			progressDialog.dismiss();
			
			// On success the confirmation cannot be dismissed without its button, which sets
			// RESULT_OK with an empty intent and closes the screen, so the caller learns the
			// change worked.
			if( errorVal==ROUTESYNCH_SUCCESS ) {
				String alertMessage = getResources().getString(R.string.passwordChangedSuccess);

				// Create the dialog window with a success message
				AlertDialog.Builder alert = new AlertDialog.Builder(self);

				alert.setTitle(R.string.AlertWindowTitle);
				alert.setMessage(alertMessage);

				alert.setCancelable(false);
				alert.setPositiveButton(getResources().getString(R.string.btnAcept),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);

						// Close the window
						ChangePassword.this.finish();
					}
				});

				alert.create().show();
			}
			else {
				String errorMessage;
				// NOROUTE_THISDATE, WSERVICE_ERROR and -1 have no case of their own, so they fall
				// to the generic server-error message.
				switch( errorVal ) {
					case INCORRECT_USER:
						errorMessage = getResources().getString(R.string.currentUserIsntCorrect);
						break;
						
					case INCORRECT_PASSW:
						errorMessage = getResources().getString(R.string.currentPasswordIsntCorrect);
						break;
						
					case PASSW_WO7CHARS:
						errorMessage = getResources().getString(R.string.passwordMustToHaveSevenCharacters);
						break;
										
					case ERROR_ATSERVER:
					default:
						errorMessage = getResources().getString(R.string.errorTryingToChangeTheUserPasswordOnServer);
						break;
				}

				// Create the dialog window with an error message
				AlertDialog.Builder alert = new AlertDialog.Builder(self);

				alert.setTitle(R.string.ErrorWindowTitle);
				alert.setMessage(errorMessage);

				alert.setCancelable(false);
				alert.setPositiveButton(getResources().getString(R.string.btnAcept),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled
					dialog.cancel();
					}
				});

				alert.create().show();				
			}
		}
	}			 	

}
