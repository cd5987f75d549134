/*
 * Runs the recording services end to end under Robolectric. punch() clicks options and the punch
 * button on the home page, and started() builds a service from the intent that punch queued.
 * shake() or a fake audio source then feeds the service while the shadow clock is moved by hand.
 * Tests read the saved records back by punch token, count the graphs in the entry editor, or check
 * alarms, wake locks and the keyguard. The home page and every service from started() are kept in
 * fields so tearDown closes them; punch() must run before started().
 */
package com.quavoto.ghongcarpente0308.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.angrydoughnuts.android.alarmclock.AlarmInfo;
import com.angrydoughnuts.android.alarmclock.AlarmTime;
import com.angrydoughnuts.android.alarmclock.DbAccessor;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.SleepBotApplication;
import com.quavoto.ghongcarpente0308.activities.EntryEditActivity;
import com.quavoto.ghongcarpente0308.activities.MainFragmentActivity;
import com.quavoto.ghongcarpente0308.activities.SensorsActivity;
import com.quavoto.ghongcarpente0308.db.AccelRecord;
import com.quavoto.ghongcarpente0308.db.DatabaseHelper;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.db.SoundRecord;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.views.GraphView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Movement and voice recording, fed by the sensor and microphone shadows on the fake clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.quavoto.ghongcarpente0308", "com.angrydoughnuts" })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
	private Application app;
	private SensorManager sensors;
	private Sensor accel;
	// Every service built through started() is added here and stop() removes it again, so tearDown
	// destroys only those a test left running.
	private final List<ServiceController<?>> running = new ArrayList<ServiceController<?>>();
	// Null until the first punch(); kept so a later punch() presses the same page's button again,
	// which ends the recording in these tests.
	private ActivityController<MainFragmentActivity> home;

	@Before
	public void setUp() {
		// Static fields outlive each test in the same class loader, so this one is cleared before
		// the next test builds its application.
		Preferences.sPrefs = null;
		app = RuntimeEnvironment.getApplication();
		// The fake clock starts at the real time, as the alarm clock's Calendar reads it.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The shadow SensorManager lists no sensors unless they are added, so the accelerometer is
		// registered by hand; the last alarm test removes it again to see the service give up.
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accel);
	}

	/** Services still running are stopped, so that none keeps the sensor database of this test. */
	@After
	public void tearDown() {
		// The shadow's audio source is static, so it would otherwise feed the next test.
		ShadowAudioRecord.clearSource();
		for (ServiceController<?> controller : running)
			controller.destroy();
		// setup() left the page resumed, so it is walked back through pause and stop before
		// destroy.
		if (home != null)
			home.pause().stop().destroy();
		OpenHelperManager.releaseHelper(); // the provider's, for deleting sensor data
	}

	/** Turns the given options on at the home page and presses its punch button. */
	private void punch(int... options) {
		if (home == null)
			home = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		// Each option is a view id clicked before the button, so that recording is on for this
		// punch.
		for (int option : options)
			home.get().findViewById(option).performClick();
		home.get().findViewById(R.id.home_push_button).performClick();
		// Runs what the clicks posted to the main looper before the test reads their effects.
		ShadowLooper.idleMainLooper();
	}

	/** Creates the service as the punch-in started it. */
	private <T extends Service> ServiceController<T> started(Class<T> service) {
		Intent i;
		// Drains the started-service queue until an intent for this class turns up; intents for
		// other services are dropped, and an empty queue gives null, which fails the next
		// assertion.
		while ((i = shadowOf(app).getNextStartedService()) != null && !i.getComponent().getClassName().equals(service.getName()))
			;
		assertNotNull(i);
		// Built from the intent the punch sent, so the service gets the same extras.
		ServiceController<T> controller = Robolectric.buildService(service, i);
		running.add(controller);
		// Only onCreate runs here; the tests call startCommand themselves, which lets the voice
		// test set its listener in between.
		return controller.create();
	}

	private Uri newestEntry() {
		// Newest row first by _id; the cursor is read without checking moveToFirst, so at least
		// one entry must exist.
		Cursor c = app.getContentResolver().query(HoursProvider.CONTENT_URI, HoursColumn.PROJECTION, null, null, "_id DESC");
		c.moveToFirst();
		Uri uri = ContentUris.withAppendedId(HoursProvider.CONTENT_URI, c.getLong(0));
		c.close();
		return uri;
	}

	/** The graphs that the editor of the newest entry shows; the editor is closed again. */
	private ViewGroup editorGraphs() {
		ActivityController<EntryEditActivity> editor = Robolectric.buildActivity(EntryEditActivity.class,
				new Intent(Intent.ACTION_EDIT, newestEntry())).setup();
		// The group is taken before destroy and keeps the children that setup added, so the caller
		// can still count them.
		ViewGroup graphs = editor.get().findViewById(R.id.graphs);
		editor.destroy();
		return graphs;
	}

	private void stop(ServiceController<?> controller) {
		// Removed first so tearDown does not destroy the same controller twice.
		running.remove(controller);
		controller.destroy();
	}

	/** Sends events 200 ms apart whose summed axes swing by amplitude. */
	private void shake(int events, float amplitude) {
		for (int i = 0; i < events; i++) {
			// The clock moves before each event, so the service sees 200 ms pass between readings.
			ShadowSystemClock.advanceBy(Duration.ofMillis(200));
			// Even events carry the amplitude and odd ones 0. For example, 41 events give 21 at
			// the amplitude and 20 at 0, over 8.2 s of fake time.
			float x = i % 2 == 0 ? amplitude : 0;
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] { x, 0, 0 }).build());
		}
	}

	private static DatabaseHelper db() {
		return SleepBotApplication.getInstance().getDbHelper();
	}

	@Test
	public void movementFillsGraphAndIsSavedForThePunchToken() {
		punch(R.id.text_options_movement);
		long token = Preferences.getPunchToken(app);
		// Flags 0 and start id 1, as if the system delivered the punch's start request.
		ServiceController<RecordMovementService> controller = started(RecordMovementService.class).startCommand(0, 1);
		RecordMovementService service = controller.get();
		shake(41, 1f); // 1 per 200 ms: value 50, recorded as 25 at normal sensitivity
		assertEquals(1, service.graph_i);
		assertEquals(50f, service.graph_y[1], 0f);
		// Ten minutes on, the next time label saves what was recorded.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
		shake(20, 1f);
		AccelRecord saved = db().getAccelRecord(token);
		assertNotNull(saved);
		assertTrue(saved.getValues().contains(25));
		shake(20, 2f);
		// No options this time, so the press only ends the recording.
		punch();
		stop(controller);
		// Read after the service is destroyed, so the last values are checked once the service has
		// ended.
		assertTrue(db().getAccelRecord(token).getValues().contains(50));
		ViewGroup graphs = editorGraphs();
		assertEquals(1, graphs.getChildCount());
		assertTrue(graphs.getChildAt(0) instanceof GraphView);
	}

	@Test
	public void voiceKeepsTheLoudestPerIntervalInAFileForThePunchToken() throws Exception {
		// The voice service needs mounted external storage; voiceNeedsExternalStorage shows the
		// removed case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		punch(R.id.text_options_voice);
		long token = Preferences.getPunchToken(app);
		// A length in samples; the source below feeds three of them, so 3 * half samples in all.
		final int half = 4 * SoundRecord.DefaultInterval;
		// Half an interval of sound peaking at 20000, one interval under the minimum volume.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int fed;

			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				// Once every sample is fed, reads return nothing and pause 1 ms, so the reader
				// does not spin.
				if (fed >= 3 * half) {
					SystemClock.sleep(1);
					return 0;
				}
				// One loud sample per read; abs(-20000) is the peak reported first, and 1000 is
				// the quiet part after it.
				buffer[offset + 1] = (short) (fed < half ? -20000 : 1000);
				fed += size;
				// Eight samples per fake millisecond, so a read of 800 shorts moves the clock 100
				// ms.
				ShadowSystemClock.advanceBy(Duration.ofMillis(size / 8));
				return size;
			}
		});
		// Values arrive while this thread sleeps in the loop below, so a list safe for concurrent
		// access is used.
		final List<Integer> told = new CopyOnWriteArrayList<Integer>();
		ServiceController<RecordVoiceService> controller = started(RecordVoiceService.class);
		controller.get().setListener(new SensorsActivity.OnValueUpdateListener() {
			@Override
			public void onValueUpdated(int value) {
				told.add(value);
			}
		});
		controller.startCommand(0, 1);
		// Waits at most 500 × 10 ms of real time for one value per 2000 samples fed.
		for (int i = 0; i < 500 && told.size() < 3 * half / 2000; i++)
			Thread.sleep(10);
		punch();
		stop(controller);
		assertEquals(20000, (int) told.get(0));
		assertEquals(0, (int) told.get(told.size() - 1));
		List<SoundRecord> saved = db().getSoundRecords(token, 0, Long.MAX_VALUE);
		assertEquals(1, saved.size());
		assertEquals(List.of(20000, 0), saved.get(0).getValues());
		File file = new File(saved.get(0).getFilePath());
		assertTrue(file.getParent().endsWith("Voice"));
		// A 44-byte WAV header plus 2 bytes per sample for 3 * half samples: every fed sample is
		// written, the quiet ones included.
		assertEquals(44 + 6 * half, file.length());
		byte[] riff = new byte[4];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.readFully(riff);
		}
		assertEquals("RIFF", new String(riff));
		ViewGroup graphs = editorGraphs();
		assertEquals(1, graphs.getChildCount());
		assertTrue(graphs.getChildAt(0) instanceof GraphView);
		// Deleting the entry deletes its sound data.
		app.getContentResolver().delete(newestEntry(), null, null);
		assertTrue(db().getSoundRecords(token, 0, Long.MAX_VALUE).isEmpty());
	}

	@Test
	public void voiceNeedsExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		punch(R.id.text_options_voice);
		RecordVoiceService service = started(RecordVoiceService.class).startCommand(0, 1).get();
		assertEquals("SD Card is required to record voice", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void highMovementNearTheAlarmMovesItToTwoSecondsFromNowOnce() {
		// Read from the fake clock set in setUp. Seconds are dropped, so the alarm is 19 to 20
		// minutes away: at 07:10:30 it becomes 07:30.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 20);
		AlarmTime time = new AlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		long id = SleepBotApplication.getAlarmDb(app).newAlarm(time);
		punch(R.id.text_options_alarm, R.id.text_options_movement);
		ServiceController<RecordMovementService> controller = started(RecordMovementService.class).startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shake(21, 0.1f); // below the threshold: the alarm stays
		assertEquals(null, Preferences.getLastMovementAlarmInfo(app));
		shake(20, 2f);
		// High movement stores the id and time of the alarm it moved.
		assertEquals(id, (long) Preferences.getLastMovementAlarmInfo(app).get("id"));
		assertEquals(time.calendar().getTimeInMillis(), (long) Preferences.getLastMovementAlarmInfo(app).get("time"));
		long ring = shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs();
		// The alarm was moved to 2000 ms after the current fake time.
		assertEquals(ShadowSystem.currentTimeMillis() + 2000, ring);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		// Movement a minute later leaves the trigger unchanged, so the alarm is moved only once.
		shake(20, 2f);
		assertEquals(ring, shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs());
		stop(controller);
	}

	@Test
	public void noSmartAlarmOutsideTheIntervalNorMovementWithoutAccelerometer() {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 45);
		DbAccessor alarmDb = SleepBotApplication.getAlarmDb(app);
		long id = alarmDb.newAlarm(new AlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
		punch(R.id.text_options_alarm, R.id.text_options_movement);
		ServiceController<RecordMovementService> first = started(RecordMovementService.class).startCommand(0, 1);
		// At 45 minutes away, even strong shaking stores no moved alarm.
		shake(41, 2f);
		assertEquals(null, Preferences.getLastMovementAlarmInfo(app));
		// The alarm moved near and then turned off is not rung.
		at.add(Calendar.MINUTE, -30);
		// First moves the alarm 15 minutes ahead while still enabled, then disables it; the
		// service is told after each write by the change broadcast.
		for (boolean enabled : new boolean[] { true, false }) {
			alarmDb.writeAlarmInfo(id, new AlarmInfo(new AlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)), enabled));
			app.sendBroadcast(new Intent("com.angrydoughnuts.android.alarmclock.ALARM_CHANGED"));
			ShadowLooper.idleMainLooper();
		}
		shake(41, 2f);
		assertEquals(null, Preferences.getLastMovementAlarmInfo(app));
		stop(first);

		shadowOf(sensors).removeSensor(accel);
		// Built without a punch intent; with no accelerometer the service stops itself from
		// onStartCommand.
		ServiceController<RecordMovementService> bare = Robolectric.buildService(RecordMovementService.class);
		assertTrue(shadowOf(bare.create().startCommand(0, 1).get()).isStoppedBySelf());
		bare.destroy();
		// A service stopped before its first wake lock takes none later.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertEquals(null, ShadowPowerManager.getLatestWakeLock());
	}

	private static Bitmap drawn(View view) {
		// Draws the view at its laid-out size; sameAs compares real pixels only because the class
		// runs native graphics.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void sensorsScreenOpensOnScreenOnShowsTheLiveGraphAndPunchesOut() {
		punch(R.id.text_options_movement);
		ServiceController<RecordMovementService> controller = started(RecordMovementService.class).startCommand(0, 1);
		RecordMovementService service = controller.get();
		// With this preference off, the screen-on path below is expected to turn the keyguard off.
		Preferences.getEditor(app).putBoolean(app.getString(R.string.pref_no_keyguard), false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		// Screen off makes the service hold a wake lock.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(SensorsActivity.class.getName(), opened.getComponent().getClassName());
		// A fresh lock, used only to read the keyguard state the service set.
		KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("probe");
		assertFalse(shadowOf(keyguard).isEnabled());

		// bindService from the sensors screen returns these binders; the voice binder comes from a
		// service created just to provide it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RecordMovementService.class),
				new ComponentName(app, RecordMovementService.class), service.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RecordVoiceService.class),
				new ComponentName(app, RecordVoiceService.class),
				Robolectric.buildService(RecordVoiceService.class).create().get().onBind(null));
		SensorsActivity activity = Robolectric.buildActivity(SensorsActivity.class, opened).setup().get();
		ShadowLooper.idleMainLooper();
		// The screen registered itself as the listener of the movement service once bound.
		assertNotNull(service.getListener());
		View graph = ((ViewGroup) activity.findViewById(R.id.sensors_graph)).getChildAt(0);
		shake(21, 1f);
		Bitmap before = drawn(graph);
		shake(20, 2f);
		// The redrawn graph must differ after the stronger events.
		assertFalse(before.sameAs(drawn(graph)));

		// The screen's button punches out: the user is marked awake, the movement service is
		// stopped and the keyguard comes back.
		activity.findViewById(R.id.sensors_push_button).performClick();
		assertTrue(Functions.isAwake(app));
		assertEquals(RecordMovementService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		stop(controller);
		assertTrue(shadowOf(keyguard).isEnabled());
	}
}
