/*
 * Provides the shared fixture and helpers for the entry list and editor tests. Before each test it
 * clears the cached preferences and the Facebook session, runs AsyncTask background work inline
 * and reports external storage as mounted. After each test it releases the OrmLite helper.
 * Subclasses use the helpers to insert rows, read back the remaining rows as one string, and
 * answer the date, time and confirmation dialogs that the screens open.
 */
package com.quavoto.ghongcarpente0308.entries;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.models.Preferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Set-up shared by the entry list and editor tests: a fresh state and entries in the provider. */
abstract class EntriesBase {
	/**
	 * HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
	 */
	static final long HOUR = 3600000L, DAY = 24 * HOUR;

	@Before
	public void setUp() {
		Preferences.sPrefs = null;
		Session.setActiveSession(null);
		// AsyncTask background work runs on the calling thread. Results posted back to the main
		// looper still need an idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The export and share paths write files to external storage, and they need it reported as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		OpenHelperManager.releaseHelper();
	}

	static void useBuiltInPickers() {
		// Stores true under the key "93" in the default preferences. commit writes it
		// synchronously, before the next activity reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("93", true).commit();
	}

	/**
	 * Column names are given as raw strings, and the token is supplied so tests can tie sensor
	 * data or assertions to a row.
	 */
	static Uri insert(long sleep, long awake, long token) {
		ContentValues v = new ContentValues();
		v.put("sleep", sleep);
		v.put("awake", awake);
		v.put("punch_token", token);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(HoursProvider.CONTENT_URI, v);
	}

	/** The rows of the table that are not deleted, as "sleep awake note rating". */
	static String rows() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(HoursProvider.CONTENT_URI,
				HoursProvider.HoursColumn.PROJECTION, null, null, null);
		StringBuilder b = new StringBuilder();
		// Reads columns 1, 2, 3 and 10 of the provider's projection. The empty string means no
		// rows are left.
		while (c.moveToNext())
			b.append(c.getLong(1)).append(' ').append(c.getLong(2)).append(' ').append(c.getString(3)).append(' ').append(c.getInt(10)).append(';');
		c.close();
		return b.toString();
	}

	/** Sets the latest date or time picker to the values given and presses its OK button. */
	static void pick(int... v) {
		// Idling first lets the dialog opened by the previous click be shown, so getLatestDialog
		// returns it.
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		// For a date dialog v is year, month and day, with the month 0-based as in Calendar. For a
		// time dialog v is hour and minute.
		if (d instanceof android.app.DatePickerDialog)
			((android.app.DatePickerDialog) d).updateDate(v[0], v[1], v[2]);
		else
			((android.app.TimePickerDialog) d).updateTime(v[0], v[1]);
		((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's listener finish updating the screen before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	static void click(Dialog d, int which) {
		((android.app.AlertDialog) d).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}
}
