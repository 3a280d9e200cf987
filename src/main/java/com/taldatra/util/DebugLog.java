/*
 * Logs a message at debug level under the given tag, prefixed with " :: ".
 */
package com.taldatra.util;

import android.util.Log;

/**
 * Custom logging class.
 */
public class DebugLog {
	public static void debug(String tag, String message) {
		Log.d(tag, " :: " + message);
	}
}
