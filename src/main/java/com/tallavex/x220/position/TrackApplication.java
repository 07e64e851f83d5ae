/*
 * An Activity subclass whose Context constructor builds a DBCommands on that context and wraps it
 * in a public TrackRepository.
 */
package com.tallavex.x220.position;

import android.app.Activity;
import android.content.Context;

import com.tallavex.x220.main.DBCommands;

public class TrackApplication extends Activity
{
	public TrackRepository repository;
	
	public TrackApplication(Context context)
	{
		DBCommands dbManager = new DBCommands(context);
		repository = new TrackRepository(dbManager);
		
	}
}
