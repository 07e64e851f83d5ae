package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 *
 * Activity que muestra la primer pantalla del TC
 *
**/
public class TermsAndCond1of2 extends Activity {
	// Indica si el usuario aceptó los TC
	private boolean bTCAccepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_cond_01);
        
        Button btnTermsCond = (Button)findViewById(R.id.btnTermsAndCond);
        Button btnTrial = (Button)findViewById(R.id.btnTrial);
        
        btnTermsCond.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				TermsConditions();				
			}
		});
        
        btnTrial.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				continueTrial();				
			}
		});
        
    }
    
    /**
     *
     * Muestra en una pantalla completa los términos y condiciones.
     *
    **/
    public void TermsConditions(){
    	Intent TCActivity = new Intent(this,TermsAndCond2of2.class);
    	startActivity(TCActivity);
    }
    
    
    
    /**
     * 
     * Muestra el mensaje para que el usuario acepte los TC
     *
    **/
    public void continueTrial(){
    	// obtiene el checkbox para saber si acepta los TC o no
    	CheckBox chkTCAccepted = (CheckBox)findViewById(R.id.cbAcceptTC);
    	// Guarda en una variable la indicación de que acepta o no los TC
    	bTCAccepted = chkTCAccepted.isChecked();
    	
    	//Si aceptó se sigue con la aplicación
    	if ( bTCAccepted ) {
    		// Se invoca la actividad Welcome
            Intent loginActivity = new Intent(this,Welcome.class);
            startActivity(loginActivity);
            finish();
    	}else{
			//Dialogo para Salir de la aplicación en caso de no aceptar los TC
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.AlertMsg);
			alert.setMessage(R.string.AcceptTCDlg);		
			alert.setPositiveButton(getResources().getString(R.string.btnYes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			alert.setNegativeButton(getResources().getString(R.string.btnNo), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					System.exit(0);
				}
			});

			AlertDialog alertDialog = alert.create();

			alertDialog.show();
    	}
    } // fin función continueTrial()
    
} // fin Clase
