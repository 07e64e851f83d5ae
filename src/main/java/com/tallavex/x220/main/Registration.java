/*
 * Shows a registration form and, when the input passes local checks, registers the user through
 * one synchronous RestClient.getURL call. The Register button runs recordUser(), which validates
 * the fields, checks connectivity and calls the four-argument overload. On success it returns the
 * user code and password to the calling activity and finishes. Failures appear in a dialog whose
 * text comes from the errorMessage field, which the overload may overwrite with the server's
 * message or an exception's message. Cancel asks for confirmation before closing without setting a
 * result.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Registration extends Activity
{
	private SharedPreferences preferences;
	private String errorMessage;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Allowing everything lets the click handler run the blocking network request on the UI
		// thread without StrictMode rejecting it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		setContentView(R.layout.registration);
		
		errorMessage="";
		Button btnRegister = (Button)findViewById(R.id.btnRegister);
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		
		btnRegister.setOnClickListener(new Button.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	recordUser();
	        }
	    });
		btnCancel.setOnClickListener(new Button.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	cancelDialog();
	        }
	    });
	}
	
	private void recordUser()
	{
		boolean errorFlag=false;
		String password="";
		// Reset on each attempt so text from an earlier failure does not carry over.
		errorMessage="";
		
		EditText txtUserName = (EditText)findViewById(R.id.txtUserName);
		String username = txtUserName.getText().toString();
		EditText txtUserCode = (EditText)findViewById(R.id.txtUserCode);
		String usercode = txtUserCode.getText().toString();
		EditText txtMail = (EditText)findViewById(R.id.txtUserMail);
		String email = txtMail.getText().toString();
		EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
		password = txtPassword.getText().toString();
		EditText txtRepeatPassword = (EditText)findViewById(R.id.txtRepeatPassword);
		String passwordConfirmation = txtRepeatPassword.getText().toString();
		
		// Only name, email and password are mandatory; the user code may be empty. Trimming makes
		// whitespace-only input count as empty. All three fields are tested so that every missing
		// one is listed.
		if (username.trim().length() == 0)
		{
			errorFlag = true;
			errorMessage+= "- "+getResources().getString(R.string.userNameIsObligatory)+"\n";
		}
		if (email.trim().length() == 0)
		{
			errorFlag = true;
			errorMessage+= "- "+getResources().getString(R.string.userMailIsObligatory)+"\n";
		}
		if (password.trim().length() == 0)
		{
			errorFlag = true;
			errorMessage+= "- "+getResources().getString(R.string.userPasswordIsObligatory)+"\n";
		}
		/*
		 * In case some field is empty
		 * do not run the remaining checks
		 */
		if (errorFlag)
		{
			// The result is a header line followed by one "- " entry per missing field.
			errorMessage = getResources().getString(R.string.dataObligatory) + "\n" + errorMessage;
		}
		else
		{
			// Compared exactly, without trimming, so "abc" and "abc " differ. Only one of
			// mismatch, offline or server failure is reported.
			if (passwordConfirmation.compareTo(password) != 0)
			{
				errorFlag = true;
				errorMessage=getResources().getString(R.string.userPasswordRepeatedIsntEqualToPassword);
			}
			else if (!isOnline())
			{
				errorFlag = true;
				errorMessage=getResources().getString(R.string.NO_INTERNET_CONNECTION_FOUND);
			}
			else
			{
				// The overload returns true on success and may set errorMessage on failure.
				errorFlag= !recordUser(username,usercode,email,password);
			}
		}
		// Show error dialog
		if (errorFlag)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.ErrorWindowTitle);
			alert.setMessage(errorMessage);
			alert.setCancelable(false);
			alert.setPositiveButton(getResources().getString(R.string.btnAcept), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
		else
		{
			// The userid extra carries the user code field, not the name.
			Intent data = new Intent();
			/*
			 * Devolver usuario y password que registro
			 */
			data.putExtra("userid", usercode);
			data.putExtra("password",password);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
	
	
	/**
	 * Builds the URL from preferences, falling back to resource defaults, with the form values
	 * URL-encoded. Success needs a JSON answer whose status string is exactly "true". Any other
	 * status puts errorcode and message into errorMessage as "Error (code):message". Any
	 * exception, such as a missing key or a failed request, returns false and keeps the
	 * exception's message.
	 */
	private boolean recordUser(String name,String userid,String email,String password)
	{
		String serverURL;
		
		boolean bRetVal=false;

		/*
		 * Recupera de preferences host, port y URL del servicio
		 */
		String apacheServiceHost = preferences.getString("prefServiceServerHost", getResources().getString(R.string.default_service_host));
		// The port preference is a string, so the integer resource default is converted before
		// concatenation.
		String apacheServicePort = preferences.getString("prefServiceServerPort", Integer.toString(getResources().getInteger(R.integer.apache_service_port)));
		String registerServiceURL = preferences.getString("prefRegisterMasterUserServiceURL",getResources().getString(R.string.default_register_master_user_servlet));
		serverURL = "http://"+apacheServiceHost+":"+apacheServicePort+registerServiceURL;
		/*
		 * Add parameters to URL
		 */
		serverURL += "?username="+encodeParam(name)+"&usercode="+encodeParam(userid)+"&email="+encodeParam(email)+"&password="+encodeParam(password)+"&donde=movil";		
		
		// Product and version resource values are appended without encoding.
		serverURL += "&producto="+getResources().getString(R.string.ProductNumber);
		serverURL +="&version="+getResources().getString(R.string.MyVersion);
		
		// Log only the endpoint so the password does not end up in the log
		Log.d("Registration", "Service request: "+serverURL.substring(0, serverURL.indexOf('?')));
		
		JSONObject serviceAnswer;
		try {
			// Blocks the calling thread, here the UI thread, until the client returns.
			serviceAnswer = RestClient.getURL(serverURL);
			if (serviceAnswer==null)
				bRetVal = false;
			else
			{
			    String status;
			    status = serviceAnswer.getString("status");
			    if (status.compareTo("true")==0)
			    	bRetVal=true;
			    else
			    	bRetVal=false;
			    if (bRetVal==false)
			    {
			    	int errorCode;
			    	errorCode = serviceAnswer.getInt("errorcode");
			    	errorMessage = "Error ("+Integer.toString(errorCode)+"):"+serviceAnswer.getString("message");
			    	Log.e("Registration.recordUser(userid,email,password): Error:", errorMessage);
			    }
			}            
			
		} catch (Exception e) {
			bRetVal = false;
			errorMessage=e.getMessage();
			Log.e("loginUser("+userid+",****)","Error: "+e.getMessage());
		}
		
		return bRetVal;
	}

	/*
	 * URL-encode a query parameter value
	 */
	private static String encodeParam(String value)
	{
		// For example, "a b&c" becomes "a+b%26c", so spaces and separators cannot break the query.
		// UTF-8 is a standard charset on Java, so the fallback returning the raw value is not
		// reached in practice.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	/**
	 * Yes closes the activity without setResult, so the caller receives RESULT_CANCELED. No only
	 * dismisses the dialog and leaves the form as filled.
	 */
	private void cancelDialog()
	{
		// Show confirm dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(
				this);

		alert.setTitle(R.string.CancelWindowTitle);

		alert.setMessage(R.string.cancelUserRegistration);

		alert.setPositiveButton(getResources().getString(R.string.btnYes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						finishWindow();
					}
				});

		alert.setNegativeButton(getResources().getString(R.string.btnNo),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Canceled.
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	public void finishWindow()
	{
		finish();
	}
	
	/**
	 * False when there is no active network; true while it is connected or still connecting.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) 
	    		getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}

}
