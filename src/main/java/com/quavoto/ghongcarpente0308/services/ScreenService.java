package com.quavoto.ghongcarpente0308.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		throw new UnsupportedOperationException("Screen service (issue 5)");
	}
}
