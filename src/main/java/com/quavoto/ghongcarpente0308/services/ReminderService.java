package com.quavoto.ghongcarpente0308.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.UriAPI;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.utils.SLog;

/**
 * The ongoing status notification; touching it punches through the sb://any link.
 */
public class ReminderService {
	/**
	 * Shared by notify and cancel, so a later call always replaces or removes the same
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "status";

	public static void updateReminderNotification(Context context, String source) {
		SLog.d("updateReminderNotification from {}", source);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns before any builder work, so turning the preference off leaves nothing behind.
		if (Preferences.getNotificationOn(context) == Preferences.NOTIFICATION_OFF) {
			nm.cancel(NOTIFICATION_ID);
			return;
		}
		boolean awake = Functions.isAwake(context);
		// The explicit class means only UriAPI receives the link; NEW_TASK is needed because the
		// context may not be an activity.
		Intent punch = new Intent(Intent.ACTION_VIEW, Uri.parse("sb://any")).setClass(context, UriAPI.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
		// recent Android versions require a mutability flag such as IMMUTABLE.
		PendingIntent pi = PendingIntent.getActivity(context, 0, punch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		// Channels exist only from API 26, so only there is the channel created and its id given
		// to the builder.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Awake picks the mainbuttonsleep image and the awake text; asleep picks mainbuttonwake
		// and the sleep text.
		builder.setSmallIcon(awake ? R.drawable.mainbuttonsleep : R.drawable.mainbuttonwake)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(awake ? Preferences.getNotificationAwake(context) : Preferences.getNotificationSleep(context))
				.setContentIntent(pi)
				.setOngoing(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
