/*
 * Robolectric tests of what the system triggers: the boot broadcast, a package-replaced broadcast,
 * ScreenService's handling of screen-off, and the ongoing status notification built by
 * ReminderService. Each test reads started services from the application's queue and posted
 * notifications from the NotificationManager shadow; setUp clears the cached preferences.
 */
package com.quavoto.ghongcarpente0308.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.angrydoughnuts.android.alarmclock.AlarmClockService;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.ReceiverDeviceBoot;
import com.quavoto.ghongcarpente0308.UriAPI;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.services.ReminderService;
import com.quavoto.ghongcarpente0308.services.ScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Device boot, the screen watcher and the status notification, as the system reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ApiSystemTest {
	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		Preferences.sPrefs = null;
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification only() {
		// Fails unless exactly one notification is posted, then returns it.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		return shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void bootStartsAlarmsScreenServiceAndNotification() {
		// Clears the services started at application launch so the queue holds only what the boot
		// broadcast starts.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// The alarm service comes first with command extra 3, then ScreenService; with no sleep
		// time stored the notification offers punch-in.
		Intent alarms = shadowOf(app).getNextStartedService();
		assertEquals(AlarmClockService.class.getName(), alarms.getComponent().getClassName());
		assertEquals(3, alarms.getIntExtra("command", 0));
		assertEquals(ScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Touch to punch in.", shadowOf(only()).getContentText());
	}

	@Test
	public void packageReplacedOnlyForThisPackage() {
		shadowOf(app).clearStartedServices();
		// Robolectric hands manifest receivers no intents with data: called as the system would
		new ReceiverDeviceBoot().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
		assertNull(shadowOf(app).getNextStartedService());
		// Only a URI naming this app's own package restarts the alarm service.
		new ReceiverDeviceBoot().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		assertEquals(AlarmClockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void appStartRunsScreenServiceWhichStoresScreenOff() {
		// The queue is not cleared here, so the first service it holds is the one started at
		// application launch.
		assertEquals(ScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Creating and starting the service lets it handle the screen-off broadcast sent below.
		Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
		// Zeroed so the later check shows that the broadcast wrote the time.
		Preferences.setLastIdle(app, 0);
		long before = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertTrue(Preferences.getLastIdle(app) >= before);
	}

	@Test
	public void notificationFollowsStateAndPunchesThroughLink() {
		// A sleep time of now puts the app in the asleep state, so the notification offers
		// punch-out.
		Preferences.setSleepTime(app, System.currentTimeMillis());
		ReminderService.updateReminderNotification(app, "test");
		Notification n = only();
		assertEquals("Touch to punch out.", shadowOf(n).getContentText());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent touch = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, touch.getAction());
		assertEquals("sb://any", touch.getDataString());
		assertEquals(UriAPI.class.getName(), touch.getComponent().getClassName());

		// With the notification preference set to NOTIFICATION_OFF, the next update leaves no
		// notification posted.
		Preferences.getEditor(app).putString(app.getString(R.string.pref_notification_on),
				String.valueOf(Preferences.NOTIFICATION_OFF)).commit();
		ReminderService.updateReminderNotification(app, "test");
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
