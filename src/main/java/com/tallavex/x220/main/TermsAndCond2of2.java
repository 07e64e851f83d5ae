/*
 * Shows the full terms and conditions in a scrollable text view and closes on Continue, returning
 * to the screen that started it.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 *
 * Clase que muestra el segundo formulario de los términos y condiciones.
 *
**/
public class TermsAndCond2of2 extends Activity {
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_cond_02);
        
        Button btnContinue = (Button)findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				continueTC();				
			}
		});
        
        TextView txtTC = (TextView)findViewById(R.id.lblTrialMsg);
        // Lets the text view scroll its own content, so terms longer than the view's height can be
        // read.
        txtTC.setMovementMethod(new ScrollingMovementMethod());
    }
    
    public void continueTC(){
        finish();
    }
    
}
