/*
 * A Position that also carries a point type, byte deltas, an ID, a send time and an attached
 * WayPoint.
 */
package com.tallavex.x220.position;

import java.util.Date;

public class FastPoint extends Position
{
	private static final long serialVersionUID = 1L;
	public char PointType;
	
	public byte deltatime;
	public byte deltalat;
	public byte deltalong;
	public byte deltaheight;
	
	public int pointID;
	public Date sendedTime;
	
	public WayPoint Sale = new WayPoint();

}
