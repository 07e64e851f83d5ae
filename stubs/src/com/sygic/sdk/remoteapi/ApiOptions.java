// Stand-in for the navigation app's remote API (not on Maven Central): the navigation app is not
// rebuilt, so its options are accepted and not applied.
package com.sygic.sdk.remoteapi;

import com.sygic.sdk.remoteapi.exception.GeneralException;
import com.sygic.sdk.remoteapi.model.Options;

public class ApiOptions {

	public static void changeApplicationOptions(Options options, int maxTime) throws GeneralException {
	}
}
