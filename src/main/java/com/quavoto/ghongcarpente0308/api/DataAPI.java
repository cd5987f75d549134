package com.quavoto.ghongcarpente0308.api;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.utils.SLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entries for an approved caller of IntentAPI, as a JSON array. The extras "from" and "to"
 * (epoch ms) limit them by awake time.
 */
public class DataAPI {
	private final Activity activity;

	public DataAPI(Activity activity) {
		this.activity = activity;
	}

	public String exec(Intent intent) throws JSONException {
		String selection = HoursColumn.AWAKE + ">=? AND " + HoursColumn.AWAKE + "<=?";
		String[] args = { String.valueOf(intent.getLongExtra("from", 0L)),
				String.valueOf(intent.getLongExtra("to", Long.MAX_VALUE)) };
		JSONArray entries = new JSONArray();
		Cursor c = activity.getContentResolver().query(HoursProvider.CONTENT_URI, HoursColumn.PROJECTION,
				selection, args, HoursColumn.AWAKE);
		try {
			while (c.moveToNext()) {
				entries.put(new JSONObject()
						.put("id", c.getLong(HoursColumn._ID_COLUMN))
						.put(HoursColumn.SLEEP, c.getLong(HoursColumn.SLEEP_COLUMN))
						.put(HoursColumn.AWAKE, c.getLong(HoursColumn.AWAKE_COLUMN))
						.put(HoursColumn.NOTE, c.getString(HoursColumn.NOTE_COLUMN))
						.put(HoursColumn.RATING, c.getInt(HoursColumn.RATING_COLUMN)));
			}
		} finally {
			c.close();
		}
		SLog.d("DataAPI: {} entries", entries.length());
		return entries.toString();
	}
}
