package com.quavoto.ghongcarpente0308.models;

import android.content.Context;
import android.database.Cursor;

import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.utils.Functions;

import java.util.Calendar;
import java.util.HashSet;

/**
 * Sums the entries of cur (rows in HoursColumn.PROJECTION order, newest first) that woke after
 * a time. includeToday tells whether today, which is not over yet, is counted.
 */
public class Statistics {
	private final Context context;
	public Cursor cur;
	public double total_hours;
	private long from;
	// Local midnights of the days on which a counted entry woke.
	private final HashSet<Long> days = new HashSet<Long>();

	public Statistics(Context context) {
		this.context = context;
	}

	/**
	 * Sums into total_hours the hours of the entries that woke after from (and before today unless
	 * includeToday). Returns how many entries it counted.
	 */
	public int doStatAfter(long from, boolean includeToday) {
		this.from = from;
		total_hours = 0;
		days.clear();
		if (cur == null || !cur.moveToFirst())
			return 0;
		long today = Functions.getTodayStartTime();
		int count = 0;
		do {
			long awake = cur.getLong(HoursColumn.AWAKE_COLUMN);
			if (awake <= from)
				break;
			if (!includeToday && awake >= today)
				continue;
			total_hours += (awake - cur.getLong(HoursColumn.SLEEP_COLUMN)) / 3600000d;
			days.add(dayStart(awake));
			count++;
		} while (cur.moveToNext());
		return count;
	}

	/**
	 * The optimal hours for each day from the day of from to yesterday (today too with
	 * includeToday), less the hours slept.
	 */
	public double getDebt(boolean includeToday) {
		long count = Math.round((Functions.getTodayStartTime() - dayStart(from)) / 86400000d);
		if (includeToday)
			count++;
		return count * Preferences.getOptimalHour(context) - total_hours;
	}

	/**
	 * True when a day after the day of from, up to yesterday (today too with includeToday), has no
	 * counted entry: the debt then holds days that were not tracked.
	 */
	public boolean needReset(boolean includeToday) {
		long today = Functions.getTodayStartTime();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(dayStart(from));
		day.add(Calendar.DAY_OF_MONTH, 1);
		for (; day.getTimeInMillis() < today || (includeToday && day.getTimeInMillis() == today);
				day.add(Calendar.DAY_OF_MONTH, 1)) {
			if (!days.contains(day.getTimeInMillis()))
				return true;
		}
		return false;
	}

	private static long dayStart(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
