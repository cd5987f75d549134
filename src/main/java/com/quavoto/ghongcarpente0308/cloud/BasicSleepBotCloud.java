package com.quavoto.ghongcarpente0308.cloud;

import android.content.Context;
import android.os.Handler;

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
	}

	public BasicSleepBotCloud(Context context) {
		this(context, null);
	}

	public Context getContext() {
		return context;
	}

	public boolean isSessionValid() {
		throw new UnsupportedOperationException("Cloud (issue 7)");
	}

	public void setAccessToken(String token) {
		this.token = token;
	}

	public void setID(int id) {
		this.id = id;
	}
}
