/*
 * Serializable header record with public fields: identifier chars, creation and modification byte
 * arrays, a key, waypoint and track-point counts, long record offsets, a transmitted-data int and
 * a closed flag.
 */
package com.tallavex.x220.com;

import java.io.Serializable;

public class FastSessionFileHeader implements Serializable {
	private static final long serialVersionUID = 1L;
 	
    public char[] headerid;
    public byte[] created;
    public byte[] lastmodified;
    public int filekey;
    public int WaypointCount;
    public int TracPointCount;
    public long FirstWaypointOffset;
    public long LastWaypointOffset;
    public long NextRecordOffset;
    public int datatransmitted;
    public boolean closedsession; //Finalizado
    
 }
