/*
 * Callback receiving each position, or an error, from Geolocation.
 */
package com.tallavex.x220.position;

public interface PositionTransfer
{
	public void positionSuccess(Position position);
	public void positionError(PositionError positionError);
}
