/*
 * Runs the sign-in screen: onCreate restores remembered credentials and wires the buttons, and a
 * login click starts LoginTask, which validates the fields, checks connectivity and calls
 * loginUser on a background thread. loginUser queries the login service with retries and, on
 * success, stores the returned identity values (mid, userID, token and the rest) in fields that
 * onPostExecute then reads. The task and the UI thread share state through errorMessage,
 * bLoginFlag and those fields, so loginUser must finish before onPostExecute builds the alert or
 * the MapActivity bundle. Results from the reset-password and settings screens come back through
 * onActivityResult.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.net.UnknownHostException;

import org.json.JSONObject;

public class Login extends Activity {
	
	/**
	 * Gates both menu inflation and menu item handling; being private and static, its value is set
	 * only here.
	 */
	private static boolean withAdvancedOptions=false;
	
	/**
	 * Request codes are compared in onActivityResult, so the three values must stay distinct from
	 * each other.
	 */
	public static int REGISTRATION_REQUEST=9999;
	public static int RESETPASSWORD_REQUEST=7777; 
	protected static int PREFERENCE_REQUEST_CODE=1; 
	
    /**
     * Reference to the activity itself, used by the anonymous listeners and by LoginTask to reach
     * views and resources.
     */
    private Login self;
    private LoginTask loginTask;
    protected ProgressDialog pd;
    private  SharedPreferences preferences;
    private String errorMessage;
    
    /**
     * Persisted under the key "rememberSlave": loaded from preferences in onCreate and overwritten
     * from the checkbox after every successful login.
     */
    public static boolean rememberSlave = false;
    /**
     * Set to true only by loginUser when the server answers status "true", and never reset in this
     * class; onPostExecute acts on a login only when it is set.
     */
    private boolean bLoginFlag = false;
	private boolean bExpiredFlag = false;
	private int remdays=-1;
	
	/**
	 * Identity values filled from the login response by loginUser and passed to MapActivity as
	 * bundle extras; every one but mid is replaced by "" when it reads as null.
	 */
	private String mid;
	private String userCode;
	private String masterUserID;
	private String userID;
	private String userName;
	private boolean isMasterUser;
	private String cediID;
	private String routeID;
	private String token;
	
	CheckBox chkRembSlave;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        // Lifts all StrictMode thread checks for the current thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        this.self=this;
                
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
          
        // When "rememberme" is set, the saved username and password are copied into the fields; a
        // missing key reads as "", which leaves the field blank.
        boolean rememberMeFlag = preferences.getBoolean("rememberme", false);
        
        CheckBox chkRememberMe=(CheckBox) findViewById(R.id.rememberMe);
        chkRememberMe.setChecked(rememberMeFlag);
        if(rememberMeFlag) { 
        	// Obtenemos el nombre de usuario ALMACENADO 
        	EditText txtUserName=(EditText) self.findViewById(R.id.txtUserName);
        	String username =preferences.getString("username", "");
    		txtUserName.setText(username);
    		EditText txtPassword=(EditText) self.findViewById(R.id.txtPassword);
    		String password =preferences.getString("password", "");
    		txtPassword.setText(password);
        } 
        
        chkRembSlave = (CheckBox) findViewById(R.id.rembSlave);  
        rememberSlave = preferences.getBoolean("rememberSlave", false);
        chkRembSlave.setChecked(rememberSlave);
        
        Button btnLogin=(Button) findViewById(R.id.btnLogin);
        Button btnBuy=(Button) findViewById(R.id.btnBuy);
        
        btnBuy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		self.callGStore();                
            }
        });

        
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		self.loginUser();                
            }
        });  
        
        Button btnPassReset=(Button) findViewById(R.id.btnPassReset);
        
        btnPassReset.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				ResetPassword();
			}
		});
       
   }
    
	// Tarea asíncrona para realizar el login
    private void loginUser() {
    	// An AsyncTask instance can be executed only once, so each click builds a new task.
    	loginTask=new LoginTask();
		try {
			loginTask.execute();	
		} catch (Exception e) {
			Log.e("Login","Problemas al iniciar sesión: "+e.getMessage());
		}
    }
    
    private class LoginTask extends AsyncTask<Void, Integer, Boolean>{

    	public ProgressDialog progressDialog;
    	
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown on the UI thread before the background work starts, and
			// onPostExecute dismisses it.
			progressDialog=ProgressDialog.show(self, (String) getResources().getString(R.string.loging), (String) getResources().getString(R.string.wait_please));
		}		
	
		@Override
		protected Boolean doInBackground(Void... params) {
			// The value returned here is an error flag, so true means the login failed; this is
			// the inverse of loginUser's result.
			boolean errorFlag=false;
			errorMessage="";
        	
        	EditText txtUserName=(EditText) self.findViewById(R.id.txtUserName);
        	String username = txtUserName.getText().toString();
        	EditText txtPassword=(EditText) self.findViewById(R.id.txtPassword);
        	String password = txtPassword.getText().toString();        	                   
        	
        	// Blank checks use trim, so "   " counts as empty. With both fields blank,
        	// errorMessage becomes the dataObligatory header followed by two "- " lines, and no
        	// network call is made.
        	if (username.trim().length()==0){
        		errorFlag=true;
        		errorMessage+="- "+self.getResources().getString(R.string.userNameIsObligatory)+"\n";
        	}
        	if (password.trim().length()==0){
        		errorFlag=true;
        		errorMessage+="- "+self.getResources().getString(R.string.userPasswordIsObligatory)+"\n";
        	}        	        	
        	if (errorFlag){
        		errorMessage=self.getResources().getString(R.string.dataObligatory)+"\n"+errorMessage;
        	}else{
        		// Connectivity is checked first, so an offline device gets
        		// NO_INTERNET_CONNECTION_FOUND at once instead of waiting through loginUser's
        		// retries.
        		if (!Utils.isOnline(self))
				{
					errorFlag = true;
					errorMessage = self.getResources().getString(R.string.NO_INTERNET_CONNECTION_FOUND);
				} else
        		if (loginUser(username,password)){
        			errorFlag=false;
        		}else{
        			errorFlag=true;
        		}    		
        	}      	            	                 		
			return errorFlag;
		}
		

		@Override
		protected void onPostExecute(Boolean errorFlag) {
			super.onPostExecute(errorFlag);
			// The progress dialog is dismissed first, on both paths, so it never covers the alert
			// or the next screen.
			progressDialog.dismiss();
			if(errorFlag){
	        	AlertDialog.Builder alert = new AlertDialog.Builder(self);
	        	alert.setTitle(R.string.ErrorWindowTitle);
	        	alert.setMessage(errorMessage);
	        	alert.setCancelable(false); 
	        	alert.setPositiveButton(getResources().getString(R.string.btnAcept),new DialogInterface.OnClickListener() { 
	        		public void onClick(DialogInterface dialog, int id) {	        		
	        			dialog.cancel(); 
	        		} 
	        	});
	        	AlertDialog errorDialog=alert.create();
	        	errorDialog.show();				
			}else{
				SharedPreferences.Editor editPreferences=preferences.edit(); 
	        	EditText txtUserName=(EditText) self.findViewById(R.id.txtUserName);
	        	String username = txtUserName.getText().toString();
	        	EditText txtPassword=(EditText) self.findViewById(R.id.txtPassword);
	        	String password = txtPassword.getText().toString();        	    
				
	        	CheckBox chkRememberMe=(CheckBox) findViewById(R.id.rememberMe);
	        	// With "remember me" checked, the username, the password and the flag are saved.
	        	// Otherwise the flag is cleared and the password removed, but the stored username
	        	// is kept.
	        	if(chkRememberMe.isChecked()){
					editPreferences.putString("password", password);
					editPreferences.putString("username", username);
					editPreferences.putBoolean("rememberme", true);
					editPreferences.commit();			
	        	}else{  
	        		preferences.edit().putBoolean("rememberme", false).remove("password").commit();
	        	}
	        	
	        	// The rememberSlave choice is saved on every successful login, whether or not
	        	// "remember me" is checked.
	        	chkRembSlave = (CheckBox) findViewById(R.id.rembSlave);  
	        	rememberSlave = chkRembSlave.isChecked();
	        	preferences.edit().putBoolean("rememberSlave", rememberSlave).commit();
	        	
	           	if(bLoginFlag)
				{
	        		bExpiredFlag=true;
	        		// Non-master users go on to the map screen; a master user gets the
	        		// NonValidCredentials alert and stays on this screen.
	        		if(!isMasterUser)
	        		{
						if(bExpiredFlag){ //Si es un token válido					
							SharedPreferences.Editor ed = preferences.edit();
							// The "bReprog" preference is written as true before the map activity
							// is launched.
							ed.putBoolean("bReprog", true);
							ed.commit();
	
							// Si es el token valido procede a realizar la invocacion a la nueva activity de mapas
							Bundle bundle = new Bundle();
	
							bundle.putString("mid", mid);						
							// The "masterusercode" extra carries userName, the same value as the
							// "userName" extra.
							bundle.putString("masterusercode", self.userName);			
							bundle.putString("usercode", self.userCode);		
							bundle.putBoolean("isMasterUser", self.isMasterUser);
							bundle.putString("userID", self.userID);					
							bundle.putString("userName", self.userName);
							bundle.putString("masterUserID", self.masterUserID);
							bundle.putString("cediID", self.cediID);
							bundle.putString("routeID", self.routeID);
							bundle.putString("token", self.token);
														
							// Login is not finished, so it remains on the back stack beneath
							// MapActivity.
							Intent mapActivity = new Intent(self, MapActivity.class);
							mapActivity.putExtras(bundle);
	
							startActivity(mapActivity);
						}
						else { // Si es token valido no se tiene una licencia valida para esta funcionalidad							
							AlertDialog.Builder alert = new AlertDialog.Builder(self);
							alert.setTitle(R.string.mLoginAlert);
							alert.setMessage(R.string.demoexpLinkBuyMessage);
							alert.setCancelable(false); 
							alert.setPositiveButton(getResources().getString(R.string.txtBuy),new DialogInterface.OnClickListener() { 
								public void onClick(DialogInterface dialog, int id) {	        		
									callGStore();   
								} 
							});
							AlertDialog errorDialog=alert.create();
							errorDialog.show();
	
						}
					}
					else {
						AlertDialog.Builder alert = new AlertDialog.Builder(self);
						alert.setTitle(R.string.mLoginAlert);
						alert.setMessage(R.string.NonValidCredentials);
						alert.setCancelable(false); 
						alert.setPositiveButton(getResources().getString(R.string.btnAcept),new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int id) {	        		
							} 
						});
						AlertDialog errorDialog=alert.create();
						errorDialog.show();
					}			
				}
			}		
		}
    }    
	
	/**
	 * Opens the store catalog page in whichever app handles ACTION_VIEW for that URI.
	 */
	private void callGStore() {
		Uri uri = Uri.parse("http://shop.example/oscommerce/catalog/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
    private boolean ExpirationValidUser(String userid,String password){
		boolean loginFlag=false;
		String apacheServiceHost=preferences.getString("prefServiceServerHost", getResources().getString(R.string.default_service_host));
		String apacheServicePort=preferences.getString("prefServiceServerPort", Integer.toString(getResources().getInteger(R.integer.apache_service_port)));			
		
		String mobileLoginServiceURL= getResources().getString(R.string.mobile_login_servlet);
				
		String urlMobileLogin="http://"+apacheServiceHost+":"+apacheServicePort+mobileLoginServiceURL;
		urlMobileLogin+="?usercode="+userid+"&password="+password+"&donde=movil&producto="+getResources().getString(R.string.ProductNumber)+"&version="+getResources().getString(R.string.MyVersion);
		Log.i("Enter","mloginUser(userid,password -> Login URL: "+urlMobileLogin.replace("&password="+password, "&password=****"));
		int triesNumber=0;
		                                      	              	  
		while(triesNumber<10 && !loginFlag){
			try {
				JSONObject json = RestClient.getURL(urlMobileLogin);
				if(json==null){
					loginFlag=false;
				}else{
					String response = json.getString("status");	
					if(response.compareTo("true")==0){
						loginFlag=true;
					}else{
						loginFlag=false;
					}
					if (loginFlag){	
						bExpiredFlag=true;
						self.remdays=Integer.valueOf(json.getString("diasrestantes"));
					}else{
						String code = json.getString("errorcode");
						if (code!=null && code.trim().length()>0){
							code=code.trim();
							if (code.compareTo("1102")==0){
								errorMessage=getResources().getString(R.string.userNameOrPasswordIncorrect);
								return loginFlag;
							}else{
								errorMessage="Error ("+code+"):"+json.getString("message");
								Log.e("mLogin","mloginUser(userid,password) -> Error: "+errorMessage);
							}	
						}else{
							errorMessage=getResources().getString(R.string.failedLogin);
							Log.e("mLogin","mloginUser(userid,password) -> Warning: "+errorMessage);	
						}	
					}						
					
				}	
			}catch (UnknownHostException ex) {
				errorMessage=getResources().getString(R.string.serverConnectionError);
				loginFlag=false;
				errorMessage=ex.getMessage();
				Log.e("mloginUser("+userid+",****)",ex.getMessage());
			}catch (Exception ex) {
				loginFlag=false;
				errorMessage=ex.getMessage();
				Log.e("mloginUser("+userid+",****)",ex.getMessage());
			}	
			if(!loginFlag){
				try {					
					Thread.currentThread();
					Thread.sleep(5000);//the login process will wait five seconds before trying to login again
					}catch (InterruptedException iex){
						Log.e("mLogin","mloginUser("+userid+",****) - Error: "+iex.getMessage());
					}								
			}
			triesNumber++;		
			}
	return loginFlag;
	}
    
	/**
	 * Choosing yes calls System.exit(0), which ends the whole process; choosing no only closes the
	 * dialog.
	 */
	private void exitDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.ExitWindowTitle);
		alert.setMessage(R.string.exitWindowMessage);
		alert.setPositiveButton(getResources().getString(R.string.btnYes),new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) {	
				 System.exit(0);
			} 
		});
		alert.setNegativeButton(getResources().getString(R.string.btnNo),new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int id) {
				
			} 
		});
		AlertDialog alertDialog=alert.create();
		alertDialog.show();
	}
	 
	/**
	 * Builds the login URL and sends a GET request through RestClient, making up to ten attempts.
	 * Returns true on status "true" and fills the identity fields; on failure it leaves the reason
	 * in errorMessage for onPostExecute.
	 */
	private boolean loginUser(String userid,String password){
		boolean loginFlag=false;
		String apacheServiceHost=preferences.getString("prefServiceServerHost", getResources().getString(R.string.default_service_host));
		String apacheServicePort=preferences.getString("prefServiceServerPort", Integer.toString(getResources().getInteger(R.integer.apache_service_port)));			
		
		String loginServiceURL=preferences.getString("prefLoginServiceURL",getResources().getString(R.string.default_login_servlet));
		String urlLogin="http://"+apacheServiceHost+":"+apacheServicePort+loginServiceURL;
		// Uri.encode escapes the credentials, so a password such as a&b is sent as a%26b and
		// cannot break the query string.
		urlLogin+="?usercode="+Uri.encode(userid)+"&password="+Uri.encode(password)+"&donde=movil&producto="+getResources().getString(R.string.ProductNumber)+"&version="+getResources().getString(R.string.MyVersion);
		// The log replaces the encoded password with ****. It must match the same encoded form
		// that was appended to the URL.
		Log.i("Login","loginUser(userid,password -> Login URL: "+urlLogin.replace("&password="+Uri.encode(password), "&password=****"));
		int triesNumber=0;
		while(triesNumber<10 && !loginFlag){
			try {
				JSONObject json = RestClient.getURL(urlLogin);
				// A null response counts as a failed attempt, with the generic failedLogin
				// message, and the loop retries.
				if(json==null){
					loginFlag=false;
					errorMessage=getResources().getString(R.string.failedLogin);
				}else{
					String response = json.getString("status");	
					// Only the exact string "true" counts as success; "TRUE" or a boolean rendered
					// differently would fail.
					if(response.compareTo("true")==0){
						loginFlag=true;
					}else{
						loginFlag=false;
					}
					if (loginFlag){	
						bLoginFlag=true;
		
						// JSONObject.getString throws when a key is absent. A missing key here
						// therefore ends up in the generic catch as a failed attempt, while
						// bLoginFlag is already true.
						mid = json.getString("mid");
						masterUserID = json.getString("id");
						masterUserID = (masterUserID == null) ? "" : masterUserID;
						userID = json.getString("userId");
						userID = (userID == null) ? "" : userID;
						// isMasterUser is true when the "id" and "userId" values differ. For
						// example, id "5" with userId "5" gives false, so onPostExecute opens the
						// map.
						isMasterUser = !(masterUserID.compareTo(userID) == 0) ; 
						
						userCode = json.getString("userCode");
						userCode = (userCode == null) ? "" : userCode;
						userName = json.getString("userName");
						userName = (userName == null) ? "" : userName;
						cediID = json.getString("cediId");
						cediID = (cediID == null) ? "" : cediID;
						routeID = json.getString("routeId");
						routeID = (routeID == null) ? "" : routeID;
						token = json.getString("token");
						token = (token == null) ? "" : token;
						
					}else{
						String code = json.getString("errorcode");
						if (code!=null && code.trim().length()>0){
							code=code.trim();
							// Error code 1102 maps to the wrong-credentials message and returns at
							// once, with no further attempts and no pause.
							if (code.compareTo("1102")==0){
								errorMessage=getResources().getString(R.string.userNameOrPasswordIncorrect);
								return loginFlag;
							}else{
								// Any other error code keeps the server's message and is retried.
								errorMessage="Error ("+code+"):"+json.getString("message");
								Log.e("Login","loginUser(userid,password) -> Error: "+errorMessage);
							}	
						}else{
							errorMessage=getResources().getString(R.string.failedLogin);
							Log.e("Login","loginUser(userid,password) -> Warning: "+errorMessage);	
						}	
					}						
					
				}	
			}catch (UnknownHostException ex) {
				// An unresolvable host is reported as serverConnectionError and the attempt is
				// retried like any other failure.
				errorMessage=getResources().getString(R.string.serverConnectionError);
				loginFlag=false;
				Log.e("loginUser("+userid+",****)","Error: "+ex.getMessage());
			}catch (Exception ex) {
				loginFlag=false;
				errorMessage=ex.getMessage();
				Log.e("loginUser("+userid+",****)","Error: "+ex.getMessage());
			}	
			// The five-second pause follows every failed attempt, including the tenth. A login
			// that fails every time therefore takes ten requests plus 50 seconds of sleep.
			if(!loginFlag){
				try {					
					Thread.currentThread();
					Thread.sleep(5000);//the login process will wait five seconds before trying to login again
					}catch (InterruptedException iex){
						Log.e("Login","loginUser("+userid+",****) - Error: "+iex.getMessage());
					}								
			}
			triesNumber++;		
			}
		return loginFlag;
	}
	private void ResetPassword() {
		Intent intent=new Intent(this, ResetPassword.class); 
		// Launched for a result so that onActivityResult can fill in the username returned by the
		// reset screen.
		startActivityForResult(intent, RESETPASSWORD_REQUEST);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	super.onActivityResult(requestCode, resultCode, data); 
	// Result of the user registration
	if (requestCode == REGISTRATION_REQUEST){
		String message="";
			if (resultCode==RESULT_OK){
				message=getResources().getString(R.string.userRegistered);	
				EditText txtUserName=(EditText) findViewById(R.id.txtUserName);
				txtUserName.setText(data.getExtras().getString("userid"));
				EditText txtPassword=(EditText) findViewById(R.id.txtPassword);
				txtPassword.setText(data.getExtras().getString("password"));				
			}else{
				message=getResources().getString(R.string.userIsntRegistered);
				 
			}
			Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
			toast.show();
		}else{ 
			if (requestCode == RESETPASSWORD_REQUEST)
			{
				// Only a successful reset is handled: the username is filled in and a notice
				// dialog is shown. Other result codes do nothing.
				if (resultCode == RESULT_OK)
				{			
					EditText txtUserName=(EditText) findViewById(R.id.txtUserName);
					txtUserName.setText(data.getExtras().getString("userid"));

					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle("Aviso");
					alertDialog.setMessage(getResources().getString(R.string.PassResetReqReceived));
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog,int which) {
					  }
					});
					alertDialog.setIcon(R.drawable.icon); 
					alertDialog.show();

				}
			}else{
				// The settings screen's toast is shown whatever resultCode it returns.
				if (requestCode == PREFERENCE_REQUEST_CODE){
					Toast toast = Toast.makeText(this, getResources().getString(R.string.preference_stored), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
 		}
	}
	
	// Cuando oprimen el boton Back
	@Override
	public void onBackPressed() {
		// The back button opens the exit confirmation instead of finishing the activity.
		exitDialog();		 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (withAdvancedOptions) {
			MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.init_menu, menu);
		}        
        // Returning true lets the menu be shown even when nothing was inflated into it.
        return true;	
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (withAdvancedOptions) {
			switch (item.getItemId()) {
			case R.id.advanced_settings:
				launchAdvancedOptionsWindow();
				break;
			}
		}		
		// Returns false even after handling the item, so the framework continues its normal
		// processing of the selection.
		return false;
	}
	
	public void launchAdvancedOptionsWindow()
	{
		Intent settings=new Intent(getApplicationContext(), AdvancedSettingsActivity.class);
		// Started for a result so that onActivityResult shows the preference_stored toast on
		// return.
		startActivityForResult(settings,PREFERENCE_REQUEST_CODE);
	}	
}
