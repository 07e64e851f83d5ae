// Stand-in for the navigation app's remote API (not on Maven Central): the truck options that
// ClientList sets.
package com.sygic.sdk.remoteapi.model;

public class Options {
	public int bUseTruckAtt;
	public int nTruckLenght;
	public int nTruckWidth;
	public int nTruckHeight;
	public int nTruckWeightTotal;
}
