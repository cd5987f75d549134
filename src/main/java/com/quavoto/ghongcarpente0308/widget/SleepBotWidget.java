package com.quavoto.ghongcarpente0308.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class SleepBotWidget extends AppWidgetProvider {
	public static void updateWidgets(Context context) {
		throw new UnsupportedOperationException("Punch in and out (issue 3)");
	}
}
