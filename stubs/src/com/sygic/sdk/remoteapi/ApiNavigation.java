// Stand-in for the navigation app's remote API (not on Maven Central). It does not navigate: it
// keeps the last navigation request, so that a caller can see where navigation was asked to go.
package com.sygic.sdk.remoteapi;

import com.sygic.sdk.remoteapi.exception.GeneralException;
import com.sygic.sdk.remoteapi.exception.NavigationException;
import com.sygic.sdk.remoteapi.model.WayPoint;

public class ApiNavigation {

	public static WayPoint lastDestination;

	public static void startNavigation(WayPoint destination, int flags, boolean searchAddress, int maxTime)
			throws NavigationException {
		lastDestination = destination;
	}

	public static void stopNavigation(int maxTime) throws GeneralException {
		lastDestination = null;
	}
}
