package com.tallavex.x220.com;

import java.io.Serializable;

public class DeltaPoint implements Serializable {

	//Tamano de estructura en bytes
	//length in bytes of the DeltaPoint: 6
    private static final long serialVersionUID = 1L;

    //char es un entero sin signo de 16 bits
    public char Id;
    /**
     * Each delta is a signed byte, -128 to 127; the 2-byte char Id plus four one-byte deltas gives
     * the 6 bytes above.
     */
    public byte deltalong;
    public byte deltalat;
    public byte deltaheight;
    public byte deltatime;
    
    public DeltaPoint(){
    	//Para inicializar campos del registro de indice
        Id=0;
    	deltalong=0;
        deltalat=0;
        deltaheight=0;
        deltatime=0;
    }
   
    
 }
