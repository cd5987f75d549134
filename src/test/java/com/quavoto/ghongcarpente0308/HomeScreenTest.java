/*
 * Robolectric tests of the home screen in MainFragmentActivity. Each test writes preferences and
 * inserts sleep entries through HoursProvider's content resolver, then start() builds the
 * activity. The assertions read the big hour and minute figures, the alternate figure, progress
 * weights, option colours and icons, dialogs, toasts and started intents. The click and dialog
 * helpers idle the main looper after each action, so work the screen posts has run before anything
 * is checked. setUp clears the static Preferences.sPrefs and tearDown releases the ORMLite helper,
 * so neither carries into the next test.
 */
package com.quavoto.ghongcarpente0308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.angrydoughnuts.android.alarmclock.ActivityAlarmClock;
import com.angrydoughnuts.android.alarmclock.AlarmTime;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.activities.MainFragmentActivity;
import com.quavoto.ghongcarpente0308.activities.UpdateActivity;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.Functions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/**
	 * One hour in milliseconds, 60 × 60 × 1000, used to place entries relative to TODAY.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * Computed once when the class loads, so every test places its entries relative to the same
	 * start of day.
	 */
	private static final long TODAY = Functions.getTodayStartTime();
	private Application app;
	private MainFragmentActivity activity;

	@Before
	public void setUp() {
		// Robolectric gives each test a fresh application, but static fields outlive it, so the
		// cached preferences field is cleared before the test touches Preferences.
		Preferences.sPrefs = null;
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		OpenHelperManager.releaseHelper();
	}

	private void start() {
		// setup() drives the activity through create, start and resume, and the looper idle then
		// runs whatever those steps posted.
		activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns the new row's Uri, which bigTimeInTodayMode compares with the data of the edit
	 * intents the screen starts.
	 */
	private Uri insert(long sleep, long awake) {
		ContentValues values = new ContentValues();
		values.put(HoursProvider.HoursColumn.SLEEP, sleep);
		values.put(HoursProvider.HoursColumn.AWAKE, awake);
		return app.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
	}

	private TextView view(int id) {
		return (TextView) activity.findViewById(id);
	}

	private String big() {
		// The two views' texts are joined with nothing added, so an expected value like 06:00 is
		// the hour text followed by the minute text.
		return view(R.id.home_sleep_hour).getText().toString() + view(R.id.home_sleep_minute).getText();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The last shown dialog with this title; its positive button clicked when press. */
	private AlertDialog dialog(int title, boolean press) {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing count, and a later match replaces an earlier one;
			// String.valueOf lets a missing title compare as the text null instead of throwing.
			if (d.isShowing() && activity.getString(title).equals(String.valueOf(shadowOf(d).getTitle())))
				found = (AlertDialog) d;
		}
		if (press) {
			// Pressing needs a match: with none, found is still null here and the click throws.
			found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		return found;
	}

	private static int icon(TextView option) {
		// Index 1 of the compound drawables is the top one (left, top, right, bottom), and the
		// shadow reports the resource it was created from.
		return shadowOf(option.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	@Test
	public void figuresFromTheEntries() {
		Preferences.getEditor(app).putString(app.getString(R.string.pref_adv_variable_length), "2").commit();
		// Runs from one hour before TODAY to five hours after, six hours in all, which the big
		// figure shows as 06:00.
		insert(TODAY - HOUR, TODAY + 5 * HOUR);
		// Runs from 23 hours to 12.5 hours before TODAY, a 10.5-hour entry that ends before today
		// begins.
		insert(TODAY - 23 * HOUR, TODAY - 12 * HOUR - HOUR / 2);
		start();

		assertEquals("06:00", big());
		assertEquals("-2:30", view(R.id.hiddenText).getText().toString());
		assertEquals(75f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.home_progress_filled).getLayoutParams()).weight, 0.01);
		assertEquals(25f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.home_progress_empty).getLayoutParams()).weight, 0.01);
		assertEquals(View.GONE, activity.findViewById(R.id.negative).getVisibility());

		// Tapping the alternate figure swaps the two: the big figure shows 02:30 with the sign
		// moved to the separate negative view, the label becomes current debt, and today's 06:00
		// moves to the alternate place.
		click(R.id.hiddenText);
		assertEquals("02:30", big());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.negative).getVisibility());
		assertEquals(activity.getString(R.string.cp_current_debt), view(R.id.activeText).getText().toString());
		assertEquals("06:00", view(R.id.hiddenText).getText().toString());
	}

	@Test
	public void alternateNumberFollowsTheSettingOnResume() {
		String key = app.getString(R.string.pref_show_alternate_number);
		Preferences.getEditor(app).putBoolean(key, false).commit();
		ActivityController<MainFragmentActivity> screen = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		activity = screen.get();
		assertEquals(View.GONE, activity.findViewById(R.id.hiddenText).getVisibility());
		Preferences.getEditor(app).putBoolean(key, true).commit();
		// A pause and resume without recreating the activity is enough for the changed setting to
		// take effect.
		screen.pause().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hiddenText).getVisibility());
	}

	@Test
	public void optionsToggleWhileAwakeOnly() {
		start();
		// With no alarm stored, the row holding the alarm line is hidden.
		assertEquals(View.GONE, ((View) view(R.id.middle_alarm_text).getParent()).getVisibility());
		for (int id : new int[] { R.id.text_options_voice, R.id.text_options_movement }) {
			click(id);
			assertEquals(0xFF93DAFF, view(id).getCurrentTextColor());
			assertEquals(R.drawable.home_optionsselected_both, icon(view(id)));
		}
		assertTrue(Preferences.useRecordVoice(app) && Preferences.useRecordMovement(app));

		// With no alarm set, the alarm option opens ActivityAlarmClock and shows a warning toast.
		click(R.id.text_options_alarm);
		assertEquals(ActivityAlarmClock.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(activity.getString(R.string.no_alarm_set_warning), ShadowToast.getTextOfLatestToast());

		// With auto alarm on, the same tap asks whether to punch in now.
		Preferences.setAutoAlarm(app, true);
		click(R.id.text_options_alarm);
		AlertDialog ask = null;
		// This dialog is found by its message rather than its title, so the dialog helper can't
		// find it; every shown dialog is cast to AlertDialog here.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (activity.getString(R.string.auto_alarm_punch_in_now).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				ask = (AlertDialog) d;
		}
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming both turns the smart alarm on and punches in.
		assertTrue(Preferences.useSmartAlarm(app));
		assertFalse(Functions.isAwake(app));

		// After punch-in the options are locked: voice recording stays on and a toast explains
		// why.
		click(R.id.text_options_voice);
		assertTrue(Preferences.useRecordVoice(app));
		assertEquals(activity.getString(R.string.cannot_change_settings_after_punchin), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmLineAndSmartAlarmToggle() {
		Calendar at = Calendar.getInstance();
		// Calendar carries the hour past midnight into the next day, so the hour and minute stay
		// two hours ahead of now even late in the day.
		at.add(Calendar.HOUR_OF_DAY, 2);
		AlarmTime alarm = new AlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		// Stored in the alarm database before start so the home screen finds it when it builds the
		// alarm line.
		SleepBotApplication.getAlarmDb(app).newAlarm(alarm);
		start();
		TextView line = view(R.id.middle_alarm_text);
		assertEquals(View.VISIBLE, ((View) line.getParent()).getVisibility());
		assertEquals(alarm.localizedString(app), line.getText().toString());

		// With an alarm set, the alarm option turns the smart alarm on at once, and the line then
		// shows the early time, a tilde and the alarm time.
		click(R.id.text_options_alarm);
		assertTrue(Preferences.useSmartAlarm(app));
		assertEquals(0xFF93DAFF, view(R.id.text_options_alarm).getCurrentTextColor());
		assertEquals(R.drawable.home_optionsselected_both, icon(view(R.id.text_options_alarm)));
		assertEquals(alarm.earlyAlarmTime(app).localizedString(app) + " ~ " + alarm.localizedString(app), line.getText().toString());
	}

	@Test
	public void bigTimeInTodayMode() {
		// Ends two hours before TODAY, so no entry falls within today.
		insert(TODAY - 5 * HOUR, TODAY - 2 * HOUR);
		start();
		// With no entry today, tapping the big figure shows a dialog with the last punch-out time.
		click(R.id.home_sleep_hour);
		String msg = String.valueOf(shadowOf(dialog(R.string.setting_menu_home_1, false)).getMessage());
		assertTrue(msg, msg.startsWith("Last punch out: "));

		// Ends one minute after TODAY; a single entry today is opened straight for editing.
		Uri one = insert(TODAY - HOUR, TODAY + 60000);
		click(R.id.home_sleep_hour);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(one, edit.getData());

		// With two entries today, a chooser lists both and its first item is the newer entry.
		Uri two = insert(TODAY + 60000, TODAY + 120000);
		click(R.id.home_sleep_minute);
		AlertDialog chooser = dialog(R.string.edit_data, false);
		assertEquals(2, shadowOf(chooser).getItems().length);
		shadowOf(chooser).clickOnItem(0);
		assertEquals(two, shadowOf(activity).getNextStartedActivity().getData());

		// A sleep time stored three hours back makes the tap show the running time, with the
		// minute word singular for zero.
		Preferences.setSleepTime(app, System.currentTimeMillis() - 3 * HOUR);
		click(R.id.home_sleep_hour);
		AlertDialog running = dialog(R.string.setting_menu_home_1, false);
		assertTrue(String.valueOf(shadowOf(running).getMessage()).contains("3 hours 0 minute"));
		// The negative button moves the stored sleep time to now, checked to within a minute.
		running.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(System.currentTimeMillis() - Preferences.getSleepTime(app) < 60000);
	}

	@Test
	public void debtResetFromTheAutoResetDialogAndTheBigTime() {
		Preferences.getEditor(app).putString(app.getString(R.string.pref_default_display), "debt").commit();
		// An eight-hour entry that ended 64 hours before TODAY.
		insert(TODAY - 72 * HOUR, TODAY - 64 * HOUR);
		start();
		// Starting brings up the auto-reset dialog; confirming it opens the reset-debt dialog,
		// which is confirmed next.
		dialog(R.string.auto_reset_dialog_title, true);
		dialog(R.string.reset_debt_title, true);
		assertEquals(TODAY, Preferences.getResetTime(app));
		// With the reset time at TODAY no entry lies after it, so the stats come back null.
		assertNull(Functions.getStatsWithResetTime(activity));

		// Clearing the reset time lets a tap on the big figure offer the same reset again.
		Preferences.setResetTime(app, 0);
		click(R.id.home_sleep_hour);
		dialog(R.string.reset_debt_title, true);
		assertEquals(TODAY, Preferences.getResetTime(app));
	}

	@Test
	public void mainMenuStartsEachIntent() {
		start();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(6, menu.size());
		int[] ids = { R.id.menu_help, R.id.menu_share_app, R.id.menu_donate, R.id.menu_update, R.id.menu_reset_screen, R.id.menu_twitter_follow };
		Intent[] started = new Intent[ids.length];
		// Each item is selected in turn and the intent it started is stored at the same index as
		// its id.
		for (int i = 0; i < ids.length; i++) {
			activity.onOptionsItemSelected(menu.findItem(ids[i]));
			started[i] = shadowOf(activity).getNextStartedActivity();
		}
		// Help wraps a mail intent inside EXTRA_INTENT whose body carries hardware details.
		Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Hardware Info"));
		assertEquals(Intent.ACTION_SEND, ((Intent) started[1].getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals(activity.getString(R.string.paypal_usd), started[2].getDataString());
		assertEquals(UpdateActivity.class.getName(), started[3].getComponent().getClassName());
		// Reset screen opens the app details settings, naming the package both in an extra and in
		// the package: data URI.
		assertEquals(activity.getString(R.string.pkg_name), started[4].getStringExtra("com.android.settings.ApplicationPkgName"));
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started[4].getAction());
		assertEquals("package:" + activity.getString(R.string.pkg_name), started[4].getDataString());
		assertTrue(started[5].getDataString().contains("twitter.com"));
	}
}
