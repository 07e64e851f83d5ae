/*
 * Calls startService(commService) forever on the IntentService worker thread, so onHandleIntent
 * never returns. The static commService must be set before this service starts, and interruptions
 * of the sleep are ignored.
 */
package com.tallavex.x220.main;

import android.app.IntentService;
import android.content.Intent;

/*
 * Service that starts the communication service periodically, every two minutes
 */

public class RepetitiveCommService extends IntentService {
	
	private static final int COMMSERVICE_WAIT_TIME = 120000;
	public static Intent commService;
	
	public RepetitiveCommService() {
		super("RepetitiveCommService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		while(true)
		{
			startService(commService);
			try 
			{
				Thread.sleep(COMMSERVICE_WAIT_TIME);
			} catch (InterruptedException e) {
			}
		}
	}

}
