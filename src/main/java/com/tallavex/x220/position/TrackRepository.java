/*
 * Stores track points through DBCommands: add and delete pass straight to the database, and the
 * sent-data methods read unsent points and mark them sent. The in-memory list returned by
 * getAllTracking starts empty and nothing here adds to it, while saveTrackingFile always returns
 * true and getLastTrackPointStored always returns null.
 */
package com.tallavex.x220.position;

import com.tallavex.x220.main.DBCommands;

import java.util.ArrayList;

public class TrackRepository implements ITrackRepository
{
	private ArrayList<FastPoint>	trackingArrayList;
	private DBCommands dbCommands;

	public TrackRepository(DBCommands sqlTrackCommands)
	{
		initRepository(sqlTrackCommands);
	}

	private void initRepository(DBCommands sqlTrackCommands)
	{
		dbCommands=sqlTrackCommands;
		trackingArrayList = new ArrayList<FastPoint>();
	}

	/* (non-Javadoc)
	 * @see com.tallavex.x220.position.ITrackRepository#getAllTracking()
	 */
	@Override
	public ArrayList<FastPoint> getAllTracking()
	{
		return trackingArrayList;
	}

	/* (non-Javadoc)
	 * @see com.tallavex.x220.position.ITrackRepository#add(com.tallavex.x220.position.FastPoint)
	 */
	@Override
	public void add(FastPoint fp)
	{
		dbCommands.addFastPoint(fp);
	}

	/* (non-Javadoc)
	 * @see com.tallavex.x220.position.ITrackRepository#delete()
	 */
	@Override
	public void delete()
	{
		dbCommands.deleteAllTrackingPoints();
	}
	
	/* (non-Javadoc)
	 * @see com.tallavex.x220.position.ITrackRepository#saveTrackingFile()
	 */
	@Override
	public boolean saveTrackingFile()
	{
		return true;
	}
	
	public FastPoint getLastTrackPointStored()
	{
		return null;
		
	}
	
	public ArrayList<FastPoint> getAllNotTrackingSentData() {
		
		// This local list hides the field of the same name; with no dbCommands it comes back empty
		// instead of failing.
		ArrayList<FastPoint> trackingArrayList = new ArrayList<FastPoint>();
		if (this.dbCommands!=null) {
			trackingArrayList.addAll(this.dbCommands.getAllNotTrackingSentData());
		}
		return (trackingArrayList);
	}
	
	public boolean setAllTrackingSentData(ArrayList<FastPoint> tracking) {
		
		// Unlike the read above, this requires dbCommands to be non-null.
		boolean flag = this.dbCommands.setAllTrackingSentData(tracking);
		return (flag);
	}
}
