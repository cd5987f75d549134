// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent): sessions and events go to android.util.Log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static final FlurryAgent agent = new FlurryAgent();
	boolean initialized;
	private String apiKey;

	public static void onStartSession(Context context, String apiKey) {
		agent.apiKey = apiKey;
		new StartSessionRunnable(agent, context, false).run();
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended in " + context.getClass().getSimpleName());
	}

	/**
	 * The real Flurry agent records the event and its parameters for its analytics service; this
	 * one only writes them to the log.
	 */
	public static void onEvent(String event, Map<String, String> params) {
		Log.i(TAG, "event " + event + " " + params);
	}

	static void initialize(FlurryAgent a, Context context) {
		a.initialized = true;
		Log.i(TAG, "initialised for " + context.getPackageName());
	}

	static void startSession(FlurryAgent a, Context context, boolean flag) {
		Log.i(TAG, "session started in " + context.getClass().getSimpleName() + " key " + a.apiKey + " " + flag);
	}
}
