/*
 * Robolectric tests of punching in and out, both through the home screen's push button and through
 * PushButton used directly the way IntentAPI does, including from a background thread. Results are
 * checked through Functions.isAwake, the button and widget images, rows read back from
 * HoursProvider, the rating dialog and the queues of started and stopped services. setUp clears
 * the cached preferences and tearDown releases the ORMLite helper between tests.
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
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.activities.MainFragmentActivity;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.helpers.PushButton;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.services.RecordMovementService;
import com.quavoto.ghongcarpente0308.services.RecordVoiceService;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.widget.SleepBotWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PunchTest {
	private static final long HOUR = 3600000L;
	private Application app;

	@Before
	public void setUp() {
		Preferences.sPrefs = null;
		app = RuntimeEnvironment.getApplication();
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

	/**
	 * Resource id the image view's drawable was created from.
	 */
	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private List<String> services(boolean started) {
		ShadowApplication shadow = shadowOf(app);
		List<String> names = new ArrayList<String>();
		// Each getNext call removes the intent it returns, so the loop drains the queue until null
		// and a later call sees only newer services.
		for (Intent i; (i = started ? shadow.getNextStartedService() : shadow.getNextStoppedService()) != null;) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}

	private static AlertDialog wakeUpDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.punch_rating_bar) != null)
				return (AlertDialog) d;
		}
		// Null when no shown dialog holds the rating bar, as after a dialog-free punch-out.
		return null;
	}

	private Cursor entries() {
		Cursor c = app.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null, null);
		// Leaves the cursor on the first row for the column getters; the caller closes it.
		c.moveToFirst();
		return c;
	}

	@Test
	public void punchInWithTheHomeButton() {
		// Movement recording is on and voice is left unset, so only the movement service should
		// start.
		Preferences.setRecordMovement(app, true);
		// A placed widget lets the test check that the punch also updates the widget's button.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SleepBotWidget.class, R.layout.widget);
		MainFragmentActivity activity = start();
		// Drains the services started at launch so the list taken after the click holds only what
		// the punch started.
		services(true);
		ImageView button = (ImageView) activity.findViewById(R.id.home_push_button);

		button.performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(Functions.isAwake(app));
		assertEquals(R.drawable.mainbuttonwake, image(button));
		List<String> started = services(true);
		assertTrue(started.contains(RecordMovementService.class.getName()));
		assertFalse(started.contains(RecordVoiceService.class.getName()));
		ImageView placed = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.widget_button);
		assertEquals(R.drawable.mainbuttonwake, image(placed));
	}

	@Test
	public void punchOutAddsTheRatedEntryThenBlocksARepunch() {
		// Eight and a half hours back, which the wake-up dialog prints as 8 hours 30 minutes.
		long sleep = System.currentTimeMillis() - 8 * HOUR - HOUR / 2;
		Preferences.setSleepTime(app, sleep);
		// The repunch block time in seconds: 600.
		Preferences.getEditor(app).putString("45", "600").commit();
		MainFragmentActivity activity = start();
		ImageView button = (ImageView) activity.findViewById(R.id.home_push_button);

		button.performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(Functions.isAwake(app));
		assertEquals(R.drawable.mainbuttonsleep, image(button));
		Cursor c = entries();
		assertEquals(1, c.getCount());
		assertEquals(sleep, c.getLong(HoursProvider.HoursColumn.SLEEP_COLUMN));
		// The punch token stored in the row equals the sleep time of the punch that made it.
		assertEquals(sleep, c.getLong(HoursProvider.HoursColumn.PUNCH_TOKEN_COLUMN));
		assertTrue(Math.abs(System.currentTimeMillis() - c.getLong(HoursProvider.HoursColumn.AWAKE_COLUMN)) < 60000);
		c.close();
		AlertDialog dialog = wakeUpDialog();
		assertEquals("8 hours 30 minutes", shadowOf(dialog).getMessage().toString());
		((RatingBar) dialog.findViewById(R.id.punch_rating_bar)).setRating(4);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		c = entries();
		assertEquals(4, c.getInt(HoursProvider.HoursColumn.RATING_COLUMN));
		c.close();
		// Punching out stops both recording services, although only movement recording was turned
		// on.
		List<String> stopped = services(false);
		assertTrue(stopped.contains(RecordMovementService.class.getName()));
		assertTrue(stopped.contains(RecordVoiceService.class.getName()));

		// A second tap within the 600-second block leaves the user awake instead of punching in.
		button.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Functions.isAwake(app));
	}

	/** As IntentAPI calls it: off the main thread, with the intent's times and restrictions. */
	@Test
	public void punchOffTheMainThreadFollowsTheIntent() throws Exception {
		MainFragmentActivity activity = start();
		final long sleep = System.currentTimeMillis() - 7 * HOUR;
		final PushButton in = new PushButton(activity);
		// Restricted to AWAKE while already awake, the click changes nothing.
		in.setRestrictedMode(PushButton.RestrictedMode.AWAKE);
		in.onClick(null);
		assertTrue(Functions.isAwake(app));
		in.setRestrictedMode(PushButton.RestrictedMode.SLEEP);
		in.setIntent(new Intent().putExtra("SleepTime", sleep));
		// The click runs on its own thread and is joined; the main looper is idled afterwards so
		// work the click posted to the main thread runs.
		Thread t = new Thread(new Runnable() {
			public void run() {
				in.onClick(null);
			}
		});
		t.start();
		t.join();
		ShadowLooper.idleMainLooper();
		assertEquals(PushButton.ResolvedMode.SLEEP, in.getResolvedMode());
		assertEquals(sleep, Preferences.getSleepTime(app));
		// The home screen follows through the state-change broadcast.
		assertEquals(R.drawable.mainbuttonwake, image((ImageView) activity.findViewById(R.id.home_push_button)));

		// Restricted to SLEEP while asleep, another click keeps the user asleep.
		in.onClick(null);
		assertFalse(Functions.isAwake(app));
		PushButton out = new PushButton(activity);
		// A one-element array lets the anonymous Runnable record that it ran.
		final boolean[] finished = { false };
		out.setOnAwakeFinishRunnable(new Runnable() {
			public void run() {
				finished[0] = true;
			}
		});
		// No restriction, a wake-up time six hours after sleep, and DialogFree so no rating dialog
		// opens.
		out.setIntent(new Intent().putExtra("WakeUpTime", sleep + 6 * HOUR).putExtra("DialogFree", true));
		out.onClick(null);
		ShadowLooper.idleMainLooper();
		assertTrue(finished[0]);
		assertNull(wakeUpDialog());
		Cursor c = entries();
		assertEquals(sleep + 6 * HOUR, c.getLong(HoursProvider.HoursColumn.AWAKE_COLUMN));
		c.close();
	}
}
