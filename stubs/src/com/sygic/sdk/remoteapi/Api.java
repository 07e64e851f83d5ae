// Stand-in for the navigation app's remote API (not on Maven Central). The navigation app is a
// host program and is not rebuilt: connect() reports the service connection to the callback at
// once, and the app is reported as not running.
package com.sygic.sdk.remoteapi;

import android.content.Context;
import android.os.RemoteException;

import com.sygic.sdk.remoteapi.exception.GeneralException;

public class Api {

	private static Api instance;
	private final ApiCallback callback;

	private Api(ApiCallback callback) {
		this.callback = callback;
	}

	public static void init(Context context, String packageName, String serviceName, ApiCallback callback) {
		instance = new Api(callback);
	}

	public static Api getInstance() {
		return instance;
	}

	public void connect() {
		callback.onServiceConnected();
	}

	// No service is bound by connect(), so there is nothing to release.
	public void disconnect() {
	}

	public void registerCallback() throws RemoteException {
	}

	public void unregisterCallback() throws RemoteException {
	}

	public void bringApplicationToBackground() throws RemoteException {
	}

	public void show(boolean bringToFront) throws RemoteException {
	}

	public static boolean isApplicationRunning(int maxTime) throws GeneralException {
		return false;
	}
}
