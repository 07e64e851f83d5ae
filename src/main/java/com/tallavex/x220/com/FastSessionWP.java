package com.tallavex.x220.com;

import java.io.Serializable;

public class FastSessionWP implements Serializable {

    private static final long serialVersionUID = 1L;

    //char es un entero sin signo de 16 bits
    public char Id;
    public byte[] datetime;
    /**
     * namelength is a signed byte, so it tops out at 127.
     */
    public byte namelength; 
    public int latitude;
    public int longitude;
    public int height;
    
 }
