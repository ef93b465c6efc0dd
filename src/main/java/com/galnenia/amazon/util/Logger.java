/*
 * Writes verbose messages under one tag, but only after setLogPrint(true); until then every log
 * call does nothing.
 */
package com.galnenia.amazon.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "AmazonPurchase";
    private static boolean output = false;
	public Logger() {
    }

    public static void log(String message) {
        if (Logger.output) {
            Log.v(TAG, message);
        }
    }

    public static void setLogPrint(boolean value) {
        Logger.output = value;
    }
}
