/*
 * Holds one sleep entry's id, sleep and wake times in milliseconds, and note, read from a
 * HoursProvider cursor row or set by hand. It turns them into text using the date and time formats
 * from Preferences and the default locale. RecordWrapper reads sleep and awake directly and sums
 * getHours.
 */
package com.quavoto.ghongcarpente0308.models;

import android.content.Context;
import android.database.Cursor;

import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One sleep entry.
 */
public class Record {
	private final Context context;
	private int id;
	long sleep;
	long awake;
	private String note = "";

	public Record(Context context) {
		this.context = context;
	}

	/**
	 * The cursor's current row, its columns in HoursColumn.PROJECTION order.
	 */
	public Record(Context context, Cursor c) {
		this(context);
		id = c.getInt(HoursColumn._ID_COLUMN);
		sleep = c.getLong(HoursColumn.SLEEP_COLUMN);
		awake = c.getLong(HoursColumn.AWAKE_COLUMN);
		String text = c.getString(HoursColumn.NOTE_COLUMN);
		// A null note becomes empty so that getNote(max) can always call length.
		note = text == null ? "" : text;
	}

	public int getId() {
		return id;
	}

	public String get_sleep_text() {
		return getDateFormat(context).format(new Date(sleep)) + " " + getTimeFormat(context).format(new Date(sleep));
	}

	public String get_awake_text() {
		return getDateFormat(context).format(new Date(awake)) + " " + getTimeFormat(context).format(new Date(awake));
	}

	public String getNote() {
		return note;
	}

	/** The note cut to max characters. */
	public String getNote(int max) {
		// For example, note "abcdef" with max 3 gives "abc".
		return note.length() > max ? note.substring(0, max) : note;
	}

	public void setSleepTime(long time) {
		sleep = time;
	}

	public void setAwakeTime(long time) {
		awake = time;
	}

	double getHours() {
		// Milliseconds divided by 3600000. For example, 90 minutes gives 1.5.
		return (awake - sleep) / 3600000d;
	}

	/** The duration in hours and minutes, rounded to the minute. */
	public String getDuration_text() {
		// Rounding to the minute comes first, so 7 h 59 m 40 s becomes 480 minutes and reads as 8
		// hours and 0 minutes. The singular string is used for both 0 and 1.
		long minutes = Math.round((awake - sleep) / 60000d);
		int hour = (int) (minutes / 60);
		int minute = (int) (minutes % 60);
		return context.getString(hour <= 1 ? R.string.hour : R.string.hours, hour) + " "
				+ context.getString(minute <= 1 ? R.string.minute : R.string.minutes, minute);
	}

	public static SimpleDateFormat getDateFormat(Context context) {
		// A new format is built on every call, so a changed date preference applies from the next
		// call on.
		return new SimpleDateFormat(Preferences.getDateFormat(context), Utils.getDefaultLocale());
	}

	/** The date with its weekday, for the editor's title. */
	public static SimpleDateFormat getTitleDateFormat(Context context) {
		return new SimpleDateFormat("EEEE, " + Preferences.getDateFormat(context), Utils.getDefaultLocale());
	}

	static SimpleDateFormat getTimeFormat(Context context) {
		// Chooses 24-hour time, or 12-hour time with an AM/PM marker.
		return new SimpleDateFormat(Preferences.getUse24(context) ? "HH:mm" : "hh:mm aa", Utils.getDefaultLocale());
	}

	/** Hours with one decimal, as the entry list's summary shows them. */
	public static NumberFormat getHourFormat() {
		return new DecimalFormat("0.0");
	}
}
