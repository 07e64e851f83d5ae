package com.tallavex.x220.com;

import java.io.Serializable;

public class FastSessionWPImage implements Serializable {

    private static final long serialVersionUID = 1L;

    //char es un entero sin signo de 16 bits
    public char Id;  
    public byte[] datetime;
    /**
     * A short here, where FastSessionWP keeps its name length in a byte.
     */
    public short wpnamelength; 
    public int latitude;
    public int longitude;
    public short height;
    public int imageblocksize;
    
 }
