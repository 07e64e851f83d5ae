/*
 * Shows the advanced settings screen by loading its preference definitions from the
 * advanced_settings XML resource when the activity is created.
 */
package com.tallavex.x220.main;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class AdvancedSettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
    	 addPreferencesFromResource(R.xml.advanced_settings);
    	 
	}   
}
