/*
 * Checks how DatabaseHelper stores sensor data tied to a punch token. A movement record must come
 * back unchanged when looked up by token alone or by token and time window. Sound data given as
 * JSON must be stored as records and turned back into the same JSON.
 */
package com.quavoto.ghongcarpente0308.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.models.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorDataTest {
	private DatabaseHelper helper;

	@Before
	public void setUp() {
		Preferences.sPrefs = null;
		helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
	}

	@After
	public void tearDown() {
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void movementIsFoundAgainByToken() throws Exception {
		long token = 77L;
		long sleep = System.currentTimeMillis();
		AccelRecord record = new AccelRecord(token);
		record.setInterval(20);
		for (int value : new int[] { 10, 30, 20 }) {
			record.addValue(value);
			// The loop waits 25 ms between samples. The values and times are then compared as
			// lists against the stored copy.
			Thread.sleep(25);
		}
		helper.saveAccelRecord(record);

		AccelRecord byToken = helper.getAccelRecord(token);
		// The values of a loaded record are compared only after bindValuesFromData has rebuilt
		// them from its stored data.
		byToken.bindValuesFromData();
		assertEquals(record.getValues(), byToken.getValues());
		assertEquals(record.getTimes(), byToken.getTimes());
		assertTrue(record.getValues().containsAll(Arrays.asList(10, 30, 20)));

		// The window runs from just before the first sample to now, so it covers the whole record.
		AccelRecord inWindow = helper.getAccelRecord(token, sleep, System.currentTimeMillis());
		inWindow.bindValuesFromData();
		assertEquals(record.getValues(), inWindow.getValues());
		assertEquals(record.getTimes(), inWindow.getTimes());
	}

	@Test
	public void soundRecordsTravelThroughJson() throws Exception {
		// JSON times are in seconds, while the lookup further down takes milliseconds (start ×
		// 1000 to (start + 600) × 1000, a 10-minute window).
		long start = 1700000000L;
		JSONObject sent = new JSONObject()
				.put("start", start).put("interval", 60)
				.put("data", new JSONArray("[0.1, 0.2, 0, 0, 0.3, 0.4]"))
				.put("files", new JSONArray().put(new JSONObject().put("start", start).put("end", start + 60).put("path", "bucket:key")));
		SoundRecord.JSONToList(sent, helper, 6L);

		List<SoundRecord> restored = helper.getSoundRecords(6L, start * 1000, (start + 600) * 1000);
		// The six samples come back as two records, and the first keeps the file path from the
		// files array.
		assertEquals(2, restored.size());
		assertEquals("bucket:key", restored.get(0).getRemotePath());

		// Rebuilding the JSON restores the start, the interval, all six samples including the two
		// zeros, and the file's end time.
		JSONObject again = SoundRecord.ListToJSON(restored, null, helper, false);
		assertEquals(start, again.getLong("start"));
		assertEquals(60, again.getInt("interval"));
		JSONArray data = again.getJSONArray("data");
		assertEquals(6, data.length());
		for (int i = 0; i < 6; i++) {
			// The samples are compared within 0.001 rather than exactly, since they are doubles.
			assertEquals(sent.getJSONArray("data").getDouble(i), data.getDouble(i), 0.001);
		}
		assertEquals(start + 60, again.getJSONArray("files").getJSONObject(0).getLong("end"));
	}
}
