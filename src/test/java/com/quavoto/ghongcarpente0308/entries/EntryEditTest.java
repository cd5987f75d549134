/*
 * Drives EntryEditActivity both when adding an entry and when editing one, checking the rows that
 * HoursProvider ends up holding. A new entry is written to a row as soon as the screen opens, and
 * that row must vanish on cancel, back or the discard menu item. An edited row must return to its
 * old values on revert or back. The tests also cover both kinds of picker, the duration text,
 * refusal of a wake time before sleep, delete with confirmation, sharing a picture and the sensor
 * graphs with their zoomed screen. Expected times are built by at() from local midnight today.
 */
package com.quavoto.ghongcarpente0308.entries;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.jalnotra.android.utils.BuildInfo;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.activities.EntryEditActivity;
import com.quavoto.ghongcarpente0308.activities.MainFragmentActivity;
import com.quavoto.ghongcarpente0308.activities.ZoomedSensorGraphs;
import com.quavoto.ghongcarpente0308.db.AccelRecord;
import com.quavoto.ghongcarpente0308.db.DatabaseHelper;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.db.SoundRecord;
import com.quavoto.ghongcarpente0308.views.GraphView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EntryEditTest extends EntriesBase {
	private final Calendar day = Calendar.getInstance();
	private ActivityController<? extends EntryEditActivity> ctl;
	private EntryEditActivity e;

	{
		// The instance initializer moves day to today's local midnight, the base for every at()
		// call.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
	}

	/** Today at the given hour and minute, days days away. */
	private long at(int days, int hour, int minute) {
		// For example, at(-1, 22, 30) is midnight minus 86,400,000 ms plus 81,000,000 ms, which is
		// 22:30 yesterday.
		return day.getTimeInMillis() + days * DAY + hour * HOUR + minute * 60000L;
	}

	private void open(String action, Uri uri) {
		ctl = Robolectric.buildActivity(EntryEditActivity.class, new Intent(action, uri)).setup();
		e = ctl.get();
	}

	private void tap(int id) {
		e.findViewById(id).performClick();
	}

	private String duration(int h, int m) {
		// Uses the singular string for 0 or 1 and the plural otherwise, matching the editor's
		// duration text, so duration(7, 45) gives hours followed by minutes.
		return e.getString(h <= 1 ? R.string.hour : R.string.hours, h) + " " + e.getString(m <= 1 ? R.string.minute : R.string.minutes, m);
	}

	@Test
	public void addFromListWithLibraryPickersAndSave() {
		MainFragmentActivity m = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		m.findViewById(R.id.add_data).performClick();
		// The add button only starts an ACTION_INSERT intent, and the test replays its action and
		// data in a new editor.
		Intent add = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		open(add.getAction(), add.getData());
		Calendar y = Calendar.getInstance();
		y.add(Calendar.DATE, -1);
		tap(R.id.sleepdateDisplay);
		pick(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH));
		tap(R.id.sleep_time_Display);
		pick(22, 30);
		tap(R.id.awake_time_Display);
		pick(6, 15);
		// 22:30 yesterday to 06:15 today is 7 h 45 min.
		assertEquals(duration(7, 45), ((TextView) e.findViewById(R.id.editor_duration)).getText().toString());
		((EditText) e.findViewById(R.id.note)).setText("slept well");
		((RatingBar) e.findViewById(R.id.save_sleep_rating_bar)).setRating(4);
		tap(R.id.save);
		assertTrue(e.isFinishing());
		assertEquals(at(-1, 22, 30) + " " + at(0, 6, 15) + " slept well 4;", rows());
	}

	@Test
	public void newEntryGoesOnCancelBackOrDiscard() {
		for (int way = 0; way < 3; way++) {
			open(Intent.ACTION_INSERT, HoursProvider.CONTENT_URI);
			assertEquals(1, rows().split(";").length);
			if (way == 0)
				tap(R.id.cancel);
			else if (way == 1)
				e.onBackPressed();
			else
				shadowOf(e).clickMenuItem(2);
			// Each way of leaving ends the same: once the activity pauses, the table is empty.
			ctl.pause();
			assertEquals("", rows());
		}
	}

	@Test
	public void rotatingNewEntryKeepsItsOneRow() {
		open(Intent.ACTION_INSERT, HoursProvider.CONTENT_URI);
		((EditText) e.findViewById(R.id.note)).setText("kept");
		// After recreation the note typed before is already in the single row, so state survives
		// through the row itself.
		e = ctl.recreate().get();
		assertEquals(1, rows().split(";").length);
		assertTrue(rows().contains("kept"));
		tap(R.id.cancel);
		ctl.pause();
		assertEquals("", rows());
	}

	@Test
	public void insertGivingNoRowFinishes() {
		// Under the authority "none", a provider whose insert yields no row makes the editor
		// finish during create.
		ShadowContentResolver.registerProviderInternal("none", new HoursProvider() {
			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}
		});
		e = Robolectric.buildActivity(EntryEditActivity.class, new Intent(Intent.ACTION_INSERT, Uri.parse("content://none/hours"))).create().get();
		assertTrue(e.isFinishing());
	}

	@Test
	public void editWithBuiltInPickersFollowsDurationAndRefusesWakeBeforeSleep() {
		useBuiltInPickers();
		// The row runs from 23:00 yesterday to 07:00 today, which is 8 h. Moving the awake time to
		// 05:00 then makes it 6 h.
		open(Intent.ACTION_EDIT, insert(at(-1, 23, 0), at(0, 7, 0), 5));
		TextView durationView = e.findViewById(R.id.editor_duration);
		assertEquals(duration(8, 0), durationView.getText().toString());
		tap(R.id.awake_time_Display);
		pick(5, 0);
		assertEquals(duration(6, 0), durationView.getText().toString());
		Calendar before = Calendar.getInstance();
		before.add(Calendar.DATE, -2);
		tap(R.id.awakedateDisplay);
		// Moving the awake date two days back puts waking before sleep: the error line shows and
		// Save is disabled.
		pick(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
		assertEquals(View.VISIBLE, e.findViewById(R.id.error_message_line).getVisibility());
		assertFalse(e.findViewById(R.id.save).isEnabled());
		tap(R.id.sleepdateDisplay);
		pick(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
		tap(R.id.sleep_time_Display);
		// The sleep is now 21:45 two days ago, and the saved row puts awake at 05:00 the next day.
		// That is 7 h 15 min, and the error clears.
		pick(21, 45);
		assertEquals(View.GONE, e.findViewById(R.id.error_message_line).getVisibility());
		assertEquals(duration(7, 15), durationView.getText().toString());
		((EditText) e.findViewById(R.id.note)).setText("n");
		tap(R.id.save);
		// No rating was touched here, and the editor saved it as 0.
		assertEquals(at(-2, 21, 45) + " " + at(-1, 5, 0) + " n 0;", rows());
	}

	@Test
	public void revertAndBackRestoreDeleteRemoves() {
		Uri uri = insert(at(-1, 23, 0), at(0, 7, 0), 5);
		String original = rows();
		for (int way = 0; way < 2; way++) {
			open(Intent.ACTION_EDIT, uri);
			((EditText) e.findViewById(R.id.note)).setText("changed");
			// A pause writes the changed note into the row, which is why the row changes before
			// revert or back restores it.
			ctl.pause().resume();
			assertTrue(rows().contains("changed"));
			if (way == 0)
				shadowOf(e).clickMenuItem(1);
			else
				e.onBackPressed();
			ctl.pause();
			assertEquals(original, rows());
		}
		open(Intent.ACTION_EDIT, uri);
		// Menu item 3 removes the row with no confirmation. The delete button below first asks,
		// and only the positive answer deletes and finishes.
		shadowOf(e).clickMenuItem(3);
		assertEquals("", rows());
		open(Intent.ACTION_EDIT, insert(at(-1, 23, 0), at(0, 7, 0), 6));
		tap(R.id.delete);
		click(ShadowAlertDialog.getLatestAlertDialog(), Dialog.BUTTON_POSITIVE);
		assertTrue(e.isFinishing());
		assertEquals("", rows());
	}

	@Test
	public void shareSavesPictureAndOpensChooser() {
		open(Intent.ACTION_EDIT, insert(at(-1, 23, 0), at(0, 7, 0), 5));
		shadowOf(e).clickMenuItem(4);
		// Advances the main looper clock by 50 ms so delayed work from the share item runs before
		// the chooser is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// The chooser wraps the share intent in EXTRA_INTENT. Its stream URI points to the PNG
		// file that was written.
		Intent share = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(png.length() > 0);
	}

	@Test
	public void graphsOpenZoomedScreenThatSavesThem() throws Exception {
		long sleep = at(-1, 23, 0);
		DatabaseHelper h = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		AccelRecord a = new AccelRecord();
		// Token 7 ties the data to the row inserted below. The movement starts at sleep (in
		// seconds), one sound record a minute later and another 3 h later.
		a.setDataFromJson(new JSONArray("[0.1,0.5,0.9,0.2]"), 7, sleep / 1000, 60, 0, 3);
		h.saveAccelRecord(a);
		SoundRecord s = new SoundRecord();
		s.setDataFromJson(new JSONArray("[0.3,0.7]"), 7, sleep / 1000 + 60, 60, 0, 1);
		h.saveSoundRecord(s);
		SoundRecord later = new SoundRecord();
		later.setDataFromJson(new JSONArray("[0.2,0.9,0.1]"), 7, sleep / 1000 + 3 * 3600, 60, 0, 2);
		h.saveSoundRecord(later);
		Uri uri = insert(sleep, at(0, 7, 0), 7);
		open(Intent.ACTION_EDIT, uri);
		ViewGroup graphs = e.findViewById(R.id.graphs);
		// The graph area holds two children, the second being a GraphView. A click opens the
		// zoomed screen for the same entry URI.
		assertEquals(2, graphs.getChildCount());
		assertTrue(graphs.getChildAt(1) instanceof GraphView);
		graphs.performClick();
		Intent zoom = shadowOf(e).getNextStartedActivity();
		assertEquals(uri, zoom.getData());
		ZoomedSensorGraphs z = Robolectric.buildActivity(ZoomedSensorGraphs.class, zoom).setup().get();
		// One slot a minute from sleep + 1 min to sleep + 3 h 2 min: the later peak, at 3 h 1 min, is slot 180 of 182.
		Field values = GraphView.class.getDeclaredField("values");
		values.setAccessible(true);
		float[] sound = (float[]) values.get(((ViewGroup) ((ViewGroup) z.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1));
		assertEquals(182, sound.length);
		// The peak 0.9 is scaled to short range: 0.9 × 32767 = 29,490.3, which rounds to 29,490.
		assertEquals(Math.round(0.9 * Short.MAX_VALUE), sound[180], 0);
		shadowOf(z).clickMenuItem(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.VISIBLE, d.getButton(Dialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.VISIBLE, d.getButton(Dialog.BUTTON_NEUTRAL).getVisibility());
		// Menu item 1 saved one file in the graph directory, and its dialog offers both a positive
		// and a neutral button.
		assertEquals(1, BuildInfo.dirGraph().list().length);
		// With no viewer installed, the error dialog still gets the screen's window token.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(d, Dialog.BUTTON_POSITIVE);
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(z.getString(R.string.error_intent_empty_msg), shadowOf(none).getMessage().toString());
		assertNotNull(none.getWindow().getAttributes().token);
	}
}
