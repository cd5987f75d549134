package com.quavoto.ghongcarpente0308.models;

import android.app.Application;
import android.content.Context;

public class Behaviors {
	public Behaviors(Context context, Application application) {
	}

	public void changeBehaviors(boolean wasAwake, boolean fromUser) {
		throw new UnsupportedOperationException("Punch in and out (issue 3)");
	}
}
