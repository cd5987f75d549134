package com.quavoto.ghongcarpente0308.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		throw new UnsupportedOperationException("Cloud sync (issue 7)");
	}
}
