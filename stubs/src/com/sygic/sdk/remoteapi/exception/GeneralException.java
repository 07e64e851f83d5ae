// Stand-in for the navigation app's remote API (not on Maven Central).
package com.sygic.sdk.remoteapi.exception;

public class GeneralException extends Exception {
	public GeneralException(String message) {
		super(message);
	}
}
