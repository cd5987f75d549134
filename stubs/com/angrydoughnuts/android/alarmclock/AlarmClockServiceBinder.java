// Stand-in for the alarm clock library's service connection (com.angrydoughnuts.android.alarmclock.AlarmClockServiceBinder).
package com.angrydoughnuts.android.alarmclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AlarmClockServiceBinder {
	private final Context context;
	private boolean bound;
	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public AlarmClockServiceBinder(Context context) {
		this.context = context;
	}

	public void bind() {
		bound = context.bindService(new Intent(context, AlarmClockService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void unbindWait() {
		if (bound)
			context.unbindService(connection);
		bound = false;
	}

	/** Sets the alarm to ring that many seconds from now. */
	public void scheduleAlarmSecondsFromNow(long id, int seconds) {
		AlarmClockService.schedule(context, id, System.currentTimeMillis() + seconds * 1000L);
	}
}
