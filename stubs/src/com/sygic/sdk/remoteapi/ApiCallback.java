// Stand-in for the navigation app's remote API (not on Maven Central). The navigation app is a
// host program and is not rebuilt: this only lets ClientList connect, ask and be told events.
package com.sygic.sdk.remoteapi;

public interface ApiCallback {
	void onServiceConnected();

	void onServiceDisconnected();

	void onEvent(int event, String data);
}
