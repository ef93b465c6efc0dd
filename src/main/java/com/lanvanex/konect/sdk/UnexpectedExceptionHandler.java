/*
 * Logs an unexpected throwable with its stack trace at error level under KonectSDK.
 */
package com.lanvanex.konect.sdk;

import android.util.Log;

public class UnexpectedExceptionHandler {
	private static final String TAG = "KonectSDK";

	public static void handleUnexpectedClientException(Throwable t) {
		Log.e(TAG, "Unexpected client exception", t);
	}
}
