package com.quavoto.ghongcarpente0308.views;

import android.content.Context;
import android.view.View;

public abstract class BetterPopupWindow {
	public BetterPopupWindow(Context context, View anchor) {
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
		throw new UnsupportedOperationException("Entry list (issue 4)");
	}

	public void showLikePopDownMenu() {
		throw new UnsupportedOperationException("Entry list (issue 4)");
	}

	public void dismiss() {
		throw new UnsupportedOperationException("Entry list (issue 4)");
	}
}
