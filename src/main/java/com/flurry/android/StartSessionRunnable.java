/*
 * A deferred task: when run, it initializes the agent if its initialized field is false, then
 * starts a session with the stored context and flag.
 */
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
		if (!this.agent.initialized)
			FlurryAgent.initialize(this.agent, this.context);
		FlurryAgent.startSession(this.agent, this.context, this.flag);
	}
}
