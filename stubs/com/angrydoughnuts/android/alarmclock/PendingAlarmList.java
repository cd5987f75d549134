// Stand-in for the alarm clock library's list of pending alarms (com.angrydoughnuts.android.alarmclock.PendingAlarmList).
package com.angrydoughnuts.android.alarmclock;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

public class PendingAlarmList {
	private final Map<Long, AlarmTime> alarms = new LinkedHashMap<Long, AlarmTime>();

	public PendingAlarmList(Context context) {
	}

	/** The flag is taken in the library's form; this list has no use for it. */
	public void put(long id, AlarmTime time, boolean flag) {
		alarms.put(id, time);
	}

	/** The ids that ring at the soonest time, or null when none is pending. */
	public TreeSet<Long> nextAlarmIds() {
		AlarmTime next = nextAlarmTime();
		if (next == null)
			return null;
		TreeSet<Long> ids = new TreeSet<Long>();
		for (Map.Entry<Long, AlarmTime> e : alarms.entrySet())
			if (e.getValue().hour == next.hour && e.getValue().minute == next.minute)
				ids.add(e.getKey());
		return ids;
	}

	/** The soonest pending alarm time, or null when none is pending. */
	public AlarmTime nextAlarmTime() {
		AlarmTime next = null;
		for (AlarmTime t : alarms.values())
			if (next == null || t.calendar().before(next.calendar()))
				next = t;
		return next;
	}
}
