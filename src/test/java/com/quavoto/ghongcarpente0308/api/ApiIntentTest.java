/*
 * Tests of IntentAPI as another app launches it for a result. call() builds the activity with the
 * given extras and sets the calling package before setup. It then runs the background AsyncTask
 * work held by a paused executor and idles the main looper, so the result exists before
 * assertResult reads the result code and the header and status extras. Cases cover punch in and
 * out, a wake-up that waits for its dialog, the screen-off threshold for automatic punch-in,
 * refusals, and the data API.
 */
package com.quavoto.ghongcarpente0308.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.IntentAPI;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.Functions;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** IntentAPI as another app calls it with startActivityForResult. */
@RunWith(RobolectricTestRunner.class)
public class ApiIntentTest {
	private static final String CLIENT = "com.quavoto.sleepclient"; // on the approved list
	/**
	 * Holds AsyncTask work queued during setup until runAll, so call() decides when it runs.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private Application app;

	@Before
	public void setUp() {
		Preferences.sPrefs = null;
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		OpenHelperManager.releaseHelper();
	}

	/** Runs IntentAPI for caller and returns the finished activity. */
	private IntentAPI call(String caller, Intent extras) {
		Intent intent = new Intent().setClassName(app, IntentAPI.class.getName())
				.putExtras(extras);
		ActivityController<IntentAPI> c = Robolectric.buildActivity(IntentAPI.class, intent);
		// Set on the shadow before setup() so the package is in place when the activity's
		// lifecycle begins.
		shadowOf(c.get()).setCallingPackage(caller);
		c.setup();
		background.runAll();
		// Idled after runAll so results the background work posts back to the main thread are
		// delivered.
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	private static void assertResult(IntentAPI a, int code, int header, String status) {
		assertEquals(code, shadowOf(a).getResultCode());
		// A missing header reads as 0, so an absent result fails any expected header.
		assertEquals(header, shadowOf(a).getResultIntent().getIntExtra("header", 0));
		assertEquals(status, shadowOf(a).getResultIntent().getStringExtra("status"));
	}

	@Test
	public void punchesInAndOutForACaller() {
		long sleep = System.currentTimeMillis() - 8 * 3600000L;
		assertResult(call(CLIENT, new Intent().putExtra("secret", "s").putExtra("Sleep", true).putExtra("SleepTime", sleep)),
				Activity.RESULT_OK, 200, "Sleep");
		assertEquals(sleep, Preferences.getSleepTime(app));
		// DialogFree lets the wake-up answer at once instead of waiting on the rating dialog.
		assertResult(call(CLIENT, new Intent().putExtra("key", "k").putExtra("secret", "s").putExtra("Wake up", true)
				.putExtra("DialogFree", true)), Activity.RESULT_OK, 200, "Wake up");
		assertTrue(Functions.isAwake(app));
	}

	@Test
	public void wakeUpAnswersWhenTheDialogCloses() {
		Preferences.setSleepTime(app, System.currentTimeMillis() - 3600000L);
		IntentAPI a = call(CLIENT, new Intent().putExtra("secret", "s").putExtra("Wake up", true));
		// Without DialogFree the activity stays open and answers only once the dialog is
		// dismissed.
		assertFalse(a.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowLooper.idleMainLooper();
		assertResult(a, Activity.RESULT_OK, 200, "Wake up");
	}

	@Test
	public void autoPunchInNeedsTheScreenOffLongEnough() {
		Intent auto = new Intent().putExtra("isAuto", true).putExtra("Sleep", true).putExtra("secret", "s");
		// Screen off for one minute is under the threshold: header 400 and the user stays awake.
		Preferences.setLastIdle(app, System.currentTimeMillis() - 60000L);
		assertResult(call(CLIENT, auto), Activity.RESULT_OK, 400, "Threshold did not meet. User not punched in");
		assertTrue(Functions.isAwake(app));
		// The idle limit is in hours; with the screen off one hour longer than the limit, the
		// automatic punch-in goes through.
		Preferences.setLastIdle(app, System.currentTimeMillis() - (Preferences.getIdleLimit(app) + 1) * 3600000L);
		assertResult(call(CLIENT, auto), Activity.RESULT_OK, 200, "Sleep");
		assertFalse(Functions.isAwake(app));
	}

	@Test
	public void refusesWithoutAuthBadDataOrPermission() {
		// With no calling package the request fails auth.
		assertResult(call(null, new Intent().putExtra("Sleep", true)),
				Activity.RESULT_CANCELED, 404, "Invalid request (auth)");
		// Only an approved caller with a secret passes, whatever else the extras say.
		for (Intent unapproved : new Intent[] { new Intent().putExtra("secret", "s"), new Intent().putExtra("debug", "alarm1"),
				new Intent().putExtra("isAuto", true) })
			assertResult(call("com.other", unapproved.putExtra("Sleep", true)), Activity.RESULT_CANCELED, 404, "Invalid request (auth)");
		assertTrue(Functions.isAwake(app));
		// A sleep time later than the wake-up time is rejected as bad data.
		assertResult(call(CLIENT, new Intent().putExtra("secret", "s").putExtra("Sleep", true)
				.putExtra("SleepTime", 2000L).putExtra("WakeUpTime", 1000L)),
				Activity.RESULT_CANCELED, 400, "Invalid request (data)");
		// With third-party access turned off, an unapproved caller with a secret gets header 100
		// and a user rejection instead of the auth failure.
		Preferences.getEditor(app).putBoolean(
				app.getString(R.string.pref_adv_security_third_party), false).commit();
		assertResult(call("com.other", new Intent().putExtra("secret", "s").putExtra("Sleep", true)),
				Activity.RESULT_CANCELED, 100, "Request rejected (user)");
	}

	@Test
	public void dataApiGivesApprovedCallerTheEntriesInRange() throws Exception {
		// Three entries of 500000 ms each, ending at 1000000, 2000000 and 3000000.
		for (long awake : new long[] { 1000000L, 2000000L, 3000000L }) {
			ContentValues v = new ContentValues();
			v.put(HoursColumn.SLEEP, awake - 500000L);
			v.put(HoursColumn.AWAKE, awake);
			app.getContentResolver().insert(HoursProvider.CONTENT_URI, v);
		}
		// The range 1500000 to 3000000 leaves out only the first entry, which lies wholly before
		// the range; the earlier of the two remaining entries comes first.
		IntentAPI a = call("com.quavoto.sleepclient", new Intent().putExtra("dataAPI", true)
				.putExtra("from", 1500000L).putExtra("to", 3000000L));
		assertResult(a, Activity.RESULT_OK, 200, "Ok");
		JSONArray data = new JSONArray(shadowOf(a).getResultIntent().getStringExtra("data"));
		assertEquals(2, data.length());
		assertEquals(2000000L, data.getJSONObject(0).getLong("awake"));
		assertEquals(1500000L, data.getJSONObject(0).getLong("sleep"));

		// For the data API the check is on the caller, so an unapproved package gets 404 with the
		// caller status.
		assertResult(call("com.other", new Intent().putExtra("dataAPI", true)),
				Activity.RESULT_CANCELED, 404, "Invalid request (caller)");
	}
}
