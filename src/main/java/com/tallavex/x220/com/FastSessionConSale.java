/*
 * Serializable sale record with public fields: a 16-bit id, client id characters, float total,
 * type bytes, start and end byte arrays, and integer coordinates.
 */
package com.tallavex.x220.com;

import java.io.Serializable;

public class FastSessionConSale implements Serializable {

    private static final long serialVersionUID = 1L;

    //char es un entero sin signo de 16 bits
    public char Id;
    public char[] ClientId;
    public float Total;
    public byte ClientType;
    public byte[] StartSale;
    public byte[] EndSale;
    public byte SaleType;
    public int latitude;
    public int longitude;
    public int height;
    
 }
