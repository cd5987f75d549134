/*
 * Keeps a cloud session in one private shared-preferences file: an access token and a numeric id,
 * plus a device hash that is set separately. `save` writes the token and id, and `restore` copies
 * them into a `BasicSleepBotCloud` account. A session counts as valid only when a token string is
 * stored. `clear` empties the whole file, so it also removes the device hash.
 */
package com.quavoto.ghongcarpente0308.cloud;

import android.content.Context;
import android.content.SharedPreferences;

public class SleepBotSessionStore {
	public static final String KEY = "sleepbot_session";
	public static final String TOKEN = "sleepbot_access_token";
	public static final String EXPIRES = "sleepbot_expires";
	public static final String HASH = "sleepbot_device_hash";
	private static final String ID = "sleepbot_id";

	/**
	 * Saves the session in the application's shared preferences.
	 */
	public static boolean save(String token, int id, Context context) {
		// `commit` writes synchronously and returns whether the write reached storage, so `save`
		// reports real persistence and not just a queued edit.
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, token);
		editor.putInt(ID, id);
		return editor.commit();
	}

	/**
	 * Gets the session data from the application's shared preferences.
	 */
	private static SharedPreferences getSavedSession(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}

	public static boolean restore(BasicSleepBotCloud account, Context context) {
		SharedPreferences savedSession = getSavedSession(context);
		// Missing keys come back as a null token and id 0, so restoring before any `save` gives an
		// empty account without throwing.
		account.setAccessToken(savedSession.getString(TOKEN, null));
		account.setID(savedSession.getInt(ID, 0));

		// Validity is read again from preferences, not from the account, and depends only on the
		// token being non-null.
		return isSessionValid(context);
	}

	public static boolean isSessionValid(Context c) {
		return getSavedSession(c).getString(TOKEN, null) != null;
	}

	public static int getCurrentID(Context context) {
		// Returns 0 when no session has been saved.
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getInt(ID, 0);
	}

	public static String getCurrentToken(Context context) {
		// Unlike `isSessionValid`, a missing token gives "" here rather than null.
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(TOKEN, "");
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		// Removes every key in this file, including the device hash from `setDeviceHash`, not only
		// the token and id.
		editor.clear();
		editor.commit();
	}

	public static String getDeviceHash(Context context) {
		// Stays null until `setDeviceHash` stores a value; `save` leaves it alone, but `clear`
		// removes it.
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(HASH, null);
	}

	public static void setDeviceHash(Context context, String udid) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(HASH, udid);
		editor.commit();
	}
}
