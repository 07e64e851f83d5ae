/*
 * Error code plus message given to positionError when a position lookup throws.
 */
package com.tallavex.x220.position;

public class PositionError
{
	public PositionErrorCode	Code;

	public String	Message;
	
	public PositionError() {}
	
	public PositionError(PositionErrorCode code, String message)	
	{
		Code = code;
		Message = message;
	}
}
