/*
 * Robolectric tests of a first launch: the home figures, options and push button on an empty
 * store, the list page with its hint, entries shown on home, in the list and in the stats dialog,
 * and the app locale switched to English. setUp runs AsyncTask work inline on the calling thread
 * through Runnable::run, so loaded data is in place when the looper goes idle.
 */
package com.quavoto.ghongcarpente0308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.activities.MainFragmentActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final long HOUR = 3600000L;

	@Before
	public void setUp() {
		Preferences.sPrefs = null;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		OpenHelperManager.releaseHelper();
	}

	private MainFragmentActivity start() {
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static String text(MainFragmentActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void insert(long sleep, long awake) {
		ContentValues values = new ContentValues();
		values.put(HoursProvider.HoursColumn.SLEEP, sleep);
		values.put(HoursProvider.HoursColumn.AWAKE, awake);
		RuntimeEnvironment.getApplication().getContentResolver().insert(HoursProvider.CONTENT_URI, values);
	}

	@Test
	public void startShowsHomeThenEmptyList() {
		MainFragmentActivity activity = start();
		// A fresh install has nothing recorded, so every figure reads zero and the button shows
		// the sleep image.
		assertEquals("Today's sleep", text(activity, R.id.activeText));
		assertEquals("00:00", text(activity, R.id.home_sleep_hour) + text(activity, R.id.home_sleep_minute));
		assertEquals("00:00", text(activity, R.id.hiddenText));
		for (int id : new int[] { R.id.text_options_alarm, R.id.text_options_voice, R.id.text_options_movement }) {
			assertTrue(activity.findViewById(id).isShown());
		}
		ImageView button = (ImageView) activity.findViewById(R.id.home_push_button);
		assertEquals(R.drawable.mainbuttonsleep, shadowOf(button.getDrawable()).getCreatedFromResId());

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		TextView overlay = (TextView) activity.findViewById(R.id.overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(activity.getString(R.string.no_entry_hint), overlay.getText().toString());
	}

	@Test
	public void entriesShowOnHomeAndInList() {
		long today = Functions.getTodayStartTime();
		// From one hour before today to six and a half hours after: 7.5 hours, shown as 07:30.
		insert(today - HOUR, today + 6 * HOUR + HOUR / 2);
		// Six hours, two days before today.
		insert(today - 2 * 24 * HOUR, today - 2 * 24 * HOUR + 6 * HOUR);
		MainFragmentActivity activity = start();

		assertEquals("07:30", text(activity, R.id.home_sleep_hour) + text(activity, R.id.home_sleep_minute));
		// The debt runs from nine days ago to the end of yesterday: 9 x 8 hours less the 6 slept.
		assertEquals("66:00", text(activity, R.id.hiddenText));

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		activity.findViewById(R.id.showStat).performClick();
		String summary = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Total 7.5 + 6 = 13.5 hours over two days and two entries; 6.75 per day and per entry is
		// shown rounded to 6.8.
		assertTrue(summary, summary.contains("Entries: 2\nDays: 2\nTotal sleep: 13.5 hours\n"));
		assertTrue(summary, summary.contains("Average per day: 6.8 hours\nAverage per entry: 6.8 hours"));
	}

	@Test
	public void forceEnglishSetsTheAppLocale() {
		// The default starts as France so the switch to English is visible.
		Locale.setDefault(Locale.FRANCE);
		// The boolean stored under key "69" is set true before onCreate runs again.
		Preferences.getEditor(RuntimeEnvironment.getApplication()).putBoolean("69", true).commit();
		((SleepBotApplication) RuntimeEnvironment.getApplication()).onCreate();
		Configuration conf = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		assertEquals(Locale.ENGLISH, conf.locale);
		assertEquals(Locale.ENGLISH, Locale.getDefault());
	}
}
