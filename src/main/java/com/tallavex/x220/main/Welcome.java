/*
 * Welcome screen that lets the user register for a demo or skip straight to Login. Registration
 * runs in LoginTask. onPreExecute shows a progress dialog, doInBackground validates the three
 * fields and calls demoRegister, and onPostExecute shows the error or stores the email. When the
 * server accepted the request, onPostExecute also shows a notice that leads to Login. errorMessage
 * and bLoginFlag are written during the background work and read afterwards on the UI thread.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class Welcome extends Activity {

	public static int DEMO_REGISTRATION_REQUEST = 9999;

	/**
	 * Activity reference used by the inner task to find views and resources.
	 */
	private Welcome self;
	protected ProgressDialog pd;
	private LoginTask loginTask;
	private String errorMessage;
	private SharedPreferences preferences;
	/**
	 * Set true only when the server answered status "true"; onPostExecute uses it to show the
	 * success notice.
	 */
	private boolean bLoginFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		// permitAll disables every StrictMode thread check for the main thread, so disk or network
		// work there is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

		StrictMode.setThreadPolicy(policy);

		self = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		Button btnSkip = (Button) findViewById(R.id.btnSkip);

		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Welcome.this.demoRegister();

			}
		});

		btnSkip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Welcome.this.demoSkip();

			}
		});

	}

	private void demoRegister() {
		// An AsyncTask runs only once, so each click needs a new instance; execute failures are
		// only logged.
		loginTask = new LoginTask();

		try {
			loginTask.execute();
		} catch (Exception e) {
			Log.e("Login", "Problemas al iniciar sesión: " + e.getMessage());
		}
	}

	private void demoSkip() {
		// finish removes this screen so back from Login does not return here.
		Intent loginActivity = new Intent(self, Login.class);
		startActivity(loginActivity);
		finish();
	}

	/**
	 * Sends the three values as encoded query parameters to the configured host and path, for up
	 * to 10 attempts with a 5 second wait after each failure. It returns true once the server's
	 * status field equals "true".
	 */
	private boolean demoRegister(String name, String surname, String email) throws UnsupportedEncodingException {

		boolean flag = false;

		// Si al terminar los intentos no hubo respuesta positiva, el registro falla.

		String apacheServiceHost = this.getResources().getString(R.string.default_service_host);
		String loginServiceURL = this.getResources().getString(R.string.demoRegServiceURL);
		String url = "http://" + apacheServiceHost + loginServiceURL;

		String urlParams = "";

		// Each value is URL-encoded as UTF-8, so a space becomes "+" and reserved characters
		// become %XX escapes.
		urlParams += "?nombre=" + URLEncoder.encode(name, "UTF-8");
		urlParams += "&apellido=" + URLEncoder.encode(surname, "UTF-8");
		urlParams += "&email=" + URLEncoder.encode(email, "UTF-8");

		url = url + urlParams;

		for (int i = 0; (i < 10) && (!flag); i++) {

			try {

				// Obtenemos el objeto que devuelve el servidor web a través de
				// los parámetros proporcionados
				JSONObject response = RestClient.getURL(url);

				if (response == null) {
					flag = false;
				} else {

					// A missing status or errorcode field makes getString throw, which the generic
					// catch turns into errorMessage.
					String status = response.getString("status");

					if (status.compareTo("true") == 0) {
						flag = true;
					} else {
						flag = false;
					}

					if (flag) {
						bLoginFlag = true;
					} else {
						String errorcode = response.getString("errorcode");

						if ((errorcode == null) || (errorcode.trim().length() == 0)) {
							errorMessage = this.getResources().getString(R.string.failedLogin);

						} else {
							errorcode = errorcode.trim();

							// The code "1002" gets the userNameOrEmailExist message and returns at
							// once, skipping the remaining attempts and the wait.
							if (errorcode.compareTo("1002") == 0) {
								errorMessage = this.getResources().getString(R.string.userNameOrEmailExist);
								return flag;
							} else {
								errorMessage = "Error (" + errorcode + "):" + response.getString("message");
							}
						}

					}

				}
			} catch (UnknownHostException uhe) {
				// An unresolvable host gets a fixed connection message instead of the exception
				// text.
				errorMessage = this.getResources().getString(R.string.serverConnectionError);
				flag = false;
				Log.e("demoRegister(" + email + ")", "Error: " + uhe.getMessage());
			} catch (Exception e) {
				flag = false;
				errorMessage = e.getMessage();
				Log.e("demoRegister(" + email + ")", "Error: " + e.getMessage());
			}

			// The wait also runs after the tenth failed attempt, so a full failure takes at least
			// 50 seconds plus request time.
			if (!flag) {
				try {
					Thread.currentThread();
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					Log.e("dRegister", "demoRegister(" + email + ") - Error: " + e.getMessage());
				}
			}
		}

		return flag;
	}

	@Override
	public void onBackPressed() {
		// Back ends the whole process rather than just this activity.
		System.exit(0);
	}

	private class LoginTask extends AsyncTask<Void, Integer, Boolean> {

		public ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(Welcome.this, Welcome.this.getResources().getString(R.string.loging), Welcome.this.getResources().getString(R.string.wait_please));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean errorFlag = false;
			// Reset on every run so messages from an earlier attempt do not accumulate.
			errorMessage = "";

			EditText txtName = (EditText) self.findViewById(R.id.txtUserName);
			String strName = txtName.getText().toString();
			EditText txtSurname = (EditText) self.findViewById(R.id.txtSurName);
			String strSurname = txtSurname.getText().toString();
			EditText txtEmail = (EditText) self.findViewById(R.id.txtEmail);
			String strEmail = txtEmail.getText().toString();

			// Each blank field adds its own line; with name and email blank, the message is the
			// dataObligatory header followed by two lines.
			if (strName.trim().length() == 0) {
				errorFlag = true;
				errorMessage += "- " + self.getResources().getString(R.string.name_mandatory) + "\n";
			}
			if (strSurname.trim().length() == 0) {
				errorFlag = true;
				errorMessage += "- " + self.getResources().getString(R.string.surname_mandatory) + "\n";
			}
			if (strEmail.trim().length() == 0) {
				errorFlag = true;
				errorMessage += "- " + self.getResources().getString(R.string.email_mandatory) + "\n";
			}

			if (errorFlag) {
				errorMessage = self.getResources().getString(R.string.dataObligatory) + "\n" + errorMessage;
			} else {

				// No network request is attempted when Utils.isOnline reports no connection.
				if (!Utils.isOnline(self)) {
					errorFlag = true;
					errorMessage = self.getResources().getString(R.string.NO_INTERNET_CONNECTION_FOUND);
				} else {
					try {
						errorFlag = !self.demoRegister(strName, strSurname, strEmail);
					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();
					}
				}

			}
			// The Boolean result means "an error occurred", not success.
			return errorFlag;
		}

		@Override
		protected void onPostExecute(Boolean errorFlag) {
			super.onPostExecute(errorFlag);

			// The progress dialog is closed before any result dialog appears.
			progressDialog.dismiss();
			if (errorFlag) {
				AlertDialog.Builder alert = new AlertDialog.Builder(self);
				alert.setTitle(R.string.ErrorWindowTitle);
				alert.setMessage(errorMessage);
				alert.setCancelable(false);

				alert.setPositiveButton(Welcome.this.getResources().getString(R.string.btnAcept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.create().show();
			} else {

				// After a run without error, the entered email is saved to the default
				// preferences.
				EditText txtEmail = (EditText) self.findViewById(R.id.txtEmail);
				String strEmail = txtEmail.getText().toString();

				Editor editPreferences = preferences.edit();
				editPreferences.putString("email", strEmail);
				editPreferences.commit();

			}

			// Checked separately from errorFlag; its button opens Login and finishes this screen.
			if (bLoginFlag) {
				AlertDialog.Builder alert = new AlertDialog.Builder(self);
				alert.setTitle(R.string.demoRegAlert);
				alert.setMessage(R.string.demoRegMessage);
				alert.setCancelable(false);

				alert.setPositiveButton(Welcome.this.getResources().getString(R.string.btnAcept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent loginActivity = new Intent(self, Login.class);
						startActivity(loginActivity);
						dialog.cancel();
						finish();
					}
				});
				alert.create().show();
			}

		}

	}

}
