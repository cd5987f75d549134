/*
 * Drives HoursProvider through the ContentResolver and checks each part of its behaviour. It
 * covers the defaults an insert fills in, change notifications and MIME types. It checks that an
 * update stamps the modified time, and that delete marks a row by default and removes the movement
 * and sound records that share its punch token. It also covers the GET_ALL and PERM_DELETE
 * selection keywords and the refusal of unknown URIs.
 */
package com.quavoto.ghongcarpente0308.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.DayLightFix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoursProviderTest {
	private ContentResolver resolver;

	@Before
	public void setUp() {
		Preferences.sPrefs = null;
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		OpenHelperManager.releaseHelper();
	}

	private Uri insert(long sleep, long awake) {
		ContentValues values = new ContentValues();
		values.put(HoursColumn.SLEEP, sleep);
		values.put(HoursColumn.AWAKE, awake);
		return resolver.insert(HoursProvider.CONTENT_URI, values);
	}

	private int count(String selection) {
		Cursor c = resolver.query(HoursProvider.CONTENT_URI, HoursColumn.PROJECTION, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void insertFillsDefaultsAndNotifies() {
		// Sleep is 8 × 3,600,000 = 28,800,000 ms before this fixed awake time.
		long awake = 1700000000000L;
		Uri uri = insert(awake - 8 * 3600000L, awake);
		// The first change notification carries the new row's item URI.
		assertTrue(shadowOf(resolver).getNotifiedUris().get(0).uri.equals(uri));

		Cursor c = resolver.query(uri, HoursColumn.PROJECTION, null, null, null);
		assertTrue(c.moveToFirst());
		// A row inserted without these columns gets an empty note, a rating of -1, a deleted flag
		// of 0 and a movement of -1.
		assertEquals("", c.getString(HoursColumn.NOTE_COLUMN));
		assertEquals(-1, c.getInt(HoursColumn.RATING_COLUMN));
		assertEquals(0, c.getInt(HoursColumn.DELETED_COLUMN));
		assertEquals(-1, c.getInt(HoursColumn.MOVEMENT_COLUMN));
		// The UTC offset is stored in seconds. An offset of 3,600,000 ms at the awake time would
		// be stored as 3600.
		assertEquals(DayLightFix.getOffset(awake) / 1000L, c.getLong(HoursColumn.UTC_OFFSET_COLUMN));
		assertTrue(c.getLong(HoursColumn.CREATED_COLUMN) > 0);
		// With no punch token given, the token defaults to the creation time.
		assertEquals(c.getLong(HoursColumn.CREATED_COLUMN), c.getLong(HoursColumn.PUNCH_TOKEN_COLUMN));
		c.close();
		// An item URI and the table URI report different MIME types.
		assertEquals(HoursProvider.VD_ITEM, resolver.getType(uri));
		assertEquals(HoursProvider.VD_DIR, resolver.getType(HoursProvider.CONTENT_URI));
	}

	@Test
	public void updateSetsModifiedTime() {
		ContentValues values = new ContentValues();
		// The row starts with MODIFIED = 1, so the stamp written by the later update is seen as a
		// larger value.
		values.put(HoursColumn.MODIFIED, 1L);
		Uri uri = resolver.insert(HoursProvider.CONTENT_URI, values);

		ContentValues change = new ContentValues();
		change.put(HoursColumn.NOTE, "late night");
		// An update through the item URI touches exactly that one row.
		assertEquals(1, resolver.update(uri, change, null, null));

		Cursor c = resolver.query(uri, HoursColumn.PROJECTION, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("late night", c.getString(HoursColumn.NOTE_COLUMN));
		assertTrue(c.getLong(HoursColumn.MODIFIED_COLUMN) > 1L);
		c.close();
	}

	@Test
	public void deleteMarksRowAndRemovesSensorData() throws Exception {
		long awake = System.currentTimeMillis();
		long sleep = awake - 3600000L;
		// An explicit token ties the sensor records saved below to this row. The second insert is
		// a bystander row that must survive.
		long token = 4242L;
		ContentValues values = new ContentValues();
		values.put(HoursColumn.SLEEP, sleep);
		values.put(HoursColumn.AWAKE, awake);
		values.put(HoursColumn.PUNCH_TOKEN, token);
		Uri uri = resolver.insert(HoursProvider.CONTENT_URI, values);
		insert(sleep, awake);

		DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		AccelRecord movement = new AccelRecord(token);
		movement.addValue(40);
		helper.saveAccelRecord(movement);
		SoundRecord sound = new SoundRecord(token);
		sound.addValue(900);
		helper.saveSoundRecord(sound);

		// The delete by item URI reports one row, even though the row is only marked, as the
		// counts below show.
		assertEquals(1, resolver.delete(uri, null, null));

		// A null selection hides marked rows, GET_ALL alone returns every row, and GET_ALL
		// followed by a condition applies that condition to all rows.
		assertEquals(1, count(null));
		assertEquals(2, count("GET_ALL"));
		assertEquals(1, count("GET_ALL" + HoursColumn.DELETED + "=1"));
		assertNull(helper.getAccelRecord(token));
		// The sound records inside the entry's window, which runs to a minute past awake, are gone
		// along with the movement record.
		assertTrue(helper.getSoundRecords(token, sleep, awake + 60000L).isEmpty());
		assertFalse(shadowOf(resolver).getNotifiedUris().isEmpty());
	}

	@Test
	public void deleteOfOneRowTakesSelectionArguments() {
		Uri uri = insert(1000L, 2000L);
		// Selection arguments combine with the item URI. The row matches SLEEP = 1000, so it is
		// deleted.
		assertEquals(1, resolver.delete(uri, HoursColumn.SLEEP + "=?", new String[] { "1000" }));
		assertEquals(0, count(null));
	}

	@Test
	public void permanentDeleteRemovesTheRow() {
		Uri uri = insert(1000L, 2000L);
		// The PERM_DELETE keyword removes the row outright, so even GET_ALL no longer finds it.
		assertEquals(1, resolver.delete(uri, "PERM_DELETE", null));
		assertEquals(0, count("GET_ALL"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownUriIsRefused() {
		// A path under the authority that the provider does not match is rejected by getType.
		resolver.getType(Uri.parse("content://" + HoursProvider.AUTHORITY + "/other"));
	}
}
