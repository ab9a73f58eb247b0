/*
 * Stand-in for the maker's logging library, which no registry serves: only the members that
 * this project calls, writing to android.util.Log.
 */
package com.dratevan.android.component.logging;

import android.util.Log;

public class DratevanLogger {

	private static final String TAG = "CrashNotifier";

	public static void error(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
}
