// Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics): writes to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
	private static final String TAG = "Crashlytics";

	/**
	 * Only logs here; the real start turns on crash reporting.
	 */
	public static void start(Context context) {
		Log.i(TAG, "start " + context.getPackageName());
	}

	public static void setUserEmail(String email) {
		Log.i(TAG, "user " + email);
	}

	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	public static void logException(Throwable t) {
		Log.e(TAG, "exception", t);
	}

	public static void setString(String key, String value) {
		Log.i(TAG, key + "=" + value);
	}
}
