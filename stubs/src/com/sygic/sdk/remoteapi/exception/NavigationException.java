// Stand-in for the navigation app's remote API (not on Maven Central).
package com.sygic.sdk.remoteapi.exception;

public class NavigationException extends Exception {
	public NavigationException(String message) {
		super(message);
	}
}
