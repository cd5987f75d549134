// Stand-in for the alarm clock library's service (com.angrydoughnuts.android.alarmclock.AlarmClockService):
// schedules the enabled alarms with AlarmManager and rings them as a plain notification.
package com.angrydoughnuts.android.alarmclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.util.Calendar;

public class AlarmClockService extends Service {
	public static final int COMMAND_DEVICE_BOOT = 3;
	public static final int COMMAND_RING = 4;
	private static final String CHANNEL = "alarm";

	/** Sets alarm id to ring at the given wall-clock time, replacing its earlier schedule. */
	static void schedule(Context context, long id, long when) {
		Intent intent = new Intent(context, AlarmClockService.class).putExtra("command", COMMAND_RING).putExtra("id", id);
		PendingIntent pi = PendingIntent.getService(context, (int) id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())
			am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
		else
			am.set(AlarmManager.RTC_WAKEUP, when, pi);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int command = intent == null ? 0 : intent.getIntExtra("command", 0);
		DbAccessor db = new DbAccessor(this);
		if (command == COMMAND_DEVICE_BOOT) {
			for (Long id : db.getEnabledAlarms())
				schedule(this, id, db.readAlarmInfo(id).getTime().calendar().getTimeInMillis());
		} else if (command == COMMAND_RING) {
			long id = intent.getLongExtra("id", -1);
			AlarmInfo info = db.readAlarmInfo(id);
			if (info != null && info.enabled)
				ring(id, info.getTime());
		}
		db.onTerminate();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void ring(long id, AlarmTime time) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Alarm", NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		nm.notify((int) id, builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle("Alarm")
				.setContentText(time.localizedString(this)).setAutoCancel(true).build());
		// The ring may come early (a smart alarm): the occurrence it stands for is the one less than
		// half a day away, so the next is a day after that.
		Calendar next = time.calendar();
		if (next.getTimeInMillis() - System.currentTimeMillis() < AlarmManager.INTERVAL_HALF_DAY)
			next.add(Calendar.DAY_OF_MONTH, 1);
		schedule(this, id, next.getTimeInMillis());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}
}
