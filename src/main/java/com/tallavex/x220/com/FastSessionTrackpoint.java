/*
 * Serializable track sample of public fields: a 16-bit id, date-time bytes, int coordinates,
 * quality and satellite-count bytes, short height and heading, and byte speed.
 */
package com.tallavex.x220.com;

import java.io.Serializable;

public class FastSessionTrackpoint implements Serializable {

    private static final long serialVersionUID = 1L;

    //char es un entero sin signo de 16 bits
    public char Id;
    public byte[] datetime;
    public int latitude;
    public int longitude;
    public byte quality;
    public byte nsatsinuse;
    public short height;
    public byte speed;
    public short heading;
    
 }
