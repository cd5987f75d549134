/*
 * Robolectric tests that run the app's cloud code against a local CloudServer. setUp clears the
 * cached preferences, runs AsyncTasks inline, starts the server, points SleepBotCloud.API_DOMAIN
 * at it and opens the database helper; tearDown stops the server and releases the helper. signIn
 * stores a session and returns the server's row list for that account, which the tests read and
 * change to play another device. editAndSync edits an entry, then runs the SyncService that the
 * entry's scheduled alarm would start. The tests cover the sign-in footer, two-way sync, sync
 * reset, error replies, sound upload and the update check.
 */
package com.quavoto.ghongcarpente0308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.cloudserver.CloudServer;
import com.quavoto.ghongcarpente0308.activities.MainFragmentActivity;
import com.quavoto.ghongcarpente0308.activities.UpdateActivity;
import com.quavoto.ghongcarpente0308.cloud.ActivityAuth;
import com.quavoto.ghongcarpente0308.cloud.SleepBotCloud;
import com.quavoto.ghongcarpente0308.cloud.SleepBotSessionStore;
import com.quavoto.ghongcarpente0308.cloud.Synchronizer;
import com.quavoto.ghongcarpente0308.db.AccelRecord;
import com.quavoto.ghongcarpente0308.db.DatabaseHelper;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.db.SoundRecord;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.services.SyncService;
import com.quavoto.ghongcarpente0308.utils.Functions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class CloudTest {
	/**
	 * One hour in milliseconds, used for entry spacing and the 8-hour entries.
	 */
	private static final long HOUR = 3600000L;
	private static final String URL = "https://example.org/sleep.apk";
	/**
	 * The Robolectric application, which every test uses as its Context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	// Whole seconds, as rows carry them.
	private final long t = System.currentTimeMillis() / 1000 * 1000 - 200 * HOUR;
	/**
	 * Replaced by startServer, which stops the old server first.
	 */
	private CloudServer server;
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		// Clears the static cached preferences so values from an earlier test are not reused.
		Preferences.sPrefs = null;
		// AsyncTasks in the app's cloud and update code then finish before the next line of the
		// test.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// Advertises version 80 with URL, which updateCheckOffersANewerVersion expects.
		startServer(80, URL);
		db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
	}

	@After
	public void tearDown() {
		server.stop();
		OpenHelperManager.releaseHelper();
	}

	/**
	 * Any earlier server is stopped before it is replaced, so only one runs at a time.
	 */
	private void startServer(int latest, String url) throws Exception {
		if (server != null) {
			server.stop();
		}
		server = new CloudServer(0, latest, url);
		server.start();
		// commit() writes synchronously, so the next cloud call already uses the new address.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SleepBotCloud.API_DOMAIN, server.getAddress()).commit();
	}

	/**
	 * Every account uses the password "secret"; the saved token and id are what SyncService's
	 * session check reads.
	 */
	private List<Map<String, Object>> signIn(String email) {
		JSONObject reply = new SleepBotCloud(app).signIn(email, "secret");
		SleepBotSessionStore.save(reply.optString("token"), reply.optInt("id"), app);
		return server.rows(email);
	}

	/**
	 * Each entry spans 8 hours from its sleep time, with CREATED at the wake time. PUNCH_TOKEN is
	 * the sleep time, so entries made at different times never collide.
	 */
	private Uri insert(long sleep, String note) {
		ContentValues values = new ContentValues();
		values.put(HoursColumn.SLEEP, sleep);
		values.put(HoursColumn.AWAKE, sleep + 8 * HOUR);
		values.put(HoursColumn.CREATED, sleep + 8 * HOUR);
		values.put(HoursColumn.NOTE, note);
		values.put(HoursColumn.PUNCH_TOKEN, sleep);
		return app.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
	}

	/** Edits the entry, fires the alarm HoursProvider set for it and runs the service it starts. */
	private void editAndSync(Uri entry, String note) throws Exception {
		ContentValues values = new ContentValues();
		values.put(HoursColumn.NOTE, note);
		// The update goes through HoursProvider, which schedules the sync alarm checked below.
		app.getContentResolver().update(entry, values, null, null);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The sync must be scheduled more than 4 s ahead, not started at once.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 4000);
		// Starts SyncService with the exact intent saved in the alarm, as if it had fired;
		// onHandleIntent then runs on the service's worker looper.
		Robolectric.buildService(SyncService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
		// Idles every looper, including the IntentService worker, so the sync and anything it
		// posts finish.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reads notes in the provider's default order; the assertions depend on that order.
	 */
	private List<String> notes() {
		List<String> notes = new ArrayList<>();
		Cursor c = app.getContentResolver().query(HoursProvider.CONTENT_URI, HoursColumn.PROJECTION, null, null, null);
		while (c.moveToNext()) {
			notes.add(c.getString(HoursColumn.NOTE_COLUMN));
		}
		c.close();
		return notes;
	}

	@Test
	public void signUpFooterSignsIn() {
		// Signs in once with "right" without saving a session, so the session store starts empty.
		new SleepBotCloud(app).signIn("me@example.org", "right");
		for (int day = 1; day <= 6; day++) {
			// Six past entries fill list positions 0 to 5, so the footer sits at position 6.
			insert(System.currentTimeMillis() - day * 24 * HOUR, "");
		}
		ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) main.get().findViewById(android.R.id.list);
		// With no session, the list shows exactly one footer.
		assertEquals(1, list.getFooterViewsCount());
		// Clicking the footer starts ActivityAuth, which is then built from that started intent.
		list.getAdapter().getView(6, null, list).performClick();

		Activity auth = Robolectric.buildActivity(ActivityAuth.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		((EditText) auth.findViewById(R.id.auth_email)).setText("me@example.org");
		((EditText) auth.findViewById(R.id.auth_password)).setText("wrong");
		auth.findViewById(R.id.auth_sign_in).performClick();
		ShadowLooper.idleMainLooper();
		// A wrong password shows the server's message and saves no session.
		assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
		assertFalse(SleepBotSessionStore.isSessionValid(app));

		((EditText) auth.findViewById(R.id.auth_password)).setText("right");
		auth.findViewById(R.id.auth_sign_in).performClick();
		ShadowLooper.idleMainLooper();
		// A good sign-in closes the auth screen and stores the session and the email.
		assertTrue(auth.isFinishing());
		assertTrue(SleepBotSessionStore.isSessionValid(app));
		assertEquals("me@example.org", Preferences.getUserEmail(app));
		// Pausing and resuming makes the main screen check the session again, which removes the
		// footer.
		main.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void syncSendsChangesAndTakesLaterCopiesAndState() throws Exception {
		// rows is the server's list, so later checks and edits see what the server holds.
		List<Map<String, Object>> rows = signIn("sync@example.org");
		Uri a = insert(t, "a");
		insert(t + 24 * HOUR, "b");
		Uri c = insert(t + 48 * HOUR, "c");
		AccelRecord movement = new AccelRecord();
		movement.setDataFromJson(new JSONArray("[0.5,0.25]"), t, t / 1000, 60, 0, 1);
		// The movement record lies inside entry a, so it is sent with it.
		db.saveAccelRecord(movement);
		Preferences.setSleepTime(app, System.currentTimeMillis());
		editAndSync(a, "a2");

		// The first sync sends all three entries, with a's edit already applied.
		assertEquals(3, rows.size());
		assertEquals("a2", rows.get(0).get("note"));
		Map<String, Object> sent = (Map<String, Object>) ((Map<String, Object>) rows.get(0).get("values")).get("1");
		// The movement data is sent under key "1" as the raw [0.5, 0.25].
		assertEquals(Arrays.asList(0.5, 0.25), sent.get("data"));

		// Another device adds an entry and edits b later; this device has been awake since an older time.
		Map<String, Object> other = new HashMap<>(rows.get(0));
		// A copy with a new created time and punch_token 42 reaches this device as a fourth entry.
		other.put("created", "2020-01-01 00:00:00");
		other.put("punch_token", 42);
		rows.add(other);
		rows.get(1).put("note", "b later");
		// A modified time far in the future makes the server's "b later" win over the local note.
		rows.get(1).put("modified", "2099-01-01 00:00:00");
		// After this sync, the device is expected to report not awake.
		Preferences.setSleepTime(app, -t);
		editAndSync(c, "c2");

		assertEquals("c2", rows.get(2).get("note"));
		// Local entries in insertion order: a2, the server's b, c2, then the copy of a2.
		assertEquals(Arrays.asList("a2", "b later", "c2", "a2"), notes());
		// The copy's movement data comes back as [50, 25], from the sent [0.5, 0.25].
		assertEquals(Arrays.asList(50, 25), db.getAccelRecord(42).getValues());
		assertFalse(Functions.isAwake(app));
		// Changing the state from the server sends the state-change broadcast.
		assertEquals("com.mysleepbot.internal.state_change", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void debugResetSyncSendsEverythingAgain() throws Exception {
		List<Map<String, Object>> rows = signIn("reset@example.org");
		Uri a = insert(t, "a");
		insert(t + 24 * HOUR, "b");
		editAndSync(a, "a1");
		// The first sync sends both entries; after clearing, the second sends only the edited one.
		assertEquals(2, rows.size());
		rows.clear();
		editAndSync(a, "a2");
		assertEquals(1, rows.size());

		rows.clear();
		// The reset link below carries 234567, which this test pairs with the install time
		// 1234567.
		Preferences.setInstallTime(app, 1234567);
		Robolectric.buildActivity(UriAPI.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sb://debug_reset_sync234567"))).setup();
		assertEquals("Sync reset.", ShadowToast.getTextOfLatestToast());
		editAndSync(a, "a3");
		// After the reset, both entries are sent again, not only the edited one.
		assertEquals(2, rows.size());
	}

	@Test
	public void errorReplyChangesNothingAndKeepsTheError() throws Exception {
		List<Map<String, Object>> rows = signIn("error@example.org");
		insert(t, "a");
		// Replaces the valid session with a stale token the server rejects.
		SleepBotSessionStore.save("stale", 1, app);
		Synchronizer sync = new Synchronizer(app, 3, false, false, "test",
				Robolectric.buildService(SyncService.class).create().get(), app);
		sync.run();
		assertEquals("Invalid session.", sync.getError());
		assertFalse(sync.getResult());
		// A failed sync leaves the last sync time at 0, sends nothing and keeps local notes.
		assertEquals(0, Preferences.getLastSyncTime(app));
		assertTrue(rows.isEmpty());
		assertEquals(Arrays.asList("a"), notes());
	}

	@Test
	public void soundFileUploadsOnlyWhenPermitted() throws Exception {
		List<Map<String, Object>> rows = signIn("voice@example.org");
		Uri a = insert(t, "a");
		File file = new File(app.getFilesDir(), "night.3gp");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		SoundRecord sound = new SoundRecord();
		sound.setDataFromJson(new JSONArray("[0.1,0.2]"), t, t / 1000, 60, 0, 1);
		sound.setFilePath(file.getPath());
		db.saveSoundRecord(sound);

		// With upload off, the sound file stays local and its remote path stays "".
		Preferences.setUploadPermitted(app, false);
		editAndSync(a, "a1");
		assertTrue(server.files.isEmpty());
		assertEquals("", db.getSoundRecords(t, t, t + HOUR).get(0).getRemotePath());

		Preferences.setUploadPermitted(app, true);
		editAndSync(a, "a2");
		String path = db.getSoundRecords(t, t, t + HOUR).get(0).getRemotePath();
		// Once uploads are allowed, the file is stored under the server's bucket and its path is
		// sent with the sound data under key "2".
		assertEquals(CloudServer.BUCKET + ":1/night.3gp", path);
		assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, server.files.get(path)));
		Map<String, Object> voice = (Map<String, Object>) ((Map<String, Object>) rows.get(0).get("values")).get("2");
		assertEquals(path, ((List<Map<String, Object>>) voice.get("files")).get(0).get("path"));
	}

	/**
	 * Built once per test and reused by every openUpdate call.
	 */
	private Activity main;

	/**
	 * Resets the dialog record, so null means the update check showed no dialog.
	 */
	private AlertDialog openUpdate() {
		if (main == null) {
			main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		}
		ShadowAlertDialog.reset();
		Functions.update(main);
		// Functions.update starts UpdateActivity, which is built here from that started intent.
		Robolectric.buildActivity(UpdateActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void updateCheckOffersANewerVersion() throws Exception {
		// Neutral starts nothing, positive opens the advertised URL, and negative stores 80 as the
		// version never to offer.
		click(openUpdate(), AlertDialog.BUTTON_NEUTRAL);
		assertNull(shadowOf(app).getNextStartedActivity());
		click(openUpdate(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(URL, shadowOf(app).getNextStartedActivity().getDataString());
		click(openUpdate(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(80, Preferences.getNeverUpdateVersion(app));
		// The skipped version 80 is not offered again.
		assertNull(openUpdate());

		// Version 81 is newer than the skipped 80 and has no URL, so positive opens the store page
		// instead.
		startServer(81, "");
		click(openUpdate(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
		// A version older than 80 shows no dialog.
		startServer(75, URL);
		assertNull(openUpdate());
	}
}
