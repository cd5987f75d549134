package com.quavoto.ghongcarpente0308.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The movement and sound records of the sleep entries. SQL errors are thrown as
 * RuntimeExceptions; a closed helper throws IllegalStateException.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "sensors.db";
	private static final int DATABASE_VERSION = 1;

	private Dao<AccelRecord, Integer> accelDao;
	private Dao<SoundRecord, Integer> soundDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, AccelRecord.class);
			TableUtils.createTable(connectionSource, SoundRecord.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	private Dao<AccelRecord, Integer> accelDao() throws SQLException {
		if (accelDao == null)
			accelDao = getDao(AccelRecord.class);
		return accelDao;
	}

	private Dao<SoundRecord, Integer> soundDao() throws SQLException {
		if (soundDao == null)
			soundDao = getDao(SoundRecord.class);
		return soundDao;
	}

	/** The latest movement record of the token, or null. */
	public AccelRecord getAccelRecord(long token) {
		try {
			return accelDao().queryBuilder().orderBy("startTime", false)
					.where().eq("token", token).queryForFirst();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * One record holding the token's movement values from sleep to awake, or null when there are
	 * none.
	 */
	public AccelRecord getAccelRecord(long token, long sleep, long awake) {
		List<AccelRecord> list;
		try {
			list = accelDao().queryBuilder().orderBy("startTime", true)
					.where().eq("token", token).and().le("startTime", awake).query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		AccelRecord merged = null;
		for (AccelRecord r : list) {
			ArrayList<Long> times = r.getTimes();
			ArrayList<Integer> values = r.getValues();
			for (int i = 0; i < times.size(); i++) {
				long time = times.get(i);
				if (time < sleep || time > awake)
					continue;
				if (merged == null) {
					merged = new AccelRecord(token);
					merged.startTime = time;
					merged.interval = r.interval;
				}
				merged.put(time, values.get(i));
			}
		}
		return merged;
	}

	/** The token's sound records starting from from to to, by start time. */
	public List<SoundRecord> getSoundRecords(long token, long from, long to) {
		try {
			return soundDao().queryBuilder().orderBy("startTime", true)
					.where().eq("token", token).and().between("startTime", from, to).query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void saveAccelRecord(AccelRecord record) {
		record.storeData();
		try {
			accelDao().createOrUpdate(record);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void saveSoundRecord(SoundRecord record) {
		saveSoundRecord(record, false);
	}

	/**
	 * Stores the record; with update, the record is one read from here and its row is updated.
	 */
	public void saveSoundRecord(SoundRecord record, boolean update) {
		record.storeData();
		try {
			if (update)
				soundDao().update(record);
			else
				soundDao().createOrUpdate(record);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void deleteAccelRecords(long token) {
		try {
			DeleteBuilder<AccelRecord, Integer> delete = accelDao().deleteBuilder();
			delete.where().eq("token", token);
			delete.delete();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/** Deletes the token's sound records starting from from to to. */
	public void deleteSoundRecords(long token, long from, long to) {
		try {
			DeleteBuilder<SoundRecord, Integer> delete = soundDao().deleteBuilder();
			delete.where().eq("token", token).and().between("startTime", from, to);
			delete.delete();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		super.close();
		accelDao = null;
		soundDao = null;
	}
}
