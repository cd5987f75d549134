/*
 * Creates the one table HoursProvider uses, building its columns from HoursColumn.PROJECTION so
 * that the table and the projection keep the same order. _ID is the autoincrement key, the note,
 * AID and calendar-name columns are TEXT and every other column is INTEGER.
 */
package com.quavoto.ghongcarpente0308.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;

/**
 * HoursProvider's database: one table of sleep entries, its columns in
 * HoursColumn.PROJECTION order.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "hours.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + HoursProvider.HOURS_TABLE + " ("
				+ HoursColumn._ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
		// Index 0 is skipped because the key column is already written above, so PROJECTION must
		// list _ID first.
		for (int i = 1; i < HoursColumn.PROJECTION.length; i++) {
			String column = HoursColumn.PROJECTION[i];
			// Only these three columns become TEXT, so a new string column must be named here or
			// it is created as INTEGER.
			boolean text = column.equals(HoursColumn.NOTE) || column.equals(HoursColumn.AID)
					|| column.equals(HoursColumn.CAL_NAME);
			sql.append(", ").append(column).append(text ? " TEXT" : " INTEGER");
		}
		db.execSQL(sql.append(")").toString());
	}

	/**
	 * With nothing done here, raising DATABASE_VERSION leaves the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
