// Stand-in for the alarm clock library's stored alarm (com.angrydoughnuts.android.alarmclock.AlarmInfo).
package com.angrydoughnuts.android.alarmclock;

public class AlarmInfo {
	private final AlarmTime time;
	final boolean enabled;

	public AlarmInfo(AlarmTime time, boolean enabled) {
		this.time = time;
		this.enabled = enabled;
	}

	public AlarmTime getTime() {
		return time;
	}
}
