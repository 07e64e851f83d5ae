package com.tallavex.x220.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.tallavex.x220.com.FastConfigurationRecord;

public class ScreenSplash extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_splash);

        new Handler().postDelayed(new Runnable() {
       
            /*
            *  Muestra la pantalla de presentación durante 3 segundos y después continua
            *  a la pantalla de identificación del usuario
            */
            public void run() {
                FastConfigurationRecord fcr;
                
                DBCommands dbm = new DBCommands(getApplicationContext());
                //Se obtiene el registro de la configuración
                fcr = dbm.getSpecialConfigurationRecord();
                if(fcr != null){
                    Intent i = new Intent(ScreenSplash.this, Login.class);
                    ScreenSplash.this.startActivity(i);
                }else{
                    ScreenSplash.this.startActivity(new Intent(ScreenSplash.this, Login.class)); 
                    // Muestro la pantalla para el inicio de conexion del usuario
                }
                    
                ScreenSplash.this.finish();
            }
        }, 3000); // 3 segundos que estoy mostrando la pantalla inicial
    }
}
