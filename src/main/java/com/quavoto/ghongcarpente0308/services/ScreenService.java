/*
 * Records the time of each screen-off broadcast with Preferences.setLastIdle for as long as the
 * service lives. The receiver is registered in onCreate and unregistered in onDestroy, so the two
 * must stay paired. START_STICKY asks the system to recreate the service after it is killed, and
 * recreating it registers the receiver again.
 */
package com.quavoto.ghongcarpente0308.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.SLog;

/**
 * Stores the time the screen went off (Preferences.setLastIdle) for IntentAPI's automatic punch-in.
 */
public class ScreenService extends Service {
	/**
	 * A receiver registered at runtime; screen-off broadcasts are not delivered to receivers
	 * declared in the manifest.
	 */
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SLog.d("Screen off");
			Preferences.setLastIdle(context, System.currentTimeMillis());
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is ignored, because the service's only job happens in onCreate.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means the service does not support binding; it is only started.
		return null;
	}
}
