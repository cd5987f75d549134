package com.quavoto.ghongcarpente0308.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quavoto.ghongcarpente0308.DatabaseOpener;
import com.quavoto.ghongcarpente0308.db.AccelRecord;
import com.quavoto.ghongcarpente0308.db.DatabaseHelper;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.db.SoundRecord;
import com.quavoto.ghongcarpente0308.db.Synchronizer;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteBackup {

	/**
	 * Inserts the server's row, or updates the local copy of it (same user and creation time) when
	 * the server's copy was modified later, and restores its movement and sound data.
	 */
	public static void restoreOneFromSync(Context context, JSONObject row, int movementId, int voiceId,
			DatabaseOpener opener, SimpleDateFormat gmt, int userId) throws JSONException, ParseException {
		Synchronizer.Entry remote = new Synchronizer.Entry();
		remote.user = String.valueOf(row.optInt("user", userId));
		remote.sleep = gmt.parse(row.getString("sleep")).getTime();
		remote.awake = gmt.parse(row.getString("awake")).getTime();
		remote.created_date = gmt.parse(row.getString("created")).getTime();
		remote.modified_date = gmt.parse(row.getString("modified")).getTime();
		long token = row.optLong("punch_token", remote.created_date);

		ContentValues values = new ContentValues();
		values.put(HoursColumn.SLEEP, remote.sleep);
		values.put(HoursColumn.AWAKE, remote.awake);
		values.put(HoursColumn.NOTE, row.optString("note"));
		values.put(HoursColumn.USER, Integer.valueOf(remote.user));
		values.put(HoursColumn.CREATED, remote.created_date);
		values.put(HoursColumn.MODIFIED, remote.modified_date);
		values.put(HoursColumn.RATING, row.optInt("rating", -1));
		values.put(HoursColumn.AID, row.optString("aid"));
		values.put(HoursColumn.UTC_OFFSET, row.optLong("utc_offset"));
		values.put(HoursColumn.DELETED, row.optInt("deleted"));
		values.put(HoursColumn.PUNCH_TOKEN, token);

		ContentResolver resolver = context.getContentResolver();
		DatabaseHelper helper = opener.getDatabaseHelper();
		// Rows carry whole seconds, so the local times are compared in whole seconds too.
		Cursor c = resolver.query(HoursProvider.CONTENT_URI, HoursColumn.PROJECTION,
				"GET_ALL" + HoursColumn.CREATED + " BETWEEN ? AND ? AND " + HoursColumn.USER + "=?",
				new String[] { String.valueOf(remote.created_date), String.valueOf(remote.created_date + 999), remote.user }, null);
		try {
			if (c.moveToFirst()) {
				Synchronizer.Entry local = new Synchronizer.Entry();
				local.user = c.getString(HoursColumn.USER_COLUMN);
				local.created_date = c.getLong(HoursColumn.CREATED_COLUMN) / 1000 * 1000;
				local.modified_date = c.getLong(HoursColumn.MODIFIED_COLUMN) / 1000 * 1000;
				if (local.compareTo(remote) != 1) {
					return;
				}
				long oldToken = c.getLong(HoursColumn.PUNCH_TOKEN_COLUMN);
				helper.deleteAccelRecords(oldToken);
				helper.deleteSoundRecords(oldToken, c.getLong(HoursColumn.SLEEP_COLUMN), c.getLong(HoursColumn.AWAKE_COLUMN) + 60000);
				resolver.update(ContentUris.withAppendedId(HoursProvider.CONTENT_URI, c.getLong(HoursColumn._ID_COLUMN)), values, null, null);
			} else {
				resolver.insert(HoursProvider.CONTENT_URI, values);
			}
		} finally {
			c.close();
		}

		JSONObject data = row.optJSONObject("values");
		JSONObject movement = data == null ? null : data.optJSONObject(String.valueOf(movementId));
		if (movement != null) {
			JSONArray ary = movement.getJSONArray("data");
			AccelRecord r = new AccelRecord();
			r.setDataFromJson(ary, token, movement.getLong("start"), movement.getInt("interval"), 0, ary.length() - 1);
			helper.saveAccelRecord(r);
		}
		JSONObject voice = data == null ? null : data.optJSONObject(String.valueOf(voiceId));
		if (voice != null) {
			SoundRecord.JSONToList(voice, helper, token);
		}
	}
}
