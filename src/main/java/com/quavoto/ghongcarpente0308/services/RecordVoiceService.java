/*
 * Runs a RecordingThread given the voice directory on external storage, started once per service
 * lifetime on the first start command. A bound client reaches the service through the binder and
 * sets a value listener, which is handed to the thread under its LISTENER_LOCK so the running
 * thread sees later changes. onDestroy clears runVoiceAmpThread, interrupts the thread and waits
 * for it to end.
 */
package com.quavoto.ghongcarpente0308.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jalnotra.android.utils.BuildInfo;
import com.jalnotra.android.utils.CrashUtils;
import com.quavoto.ghongcarpente0308.SleepBotApplication;
import com.quavoto.ghongcarpente0308.activities.SensorsActivity;
import com.quavoto.ghongcarpente0308.utils.SLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordVoiceService extends Service {
	private final IBinder mBinder = new RecordVoiceServiceBinder();
	private RecordingThread thread;
	private SensorsActivity.OnValueUpdateListener listener;
	
	/**
	 * Volatile guard so only the first start command creates a thread; reset in onDestroy.
	 */
	private volatile boolean hasServiceStarted;
	public class RecordVoiceServiceBinder extends Binder {
		public RecordVoiceService getService() {
			return RecordVoiceService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		SLog.d("onBind");
		return mBinder;
	}
	
	@Override
	public void onDestroy() {
		Crashlytics.log("Service was destroyed.");
		SLog.d("onDestroy: {}", new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
		try
		{
			if (thread != null)
			{
				thread.runVoiceAmpThread = false;
				thread.interrupt();
				// Blocks until the recording thread finishes.
				thread.join();
			}
		}
		catch (Exception e)
		{
			CrashUtils.logException("Destroy service has failed", e);
		}
		try
		{		
			hasServiceStarted = false;
		}
		catch (Exception e)
		{
			CrashUtils.logException("Destroy service has failed", e);
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Crashlytics.log("Service was created.");
		hasServiceStarted = false;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		SLog.d("Unbind");
		if (thread != null)
		{
			setListener(null);
		}
		return false;
	}

	/**
	 * Keeps the listener for a thread created later and updates a running one.
	 */
	public void setListener(SensorsActivity.OnValueUpdateListener listener)
	{
		this.listener = listener;
		if (thread != null)
		{
			synchronized (thread.LISTENER_LOCK)
			{
				thread.listener = listener;
			}
		}
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		Crashlytics.log("Service was started.");
		if (!hasServiceStarted)
		{
			hasServiceStarted = true;
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				File f = new File(BuildInfo.dirVoice());
				// mkdirs also returns false when the directory already exists, so this is only
				// logged.
				if(!f.mkdirs())
					Crashlytics.log("Failed to make directory.");
				thread = new RecordingThread(BuildInfo.dirVoice(), (SleepBotApplication)getApplication());
				thread.listener = listener;
				thread.runVoiceAmpThread = true;
				thread.start();
				SLog.d("Recording started");
			}
			else
			{
				// An SD card is required to store the recording.
				{
					SLog.d("SD Card is required.");
					Toast.makeText(getApplicationContext(), "SD Card is required to record voice", Toast.LENGTH_LONG).show();
					stopSelf();
				}
			}
		}
		return START_STICKY;
	}

}
