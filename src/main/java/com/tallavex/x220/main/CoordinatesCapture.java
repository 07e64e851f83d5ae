/*
 * Screen where coordinates are typed in by hand and returned to the calling activity. Accept
 * parses both fields and finishes with RESULT_OK and the extras "latitud" and "longitud". Cancel
 * asks for confirmation first and finishes without a result.
 */
package com.tallavex.x220.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

public class CoordinatesCapture extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.captura_coordenadas);

		final Button btnAcept = (Button) findViewById(R.id.btnAcept);
		final Button btnCancel = (Button) findViewById(R.id.btnCancel);

		btnAcept.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendCoordinates();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancelDialog();
			}
		});

	}

	/**
	 * Each field is parsed on its own. Text that Double.parseDouble rejects, including a blank
	 * field, is logged and becomes 0.0, and RESULT_OK is still returned, so the caller gets 0.0
	 * for that axis. Example: latitude "19.43" and a blank longitude give latitud 19.43 and
	 * longitud 0.0.
	 */
	private void sendCoordinates() {
		EditText txtLatitud = (EditText) findViewById(R.id.txtLatitud);
		String strLatitud = txtLatitud.getText().toString();
		double dLatitud = 0.0;
		try {
			dLatitud = Double.parseDouble(strLatitud);
		} catch (Exception e) {
			Log.e("CoordinatesCapture","sendCoordinates(): Parsing Latitud Error: "+e.getMessage());
			dLatitud = 0.0;
		}
		EditText txtLongitud = (EditText) findViewById(R.id.txtLongitud);
		String strLongitud = txtLongitud.getText().toString();
		double dLongitud = 0.0;
		try {
			dLongitud = Double.parseDouble(strLongitud);
		} catch(Exception e){
			Log.e("CoordinatesCapture","sendCoordinates(): Parsing Longitud Error: "+e.getMessage());
			dLongitud = 0.0;
		}

		Intent i = new Intent();
		i.putExtra("latitud", dLatitud);
		i.putExtra("longitud", dLongitud);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Yes finishes without setResult, so the caller sees Android's default RESULT_CANCELED. No
	 * only closes the dialog.
	 */
	private void cancelDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.CancelWindowTitle);
		alert.setMessage(R.string.cancelCoordinatesCapture);

		alert.setPositiveButton(getResources().getString(R.string.btnYes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishWindow();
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

	public void finishWindow() {
		finish();
	}

}//end class
