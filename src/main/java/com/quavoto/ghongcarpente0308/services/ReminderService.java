package com.quavoto.ghongcarpente0308.services;

import android.content.Context;

public class ReminderService {
	public static void updateReminderNotification(Context context, String source) {
		throw new UnsupportedOperationException("Status notification (issue 5)");
	}
}
