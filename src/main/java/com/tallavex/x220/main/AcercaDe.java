package com.tallavex.x220.main;

import android.app.Activity;
import android.os.Bundle;

/**
 * Pantalla de creditos: nombre y version de la aplicacion.
 */
public class AcercaDe extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acercade);
	}
}
