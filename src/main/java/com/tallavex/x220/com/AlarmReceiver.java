/*
 * Answers any broadcast by showing a short toast, then sends a "ReturnAction" broadcast carrying
 * an int extra.
 */
package com.tallavex.x220.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver{
   
    @Override 
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Reloj alarma recibido", Toast.LENGTH_SHORT).show(); 
        
        //Retorna el estado mediante un broadcast "ReturnAction"
		Intent returnIntent = new  Intent("ReturnAction");
		// Receivers of ReturnAction must read this fixed value 4444 under the key "ReturnState".
		returnIntent.putExtra("ReturnState", 4444);
		context.sendBroadcast(returnIntent);
    
    
    } 
}
