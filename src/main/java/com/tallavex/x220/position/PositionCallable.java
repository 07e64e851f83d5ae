/*
 * Wraps a fixed Position as a Callable whose call returns it unchanged.
 */
package com.tallavex.x220.position;

import java.util.concurrent.Callable;

public class PositionCallable implements Callable<Position>
{
	Position position;
	
	PositionCallable(Position pos)
	{
		position = pos;
		
	}

	public Position call() throws Exception
	{
		return position;
	}
}
