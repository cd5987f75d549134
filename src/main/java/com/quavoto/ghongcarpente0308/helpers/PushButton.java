package com.quavoto.ghongcarpente0308.helpers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.utils.Functions;

/**
 * The punch button: punches in while awake and out while sleeping.
 */
public class PushButton implements View.OnClickListener {
	public enum RestrictedMode { SLEEP, AWAKE }
	public enum ResolvedMode { SLEEP, AWAKE }

	private final Activity activity;
	private ImageView view;

	public PushButton(Activity activity) {
		this.activity = activity;
	}

	/** Shows the sleep image while awake and the wake image while sleeping. */
	public void initialize(ImageView view) {
		this.view = view;
		view.setImageResource(Functions.isAwake(activity) ? R.drawable.mainbuttonsleep : R.drawable.mainbuttonwake);
	}

	public void setFromAutoPunchIn(boolean fromAutoPunchIn) {
		throw new UnsupportedOperationException("Punch in and out (issue 3)");
	}

	public void setIntent(Intent intent) {
		throw new UnsupportedOperationException("Punch in and out (issue 3)");
	}

	public void setRestrictedMode(RestrictedMode mode) {
		throw new UnsupportedOperationException("Punch in and out (issue 3)");
	}

	public void setOnAwakeFinishRunnable(Runnable runnable) {
		throw new UnsupportedOperationException("Punch in and out (issue 3)");
	}

	public ResolvedMode getResolvedMode() {
		throw new UnsupportedOperationException("Punch in and out (issue 3)");
	}

	@Override
	public void onClick(View v) {
		throw new UnsupportedOperationException("Punch in and out (issue 3)");
	}
}
