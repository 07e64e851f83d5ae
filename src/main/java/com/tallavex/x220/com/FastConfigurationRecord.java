/*
 * Serializable record of public fields: client id, double latitude and longitude, route number,
 * and several char-array text values.
 */
package com.tallavex.x220.com;

import java.io.Serializable;

public class FastConfigurationRecord implements Serializable {

	/*cabecera de registro*/
    public int clientid;
    public double latitude;
    public double longitude;
    public int route;
    public char[] distCenter;
    public char[] name;
    public char[] email;
    public char[] lastlogin;
    public char[] machineid;
    public char[] zone;
    public char[] fleet;
    
 }
