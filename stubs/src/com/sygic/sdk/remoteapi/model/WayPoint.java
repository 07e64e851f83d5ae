// Stand-in for the navigation app's remote API (not on Maven Central): a destination by address
// and coordinates in degrees times 100000 (x longitude, y latitude).
package com.sygic.sdk.remoteapi.model;

public class WayPoint {

	public final String address;
	public final int x;
	public final int y;

	public WayPoint(String address, int x, int y) {
		this.address = address;
		this.x = x;
		this.y = y;
	}
}
