package com.quavoto.ghongcarpente0308.services;

import com.quavoto.ghongcarpente0308.SleepBotApplication;
import com.quavoto.ghongcarpente0308.activities.SensorsActivity;

public class RecordingThread extends Thread {
	public volatile boolean runVoiceAmpThread;
	public final Object LISTENER_LOCK = new Object();
	public SensorsActivity.OnValueUpdateListener listener;

	public RecordingThread(String dir, SleepBotApplication application) {
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("Voice recording (issue 6)");
	}
}
