package com.tallavex.x220.position;

/**
 * Results arrive through PositionTransfer callbacks, not return values. The ID from watchPosition
 * is what clearWatch takes to stop updates.
 */
public interface IGeolocation
{
	/**
	 * Delivers the current position of the device to the given transfer.
	 * 
	 * @param transfer
	 */
	public void getCurrentPosition(PositionTransfer transfer);
	
	/**
	 * Delivers the current position of the device to the given transfer.
	 * 
	 * @param transfer
	 * @param options
	 */
	public void getCurrentPosition(PositionTransfer transfer, GeolocationOptions options);

	/**
	 * Returns a ID associated with the watched position.
	 * 
	 * @param transfer
	 * @return
	 */
	public String watchPosition(PositionTransfer transfer);

	/**
	 * Returns a ID associated with the watched position.
	 * 
	 * @param transfer
	 * @param options
	 * @return
	 */
	public String watchPosition(PositionTransfer transfer, GeolocationOptions options);
	
	/**
	 * Clear the system routine to track changes in device position
	 * related to the ID given by an argument.
	 * 
	 * @param watchID
	 */
	public void clearWatch(String watchID);
}
