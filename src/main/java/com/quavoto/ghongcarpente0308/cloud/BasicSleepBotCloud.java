package com.quavoto.ghongcarpente0308.cloud;

import android.content.Context;
import android.os.Handler;

/**
 * Base of the jobs that talk to the cloud: holds the context, the session and the client.
 */
public abstract class BasicSleepBotCloud implements Runnable {
	protected Context context;
	protected Handler mHandler;
	protected int mode;
	protected int id;
	protected String token;
	protected SleepBotCloud cloud;

	public BasicSleepBotCloud(Context context, Handler handler) {
		this.context = context;
		this.mHandler = handler;
		this.cloud = new SleepBotCloud(context);
	}

	public BasicSleepBotCloud(Context context) {
		this(context, null);
	}

	public Context getContext() {
		return context;
	}

	public boolean isSessionValid() {
		return SleepBotSessionStore.isSessionValid(context);
	}

	public void setAccessToken(String token) {
		this.token = token;
	}

	public void setID(int id) {
		this.id = id;
	}
}
