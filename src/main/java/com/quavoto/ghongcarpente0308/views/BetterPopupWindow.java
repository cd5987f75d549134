package com.quavoto.ghongcarpente0308.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup shown under its anchor. The subclass builds its content in onCreate, which runs just
 * before the popup shows; a touch outside closes it.
 */
public abstract class BetterPopupWindow {
	private final View anchor;
	private final PopupWindow window;

	public BetterPopupWindow(Context context, View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(context);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
		window.setContentView(root);
	}

	public void showLikePopDownMenu() {
		onCreate();
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
