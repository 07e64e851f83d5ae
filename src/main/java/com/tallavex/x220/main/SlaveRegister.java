/*
 * Registers a new dependent user with a remote service and hands the resulting route back to the
 * activity that started it. onCreate takes the master user code from the launching intent.
 * Register runs the no-argument recordUser, which validates the form, checks connectivity and
 * calls the four-argument recordUser to send the request. That request stores the returned ids in
 * fields and, on failure, writes errorMessage; the caller reads these to build the UserRoute or
 * the error dialog. Success returns the route under "newroute" with RESULT_OK; cancelling finishes
 * without setting a result.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public class SlaveRegister extends Activity
{
    /**
     * Ids filled from a successful registration response and copied into the returned UserRoute.
     * They are only meaningful after recordUser(...) has returned true.
     */
    private int userId;
    private int cedi;
    private int routeid;

    private String masterusercode;
    /**
     * Shared by both recordUser methods. Validation writes it here, the request method overwrites
     * it on failure, and the no-argument method shows it.
     */
    private String errorMessage;

    private SharedPreferences preferences;

    /**
     * Sets up the form and its handlers; nothing is sent until Register is pressed.
     */
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Lets the registration request run on the UI thread from the Register click without
        // StrictMode thread checks rejecting it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.registration);

        if(masterusercode==null)
        {
            Intent myIntent = getIntent();
            // Without an intent the code is ""; an intent missing the extra yields null from
            // getStringExtra.
            masterusercode = (myIntent==null) ? "" : myIntent.getStringExtra("masterusercode");
        } // if(masterusercode==null)

        errorMessage = "";

        Button btnRegister = (Button) findViewById(R.id.btnRegister);
        Button btnCancelar = (Button) findViewById(R.id.btnCancel);

        //Acción para el evento de click del botón Registrar
        btnRegister.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                recordUser();
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cancelDialog();
            }
        });
    }

    /*
    *  Función que obtiene los elementos del formulario para obtener los datos de registro del usuario
    *  si la contraseña escrita en los campos y la confirmación de la misma son iguales guarda los datos
    *  sino muestro un error diciendo que fallo la verificación de la contraseña
    */

    private void recordUser()
    {
        String userName                 = "";
        String userCode                 = "";
        String userMail                 = "";
        String userPassword             = "";
        String userPasswordRepeated     = "";
        boolean errorFlag               = false;
        AlertDialog.Builder alert;
        AlertDialog dialog;

        errorMessage = "";

        //Obtengo el Nombre del usuario
        EditText User = (EditText) findViewById(R.id.txtUserName);
        userName = User.getText().toString();

        //Obtengo el Nick o Código del usuario
        EditText UserCode = (EditText) findViewById(R.id.txtUserCode);
        userCode = UserCode.getText().toString();

        //Obtengo el Email del usuario
        EditText Email = (EditText) findViewById(R.id.txtUserMail);
        userMail = Email.getText().toString();

        //Obtengo el Password del usuario
        EditText Password = (EditText) findViewById(R.id.txtPassword);
        userPassword = Password.getText().toString();

        //Obtengo el Password que es la repetición al password
        EditText repeatedPassword = (EditText) findViewById(R.id.txtRepeatPassword);
        userPasswordRepeated = repeatedPassword.getText().toString();

        // Name, mail and password must be non-blank after trimming; the user code is not checked.
        // Each missing field adds its own "- " line.
        if(userName.trim().length()==0)
        {
            errorFlag = true;
            errorMessage += "- " + getResources().getString(R.string.userNameIsObligatory) + "\n";
        } // if(userName.trim().length()==0)

        if(userMail.trim().length()==0)
        {
            errorFlag = true;
            errorMessage += "- " + getResources().getString(R.string.userMailIsObligatory) + "\n";
        } // if(userMail.trim().length()==0)

        if(userPassword.trim().length()==0)
        {
            errorFlag = true;
            errorMessage += "- " + getResources().getString(R.string.userPasswordIsObligatory) + "\n";
        } // if(userPassword.trim().length()==0)

        // Puts the header first. For example, a blank name and mail give the header, then the name
        // line, then the mail line. The password comparison and the request are skipped.
        if(errorFlag)
            errorMessage = getResources().getString(R.string.dataObligatory) + "\n" + errorMessage;
        else
        {
            // Exact, case-sensitive comparison of the untrimmed text, so "abc" and "abc " do not
            // match.
            if(userPasswordRepeated.compareTo(userPassword)==0)
            {
                // Checks connectivity before sending; when offline the request is never made.
                if(!isOnline())
                {
                    errorFlag = true;
                    errorMessage = getResources().getString(R.string.NO_INTERNET_CONNECTION_FOUND);
                } // if(!isOnline())
                else
                    errorFlag = !recordUser(userName, userCode, userMail, userPassword);
            } // if(userPassword.compareTo(userPasswordRepeated)==0)
            else
            {
                errorFlag = true;
                errorMessage = getResources().getString(R.string.userPasswordRepeatedIsntEqualToPassword);
            } // else(userPassword.compareTo(userPasswordRepeated)==0)
        } // else if(userMail.trim().length()==0 || userPassword.trim().length()==0)

        //Si existe error muestro un alerta, sino devuelvo la nueva ruta a la actividad que llamó
        if(errorFlag)
        {
            //Muestro la Alerta con el mensaje de Error
            alert = new AlertDialog.Builder(this);
            // Not cancelable, so only Accept closes it and the form stays open for correction.
            alert.setTitle(R.string.ErrorWindowTitle);
            alert.setMessage(errorMessage);
            alert.setCancelable(false);
            alert.setPositiveButton(getResources().getString(R.string.btnAcept), new DialogInterface.OnClickListener()
                                                                                 {
                                                                                    public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
                                                                                 });

            dialog = alert.create();
            dialog.show();
        } //if(errorFlag)
        else
        {
            Intent routesList = new Intent();
            // Builds the route from the ids stored by the successful request and the entered name
            // and code.
            UserRoute ur = new UserRoute();

            ur.setId(userId);
            ur.setCedi(cedi);
            ur.setRoute(routeid);
            // Starts unchecked, so RouteSelectorList's delete does not count the new row as
            // selected.
            ur.setVisible(false);
            ur.setUsername(userName);
            ur.setUsercode(userCode);

            // RouteSelectorList.onActivityResult reads this key and appends the route to its list.
            routesList.putExtra("newroute", ur);
            setResult(RESULT_OK,routesList);
            finish();
        } // else(errorFlag)

        return;
    } // private void recordUser()

    /**
     * Sends all form values as query parameters on a URL built from the preference-backed host,
     * port and servlet path. Returns true only when the response status reads as "true".
     */
    private boolean recordUser(String userName, String userCode, String userMail, String userPassword)
    {
        boolean flag = false;
        String url   = null;
        JSONObject jso;

        String apacheServiceHost        = preferences.getString("prefServiceServerHost", getResources().getString(R.string.default_service_host));
        String apacheServicePort        = preferences.getString("prefServiceServerPort", Integer.toString(getResources().getInteger(R.integer.apache_service_port)));
        String registerSlaveServiceURL  = preferences.getString("prefRegisterSlaveServiceURL", getResources().getString(R.string.default_register_slave_user_servlet));

        url  = "http://"+apacheServiceHost+":"+apacheServicePort+registerSlaveServiceURL;
        // Each user value goes through Uri.encode, so characters such as & or spaces in a value
        // cannot break the query.
        url += "?masterUsercode=" + Uri.encode(masterusercode) + "&";
        url += "username=" + Uri.encode(userName) + "&";
        url += "usercode=" + Uri.encode(userCode) + "&";
        url += "email=" + Uri.encode(userMail) + "&";
        url += "password=" + Uri.encode(userPassword);
        url += "&donde=movil";

        // Product number and app version come from string resources and are sent with every
        // registration.
        url += "&producto=" + getResources().getString(R.string.ProductNumber);
        url += "&version=" + getResources().getString(R.string.MyVersion);

        // La contraseña no se escribe en el log
        Log.d("Registration","Service request: " + url.replace("password=" + Uri.encode(userPassword), "password=***"));

        try
        {
            jso = RestClient.getURL(url);
            // A null response skips parsing and the method returns false.
            if(jso!=null)
            {
                String statusStr = jso.getString("status");
                // Any status other than the exact text "true" counts as a failure.
                flag = (statusStr.compareTo("true")==0);
                if(flag)
                {
                    // A missing id key throws, and the catch turns the whole call into a failure.
                    userId   = jso.getInt("userId");
                    cedi     = jso.getInt("cediId");
                    routeid  = jso.getInt("routeId");
                } // if(flag)
                else
                {
                    /*
                    * Obtiene el mensaje de error devuelto por el servicio de registro
                    */
                    int code = jso.getInt("errorcode");
                    // For example, errorcode 7 with message "x" gives "Error (7):x", which the
                    // no-argument recordUser then shows.
                    errorMessage = "Error (" + Integer.toString(code) +"):" + jso.getString("message");
                    Log.e("Registration.recordUser(userid,email,password): Error:",errorMessage);
                } // else(flag)
            } // if(jso)
        }
        catch (Exception exc)
        {
            flag = false;
            // The exception text becomes the message of the error dialog.
            errorMessage = exc.getMessage();
            Log.e("loginUser(" + userCode + ")","Error: " + exc.getMessage());
        }

        return flag;
    } // private boolean recordUser(userName,userCode,userMail,userPassword)

    /**
     * Asks before leaving. Yes finishes without setResult, so the caller receives RESULT_CANCELED
     * and adds nothing.
     */
    private void cancelDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.CancelWindowTitle);
        alert.setMessage(R.string.cancelUserRegistration);

        alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener()
                                                                           {
                                                                               public void onClick(DialogInterface dialog, int id) {  finishWindow(); }
                                                                           });

        alert.setNegativeButton(getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener()
                                                                                  {
                                                                                      public void onClick(DialogInterface dialog, int id) {  dialog.cancel(); }
                                                                                  });

        AlertDialog alertDialog = alert.create();

        alertDialog.show();
    } // private void cancelDialog()

    public void finishWindow()
    {
        finish();
    } // public void finishWindow()

    /**
     * Counts a network as available while it is still connecting, so a request can still fail; the
     * catch in recordUser(...) then handles it.
     */
    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return(netInfo != null && netInfo.isConnectedOrConnecting());
    } // public boolean isOnline()
} // public class SlaveRegister extends Activity
