/*
 * Shows a screen where the user enters a user name and an email, and asks a server to reset that
 * user's password. The OK button first checks both fields locally and shows an error dialog if
 * either fails. If both pass and the device reports a network, it starts ResetPassTask, which runs
 * resetPasswordProc off the UI thread while a progress dialog is shown. On success the activity
 * returns the user name to its caller with RESULT_OK and finishes; on failure it shows an error
 * dialog. The username and email fields are filled by resetPassword before the task starts, and
 * the task reads them later, so they must be set first.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONArray;

/*
 * Show a Window to RE-Set user password
 */

public class ResetPassword extends Activity {
	/**
	 * Built up line by line during validation and cleared at the start of each OK press.
	 * resetPasswordProc also writes it on the background thread, but the task's failure dialog
	 * shows a fixed string instead.
	 */
	private String errorMessage;
	/**
	 * Holds the text from the last OK press. The background request and onPostExecute both read it
	 * after the dialog inputs may have changed.
	 */
	private String username;
	private String email;
	private SharedPreferences preferences; 
	/**
	 * Set in onCreate so the task's dialog builder can reach the activity as its Context.
	 */
	private ResetPassword self;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		self = this;
		
		//Load the preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		//To avoid force closes due to NetworkOnMainThreadException
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
 
		setContentView(R.layout.reset_password);
		errorMessage = "";
		
		final Button btnOk = (Button) findViewById(R.id.btnOk);
		final Button btnCancel = (Button) findViewById(R.id.btnCancel);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetPassword(); 
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelDialog();
			}
		});
	}
	
	//Activity should reset the password
    private void resetPassword() {
    	// GET VIEWS:
    	int nResValidateUsr;
    	int nResValidateEml;
    	errorMessage = "";
    	
    	EditText txtUserName = (EditText) findViewById(R.id.txtUserName_rstPwd);
    	EditText txtMail = (EditText) findViewById(R.id.txtUserMail_rstPwd);
    	
    	// GET TEXTVIEW TEXT
    	username = "";
    	email = "";
    	username = txtUserName.getText().toString();
    	email = txtMail.getText().toString();

    	// FIELD VALIDATION:
    	boolean localFlag = false;
    	// Both fields use the same check: 0 means valid, 1 means empty, 2 means it contains a
    	// space.
    	nResValidateUsr = ValidatePwdRstField(username);
    	nResValidateEml = ValidatePwdRstField(email);

    	// Each field adds its own line, so both problems can be reported together. For example, an
    	// empty user name with the email "a b" gives two lines.
    	switch (nResValidateUsr) 
        {
           	case 0: break;
           	case 1: localFlag = true;
           			errorMessage += "- " + getResources().getString(R.string.userNameIsObligatory) + "\n";
           			break;
           	case 2: localFlag = true;
           			errorMessage += "- " + getResources().getString(R.string.userNamewUnvalidChars) + "\n";
           			break;
       		case 3: localFlag = true;
       				break;
    	}
    	switch (nResValidateEml) 
        {
          	case 0: break;
          	case 1: localFlag = true;
	           		errorMessage += "- " + getResources().getString(R.string.userMailIsObligatory) + "\n";
	           		break;
	        case 2: localFlag = true;
	           		errorMessage += "- " + getResources().getString(R.string.userEmailwUnvalidChars) + "\n";
	           		break;
	        case 3: localFlag = true;
       				break;
    	}
    	
    	if (localFlag) {
    		// The general heading goes above the per-field lines. Pressing accept clears both
    		// inputs through resetFields.
    		errorMessage = getResources().getString(R.string.unvalidFieldMsg) + "\n" + errorMessage;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.ErrorWindowTitle);
			alert.setMessage(errorMessage);
			alert.setCancelable(false);
			alert.setPositiveButton(getResources().getString(R.string.btnAcept),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						resetFields();
						}
				});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
    	else {
    		// This only checks that an active network exists. Whether the server can be reached is
    		// found out later by the request.
    		if(isOnline()){
    			ResetPassTask rstPassTask = new ResetPassTask();
    	    	try {
    	    			// A new task is created on each press. onPreExecute runs on the UI thread,
    	    			// doInBackground on a worker thread, then onPostExecute back on the UI
    	    			// thread.
    	    			rstPassTask.execute(new Void[0]);
    	        }
    	    	catch (Exception ignored) {
    	        }
    		}
    		else {
    			errorMessage = getResources().getString(R.string.NO_INTERNET_CONNECTION_FOUND);
    			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    			alert.setTitle(R.string.ErrorWindowTitle);
    			alert.setMessage(errorMessage);
    			alert.setCancelable(false);
    			alert.setPositiveButton(getResources().getString(R.string.btnAcept),
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int id) {
    						}
    					});
    			AlertDialog alertDialog = alert.create();
    			alertDialog.show();
    		}
    	}
    }
    
	// Asynchronous Task to Execute on Background
    private class ResetPassTask extends AsyncTask<Void, Integer, Boolean> {
    	    /**
    	     * Created in onPreExecute and dismissed in onPostExecute, so it stays up for the whole
    	     * request, including its fixed pause.
    	     */
    	    public ProgressDialog progressDialog;
    	
    	    @Override
    	    protected void onPreExecute() {
    	    	super.onPreExecute();
    	        progressDialog = ProgressDialog.show(ResetPassword.this, 
    	        		getResources().getString(R.string.resetingPwd), getResources().getString(R.string.wait_please));
    	    }

    	    @Override
    	    protected Boolean doInBackground(Void... unused) {
    	    	// Any exception from resetPasswordProc leaves this false, so it is handled the
    	    	// same as a rejected request.
    	    	Boolean errorVal = false;
    	        try { 
    	        	errorVal = resetPasswordProc();   			
    	        }
    	        catch (Exception ignored) {
    	        }
    	        return errorVal;
    	    }

    	    @Override
    	    protected void onPostExecute(Boolean errorVal) {
    		    	super.onPostExecute(errorVal);
    		    	progressDialog.dismiss();
    		    	// Despite its name, true means the server accepted the reset request.
    		    	if(errorVal){		// New password has been requested
    		    		Intent intent=new Intent();
    		    		// The caller gets the typed user name under the key "userid".
    		    		intent.putExtra("userid",username);					//Send the result back
    		    		setResult(RESULT_OK,intent);
    		    		finish();  //Just finishes this activity and continue with the next lower one
    		    	}    		    	
    		    	else {				// The password reset request failed
    				AlertDialog.Builder alert = new AlertDialog.Builder(self);
    				alert.setTitle(R.string.ErrorWindowTitle);
    				alert.setMessage(getResources().getString(R.string.PassResetReqErr));
    				alert.setCancelable(false);
    				alert.setPositiveButton(getResources().getString(R.string.btnAcept),
    					new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int id) {
	    						dialog.cancel();
	    					}
    					});
    				AlertDialog alertDialog = alert.create();
    				alertDialog.show();
    		    	}
    	    }
    }
        
	 /**
	  * Builds a GET URL from preferences and the typed values and fetches a JSON array. It returns
	  * true only when the first element's text contains both "status" and "true". For example,
	  * {"status":true} gives true, while {"status":false} or a missing element gives false. It
	  * always waits five seconds before returning, whatever the outcome.
	  */
	 private boolean resetPasswordProc() {

    	String locURLstr;
    	boolean result;
    	// Get preferences
    	String apacheServiceHost = preferences.getString("prefServiceServerHost", getResources().getString(R.string.default_service_host));
    	String apacheServicePort = preferences.getString("prefServiceServerPort", Integer.toString(getResources().getInteger(R.integer.apache_service_port)));
    	String passResetServiceURL = preferences.getString("prefPasswordResetServiceURL", getResources().getString(R.string.default_user_maintenance_servlet));
    	
    	locURLstr =	"http://" + apacheServiceHost + ":" + apacheServicePort + passResetServiceURL;  //Concatenate all the pieces of local URL
    	// Build the parameters string
    	locURLstr += "?oper=reset";
    	// Encoding keeps characters such as '@', '+' or '&' from breaking the query. For example,
    	// "a+b@c" becomes "a%2Bb%40c".
    	locURLstr += "&usercode=" + encodeParam(username);
    	locURLstr += "&email=" + encodeParam(email);
    	locURLstr += "&language=0";
    	Log.i("Reset Password","resetPassword(userid, password -> Login URL: " + locURLstr);
		 
		try {
			JSONArray jsonResponse = RestClient.getURL_AsArray(locURLstr);
			if (jsonResponse == null) {
				result = false;
			} else {
				// optString returns an empty string when index 0 is missing, which then fails the
				// "status" check.
				String dataReceived = jsonResponse.optString(0);
				if (!dataReceived.contains("status")) {
					result = false;
				} else {
					if (dataReceived.contains("true")) {
						result = true;
					} else {
						result = false;
					}
				}
			}
		}
			catch (UnknownHostException ignored) {
				result = false;
				errorMessage = getResources().getString(R.string.serverConnectionError);
			}	// Error connecting with the SERVER HOST
			catch (Exception e) {
				result = false;
				errorMessage = getResources().getString(R.string.unvalidFieldMsg);
				Log.e("ResetPassword()", "Error: " + e.getMessage());
			}	// Error getting the requested password
    	
    	try{
    		Thread.currentThread();
    		// A fixed pause on the worker thread. It keeps the progress dialog visible for at
    		// least this long.
    		Thread.sleep(5000);
    		} catch(InterruptedException e) {
    			Log.e("ResetPassword","ResetPassword() - Error: " + e.getMessage()  );
    		}
    	return result;
    }

	// URL-encode a query parameter value
	private static String encodeParam(String value) {
		try {
			// UTF-8 is always supported by Java, so the fallback that returns the raw value is not
			// reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
    	
	// Show an Alert Window to warn the user that he is about to Cancel the ResetPassword process.
	private void cancelDialog(){
		// Asks for confirmation before leaving. Choosing Yes finishes without calling setResult,
		// so the caller receives RESULT_CANCELED; choosing No just closes the dialog.
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.CancelWindowTitle);
		alert.setMessage(R.string.cancelPasswordReset);
		alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finishWindow();
					}
				});
		alert.setNegativeButton(getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

    /**
     * Only the space character counts as invalid, so tabs or other symbols pass. For example, "ab
     * c" returns 2, "" returns 1 and "abc" returns 0.
     */
    public int ValidatePwdRstField (String strInput) {
            int nRetVal=0;
            if (strInput.length()>0) {
            	for (char cAux : strInput.toCharArray())	{
                if (cAux==' ') {
                    nRetVal=2;
                    //Contains invalid characters
                    break;
                	}
            	}
            }
            else  nRetVal=1;	// Field is empty
            return nRetVal;
        }
	
    public void resetFields()	{
    	// Called after a failed validation so the user re-enters both values.
    	EditText txtUser = (EditText) findViewById(R.id.txtUserName_rstPwd);
    	txtUser.setText("");
    	EditText txtMail = (EditText) findViewById(R.id.txtUserMail_rstPwd);
    	txtMail.setText("");
    }
    
    public void finishWindow( ) {								// There's not returning values, just finishes this activity
		this.finish();
	}
    
	//Necessary to know when the phone has internet connection
	public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
