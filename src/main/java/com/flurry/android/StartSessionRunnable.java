package com.flurry.android;

import android.content.Context;

final class StartSessionRunnable implements Runnable {
	private FlurryAgent agent;
	private Context context;
	private boolean flag;

	StartSessionRunnable(FlurryAgent agent, Context context, boolean flag) {
		this.agent = agent;
		this.context = context;
		this.flag = flag;
	}

	public final void run() {
		if (!this.agent.w)
			FlurryAgent.access$3300(this.agent, this.context);
		FlurryAgent.access$3600(this.agent, this.context, this.flag);
	}
}
