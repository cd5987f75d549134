package com.quavoto.ghongcarpente0308.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.UriAPI;
import com.quavoto.ghongcarpente0308.cloud.SleepBotSessionStore;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** sb:// links, as a browser or another app opens them. */
@RunWith(RobolectricTestRunner.class)
public class ApiUriTest {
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

	private UriAPI open(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("DialogFree", true);
		UriAPI a = Robolectric.buildActivity(UriAPI.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private int entries() {
		Cursor c = app.getContentResolver().query(HoursProvider.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void linksPunchAndTellTheState() {
		assertEquals(UriAPI.class.getName(), app.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("sb://sleep")), 0).activityInfo.name);
		assertEquals(UriAPI.State.AWAKE.ordinal(), shadowOf(open("sb://isSleeping")).getResultCode());
		open("sb://wake");
		assertTrue(Functions.isAwake(app));
		open("sb://sleep");
		assertFalse(Functions.isAwake(app));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Touch to punch out.", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		assertEquals(UriAPI.State.SLEEPING.ordinal(), shadowOf(open("sb://isSleeping")).getResultCode());
		open("sb://any");
		assertTrue(Functions.isAwake(app));
		assertEquals(1, entries());
	}

	@Test
	public void otherLinksOrIntegrationOffDoNothing() {
		open("http://sleep");
		open("sb://nap");
		assertTrue(Functions.isAwake(app));
		Preferences.getEditor(app).putBoolean(app.getString(R.string.pref_adv_security_third_party), false).commit();
		open("sb://sleep");
		assertTrue(Functions.isAwake(app));
	}

	@Test
	public void debugLinksNeedTheCode() throws Exception {
		app.onCreate(); // the app's start again, now on this test's preferences
		open("sb://debug_code");
		String code = ShadowToast.getTextOfLatestToast().toString().replace("Debug key: ", "");
		Thread.sleep(5);
		Preferences.setLastSynchTime(app, 5);
		open("sb://debug_reset_sync" + code);
		assertEquals("Sync reset.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Preferences.sPrefs.getLong(app.getString(R.string.pref_cloud_synch_time), -1));

		SleepBotSessionStore.save("token", 7, app);
		open("sb://debug_logoutx");
		assertEquals("Invalid code.", ShadowToast.getTextOfLatestToast());
		assertTrue(SleepBotSessionStore.isSessionValid(app));
		open("sb://debug_logout" + code);
		assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
		assertFalse(SleepBotSessionStore.isSessionValid(app));
	}
}
