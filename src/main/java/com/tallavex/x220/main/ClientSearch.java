/*
 * Lets the user pick one client from an itinerary of VisitPoint entries passed in by the launching
 * activity, and hands that client back as the activity result. onCreate fills an ID field and a
 * name field with autocomplete lists built from the "ARRAY_ITINERARY" extra. The search button
 * goes through validateCapture to ClientSearchTask, whose background step calls
 * clientSearchProcedure to store the first match in selectedItem. onPostExecute then reads
 * selectedItem, sets RESULT_OK with the client's data or RESULT_CANCELED, and finishes. Cancel and
 * back both ask for confirmation first.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.tallavex.x220.position.TrackApplication;

import java.util.ArrayList;

public class ClientSearch extends Activity {

    private ClientSearch self;
    protected static final int CENSO_REQUEST_CODE = 3;

    public static final String VISIT_OUTOFPROX = "VISIT_OUTOFPROX";
    protected static final double PROXIMITY_LOCK_THRESHOLD = 0.060;

    protected AutoCompleteTextView acID = null;
    protected AutoCompleteTextView acName = null;
    private ArrayList<VisitPoint> itinerary;
    public static boolean bClientOutOfProx = false;
    private String strID;
    private String strName;
    private VisitPoint selectedItem;
    private String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        self = this;
        // Must come before setContentView, because Android refuses window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.client_search);

        final Button btnCancelar = (Button) findViewById(R.id.btnCancelar);
        final Button btnSearch= (Button) findViewById(R.id.btnSearch);

        btnCancelar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                cancelCaptureDialog();
            }
        });
        btnSearch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                validateCapture();
            }
        });

        new TrackApplication(this);

        Intent rcvExpIntent = getIntent();
        Bundle rcvBndl = rcvExpIntent.getExtras();

        acID = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextID);
        acName = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextName);
        if(rcvBndl!=null)
        {
            // Both adapter arrays follow itinerary order, so the same index in each belongs to one
            // VisitPoint. With no extras, itinerary stays null, which validateCapture reports as
            // an empty client list.
            itinerary = (ArrayList<VisitPoint>) rcvBndl.get("ARRAY_ITINERARY");
            String[] ITINERARYIDS = new String[itinerary.size()];
            String[] ITINERARYNAMES = new String[itinerary.size()];
            int cnt=0;
            for(VisitPoint vp : itinerary){
                ITINERARYIDS[cnt] = vp.clientID;
                ITINERARYNAMES[cnt]=vp.clientName;
                cnt++;
            }
            ArrayAdapter<String> adapterID = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, ITINERARYIDS);
            ArrayAdapter<String> adapterName = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, ITINERARYNAMES);
            acID.setAdapter(adapterID);
            acName.setAdapter(adapterName);
        }
        // Tapping a field wipes its text, so each search starts from a blank box.
        acID.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                clearIDField();
            }
        });
        acName.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                clearNameField();
            }
        });
        selectedItem=null;
    }

    public void clearIDField()
    {
        acID.setText("");
    }
    public void clearNameField()
    {
        acName.setText("");
    }

    /**
     * Yes finishes without setResult, so the caller receives Android's default RESULT_CANCELED. No
     * only closes the dialog and keeps the typed text.
     */
    public void cancelCaptureDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.CancelWindowTitle);
        alert.setMessage(R.string.cancelWaypointCapture);

        alert.setPositiveButton(getResources().getString(R.string.btnYes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        endSearchdialog();
                    }
                });

        alert.setNegativeButton(getResources().getString(R.string.btnNo),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    public void validateCapture() {
        errorMessage = getResources().getString(R.string.SearchValueRequired);
        strID = acID.getText().toString();
        strName = acName.getText().toString();
        if(strID.length()>0 || strName.length()>0){
           // A blank field becomes the literal "empty" because String.contains("") is true for
           // every string. Otherwise an ID-only search would send a blank name and match the first
           // entry whatever its ID.
           if(strID.length()<=0){
                strID = "empty";
            }
            if(strName.length()<=0){
                strName = "empty";
            }

            int nClientsNum = 0;
            try{
                nClientsNum = itinerary.size();
            } catch (Exception e){
                // Se produjo una excepcion por lo tanto no existen clientes en el itinerario
                nClientsNum=0;
            }

            if(nClientsNum>0){
                // In doInBackground, params[0] is the ID text and params[1] is the name text.
                new ClientSearchTask().execute(strID,strName);
            } else {
                errorMessage = getResources().getString(R.string.errClientListEmpty);
                showErrorMessageWindow(errorMessage);
            }
        } else {
            showErrorMessageWindow(errorMessage);
        }

    }

    /**
     * Linear, case-sensitive substring scan that stops at the first VisitPoint whose clientID
     * contains vpID or whose clientName contains vpName. Example: with IDs "A100" then "B120", ID
     * text "12" skips "A100" and selects "B120". A name hit on an earlier entry beats an ID hit on
     * a later one. With no match it returns false and leaves selectedItem as it was.
     */
    public boolean clientSearchProcedure(String vpID,String vpName){
        boolean bRetVal = false;
        for(VisitPoint vp : itinerary){
            if(vp.clientID.contains(vpID) || vp.clientName.contains(vpName)){
                selectedItem=vp;
                bRetVal=true;
                break;
            }
        }
        return bRetVal;
    }
    /**
     * Sends the back key through the same confirmation as the cancel button instead of closing at
     * once.
     */
    public void onBackPressed() {
        cancelCaptureDialog();
    }

    private void showErrorMessageWindow(String errorMessage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.ErrorWindowTitle);
        alert.setMessage(errorMessage);
        // Not cancelable, so back or a tap outside cannot close it. Only the accept button does,
        // and the search screen stays open for another try.
        alert.setCancelable(false);
        alert.setPositiveButton(getResources().getString(R.string.btnAcept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog errorDialog = alert.create();
        errorDialog.show();
    }



    public void endSearchdialog() {
        finish();
    }

    /**
     * Shows a progress dialog on the UI thread while clientSearchProcedure runs in the background,
     * and reports the outcome as one of two marker strings.
     */
    private final class ClientSearchTask extends AsyncTask<String, Void, String> {

        public ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ClientSearch.this, "Buscando Cliente", "Esperar");
        }

        @Override
        protected String doInBackground(String... params) {
            return clientSearchProcedure(params[0],params[1]) ? "isReachable" : "NotReachable";
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A match returns the client's ID, name, coordinates, horaLlegadaMax and
            // horaLlegadaMin as extras. No match returns RESULT_CANCELED with an empty intent and
            // shows no message.
            if (result.equals("isReachable")) {
                Intent i = new Intent();
                i.putExtra("clientId",selectedItem.clientID);
                i.putExtra("clientName",selectedItem.clientName);
                i.putExtra("latitude",selectedItem.position.latitude);
                i.putExtra("longitude",selectedItem.position.longitude);
                i.putExtra("horaLlegadaMax",selectedItem.horaLlegadaMax);
                i.putExtra("horaLlegadaMin",selectedItem.horaLlegadaMin);
                setResult(RESULT_OK, i);
                finish();//finish search activity
            } else {
                Intent i = new Intent();
                setResult(RESULT_CANCELED, i);
                finish();//finish search activity
            }

        }
    }
}
