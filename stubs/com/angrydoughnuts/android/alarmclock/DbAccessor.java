// Stand-in for the alarm clock library's database (com.angrydoughnuts.android.alarmclock.DbAccessor):
// alarms kept in SQLite (table alarms: id, hour, minute, enabled).
package com.angrydoughnuts.android.alarmclock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DbAccessor extends SQLiteOpenHelper {
	public DbAccessor(Context context) {
		super(context, "alarmclock.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE alarms (id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, minute INTEGER, enabled INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Long> getEnabledAlarms() {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = getReadableDatabase().query("alarms", new String[] { "id" }, "enabled = ?", new String[] { "1" }, null, null, "id");
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	/** The alarm with this id, or null when there is none. */
	public AlarmInfo readAlarmInfo(long id) {
		Cursor c = getReadableDatabase().query("alarms", new String[] { "hour", "minute", "enabled" }, "id = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		AlarmInfo info = c.moveToFirst() ? new AlarmInfo(new AlarmTime(c.getInt(0), c.getInt(1)), c.getInt(2) == 1) : null;
		c.close();
		return info;
	}

	/** Stores a new enabled alarm and returns its id. */
	public long newAlarm(AlarmTime time) {
		return getWritableDatabase().insert("alarms", null, values(new AlarmInfo(time, true)));
	}

	public void writeAlarmInfo(long id, AlarmInfo info) {
		getWritableDatabase().update("alarms", values(info), "id = ?", new String[] { String.valueOf(id) });
	}

	private static ContentValues values(AlarmInfo info) {
		ContentValues v = new ContentValues();
		v.put("hour", info.getTime().hour);
		v.put("minute", info.getTime().minute);
		v.put("enabled", info.enabled ? 1 : 0);
		return v;
	}

	public void onTerminate() {
		close();
	}
}
