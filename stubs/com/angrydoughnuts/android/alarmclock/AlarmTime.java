// Stand-in for the alarm clock library's alarm time (com.angrydoughnuts.android.alarmclock.AlarmTime):
// an hour and minute of the day that rings daily.
package com.angrydoughnuts.android.alarmclock;

import android.content.Context;
import android.text.format.DateFormat;

import com.quavoto.ghongcarpente0308.models.Preferences;

import java.util.Calendar;

public class AlarmTime {
	final int hour, minute;

	public AlarmTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	/** The next time it rings: today if still ahead, else tomorrow. */
	public Calendar calendar() {
		Calendar now = Calendar.getInstance();
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (!c.after(now))
			c.add(Calendar.DAY_OF_MONTH, 1);
		return c;
	}

	public long timeUntil() {
		return calendar().getTimeInMillis() - System.currentTimeMillis();
	}

	public String localizedString(Context context) {
		return DateFormat.getTimeFormat(context).format(calendar().getTime());
	}

	/** The start of the smart-alarm window: this time less the smart alarm interval. */
	public AlarmTime earlyAlarmTime(Context context) {
		Calendar c = calendar();
		c.add(Calendar.MINUTE, -Preferences.getSmartAlarmInterval(context));
		return new AlarmTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
}
