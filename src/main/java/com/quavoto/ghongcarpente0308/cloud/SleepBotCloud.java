package com.quavoto.ghongcarpente0308.cloud;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnotra.android.utils.BuildInfo;
import com.quavoto.ghongcarpente0308.DatabaseOpener;
import com.quavoto.ghongcarpente0308.db.AccelRecord;
import com.quavoto.ghongcarpente0308.db.DatabaseHelper;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.db.SoundRecord;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.SLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the cloud's web API. Its base address is the default preferences' API_DOMAIN
 * value, else the JVM property of that name, else BuildInfo.API_DOMAIN.
 */
public class SleepBotCloud {
	public static final String API_DOMAIN = "api_domain";
	// Least time between two limited syncs, in ms as Preferences.allowCloudSynch counts it.
	private static final int SYNC_LIMIT = 60 * 1000;

	public String error;
	private final Context context;

	public SleepBotCloud(Context context) {
		this.context = context;
	}

	private String request(String path, String type, InputStream body) throws IOException {
		String base = PreferenceManager.getDefaultSharedPreferences(context).getString(API_DOMAIN,
				System.getProperty(API_DOMAIN, BuildInfo.API_DOMAIN));
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		try {
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				OutputStream out = c.getOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = body.read(buf)) > 0; )
					out.write(buf, 0, n);
				out.close();
				body.close();
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			c.disconnect();
		}
	}

	private static InputStream json(JSONObject o) throws IOException {
		return new ByteArrayInputStream(o.toString().getBytes("UTF-8"));
	}

	private static String session(String id, String token) throws IOException {
		return "id=" + id + "&token=" + URLEncoder.encode(token, "UTF-8");
	}

	/**
	 * Signs in (an unknown email signs up); returns the reply with token and id, or null with
	 * error set.
	 */
	public JSONObject signIn(String email, String password) {
		try {
			JSONObject reply = new JSONObject(request("login", "application/json",
					json(new JSONObject().put("email", email).put("password", password))));
			error = reply.optString("error", null);
			return error == null ? reply : null;
		} catch (Exception e) {
			SLog.e("Sign in failed.", e);
			error = e.getMessage();
			return null;
		}
	}

	/**
	 * Sends the entries (with GET_ALL, so deleted ones too) and returns the parser over the reply.
	 * In simple mode only those changed since the last sync go.
	 */
	public JsonParser stream(String id, String token, Context context, int mode, boolean checkLimit,
			boolean simpleMode, DatabaseOpener opener) throws IOException, JSONException {
		if (checkLimit && !Preferences.allowCloudSynch(context, SYNC_LIMIT)) {
			return null;
		}
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		DatabaseHelper helper = opener.getDatabaseHelper();
		Uploader uploader = new Uploader(context);
		JSONArray rows = new JSONArray();
		Cursor c = context.getContentResolver().query(HoursProvider.CONTENT_URI, HoursColumn.PROJECTION,
				"GET_ALL" + (simpleMode ? HoursColumn.MODIFIED + ">?" : ""),
				simpleMode ? new String[] { String.valueOf(Preferences.getLastSyncTime(context)) } : null, null);
		try {
			while (c.moveToNext()) {
				long punch = c.getLong(HoursColumn.PUNCH_TOKEN_COLUMN);
				long sleep = c.getLong(HoursColumn.SLEEP_COLUMN);
				long awake = c.getLong(HoursColumn.AWAKE_COLUMN);
				JSONObject values = new JSONObject();
				AccelRecord accel = helper.getAccelRecord(punch, sleep, awake);
				if (accel != null) {
					values.put("movement", accel.toJSONObject());
				}
				List<SoundRecord> sounds = helper.getSoundRecords(punch, sleep, awake + 60000);
				if (!sounds.isEmpty()) {
					values.put("voice", SoundRecord.ListToJSON(sounds, uploader, helper, false));
				}
				rows.put(new JSONObject().put("sleep", gmt.format(new Date(sleep)))
						.put("awake", gmt.format(new Date(awake)))
						.put("created", gmt.format(new Date(c.getLong(HoursColumn.CREATED_COLUMN))))
						.put("modified", gmt.format(new Date(c.getLong(HoursColumn.MODIFIED_COLUMN))))
						.put("note", c.getString(HoursColumn.NOTE_COLUMN))
						.put("user", c.getInt(HoursColumn.USER_COLUMN))
						.put("rating", c.getInt(HoursColumn.RATING_COLUMN))
						.put("aid", c.getString(HoursColumn.AID_COLUMN))
						.put("utc_offset", c.getLong(HoursColumn.UTC_OFFSET_COLUMN))
						.put("deleted", c.getInt(HoursColumn.DELETED_COLUMN))
						.put("punch_token", punch)
						.put("values", values));
			}
		} finally {
			c.close();
		}
		SLog.d("Sending {} entries.", rows.length());
		JSONObject body = new JSONObject().put("categoryStart", String.valueOf(Preferences.getSleepTime(context) / 1000L))
				.put("data", rows);
		String reply = request("sync?mode=" + mode + "&" + session(id, token), "application/json", json(body));
		return new ObjectMapper().getFactory().createParser(reply);
	}

	/**
	 * Returns the remote path as "bucket:key", or an empty string with error set.
	 */
	public String upload(String id, String token, File file, String mimeType) {
		try {
			JSONObject reply = new JSONObject(request("upload?" + session(id, token) + "&name=" + URLEncoder.encode(file.getName(), "UTF-8"),
					mimeType == null ? "application/octet-stream" : mimeType, new FileInputStream(file)));
			error = reply.optString("error", null);
			return reply.optString("path", "");
		} catch (Exception e) {
			SLog.e("Upload failed.", e);
			error = e.getMessage();
			return "";
		}
	}

	/**
	 * Returns the server's latest version when newer than this build, else 0.
	 */
	public int checkUpdate(VersionChecker checker) throws IOException, JSONException {
		JSONObject reply = new JSONObject(request("version", null, null));
		checker.url = reply.optString("url");
		int version = reply.getInt("version");
		return version > BuildInfo.VERSION_INCREMENTAL ? version : 0;
	}
}
