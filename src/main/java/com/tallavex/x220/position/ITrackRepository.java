/*
 * Contract for a store of FastPoint track points, implemented by TrackRepository.
 */
package com.tallavex.x220.position;

import java.util.ArrayList;

public interface ITrackRepository
{

	public abstract ArrayList<FastPoint> getAllTracking();

	public abstract void add(FastPoint value);

	public abstract void delete();

	public abstract boolean saveTrackingFile();

}
