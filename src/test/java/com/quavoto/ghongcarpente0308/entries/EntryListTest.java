/*
 * Drives the entry list page of MainFragmentActivity over rows inserted into HoursProvider. It
 * covers the default date range and how picked dates refresh the list, and the hint shown for an
 * empty table or an empty range. It checks that a footer opening ActivityAuth appears once entries
 * exist. It also covers the statistics summary, with sharing it and posting it to Facebook,
 * deleting an entry by long press after confirmation, and CSV export with its error case.
 */
package com.quavoto.ghongcarpente0308.entries;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.jalnotra.android.utils.BuildInfo;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.activities.MainFragmentActivity;
import com.quavoto.ghongcarpente0308.cloud.ActivityAuth;
import com.quavoto.ghongcarpente0308.fragments.EntryListFragment;
import com.quavoto.ghongcarpente0308.models.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EntryListTest extends EntriesBase {
	private ActivityController<MainFragmentActivity> ctl;
	private MainFragmentActivity a;
	private ListView list;

	/**
	 * Entry i ends i days ago, lasts 8 h and has token i. The idle lets the list's data arrive
	 * before the ListView is read.
	 */
	private void start(int entries) {
		long now = System.currentTimeMillis();
		for (int i = 1; i <= entries; i++)
			insert(now - i * DAY - 8 * HOUR, now - i * DAY, i);
		ctl = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		a = ctl.get();
		ShadowLooper.idleMainLooper();
		list = a.findViewById(android.R.id.list);
	}

	private EntryListFragment fragment() {
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
		// finds page 1.
		return (EntryListFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheRangeAndPickingDatesRefreshesIt() {
		// This entry, 50 days old, sits outside the default range, so it is counted only after the
		// range is widened.
		insert(System.currentTimeMillis() - 50 * DAY - 8 * HOUR, System.currentTimeMillis() - 50 * DAY, 9);
		start(3);
		SimpleDateFormat f = new SimpleDateFormat(Preferences.getDateFormat(a), Locale.US);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		// By default the range runs from one month ago to tomorrow.
		assertEquals(f.format(c.getTime()), text(R.id.from));
		c.add(Calendar.MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(f.format(c.getTime()), text(R.id.to));
		assertEquals(3, list.getCount());

		// c was tomorrow, so minus 70 days is 69 days ago. That reaches past the 50-day entry and
		// brings the count to 4.
		c.add(Calendar.DAY_OF_MONTH, -70);
		a.findViewById(R.id.from).performClick();
		pick(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		assertEquals(f.format(c.getTime()), text(R.id.from));
		assertEquals(4, list.getCount());

		// Moving the end to 67 days ago leaves a 69-to-67-day window holding no entries, so the
		// no-match hint shows.
		c.add(Calendar.DAY_OF_MONTH, 2);
		a.findViewById(R.id.to).performClick();
		pick(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, list.getCount());
		assertEquals(a.getString(R.string.no_entry_found_hint), text(R.id.overlay));
	}

	@Test
	public void emptyTableHintThenSignUpFooter() {
		start(0);
		// With no rows at all, a different hint shows than for an empty range.
		assertEquals(a.getString(R.string.no_entry_hint), text(R.id.overlay));
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 7; i++)
			insert(now - i * DAY - 8 * HOUR, now - i * DAY, i);
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getFooterViewsCount());
		fragment().listViewFooter.performClick();
		assertEquals(ActivityAuth.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void periodStatisticsShareAndFacebook() {
		start(3);
		String summary = fragment().summary;
		// The summary's first line is the record count, here 3.
		assertTrue(summary, summary.startsWith(a.getString(R.string.summary_num_records) + " 3\n"));
		a.findViewById(R.id.showStat).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith(summary));
		// The positive button shares the summary as text through a chooser.
		click(d, Dialog.BUTTON_POSITIVE);
		Intent sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(summary));

		a.findViewById(R.id.showStat).performClick();
		// The neutral button opens a session with these permissions and posts the summary to
		// me/feed.
		click(ShadowAlertDialog.getLatestAlertDialog(), Dialog.BUTTON_NEUTRAL);
		ShadowLooper.idleMainLooper();
		assertTrue(Session.getActiveSession().getPermissions().containsAll(List.of("basic_info", "publish_stream", "email")));
		Request r = Request.getLastRequest();
		assertEquals("me/feed", r.getGraphPath());
		assertTrue(r.getParameters().getString("message").startsWith(summary));
		// After a pause and resume the last request is the same object, so no second post was
		// sent.
		ctl.pause().resume();
		ShadowLooper.idleMainLooper();
		assertSame(r, Request.getLastRequest());
	}

	@Test
	public void longPressDeletesAfterConfirmation() {
		start(3);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.delete).performClick();
		assertFalse(popup.isShowing());
		// Tapping delete in the popup only closes it. Nothing is removed until the confirmation's
		// positive button.
		assertEquals(3, list.getCount());
		click(ShadowAlertDialog.getLatestAlertDialog(), Dialog.BUTTON_POSITIVE);
		assertEquals(2, list.getCount());
		assertFalse(rows().contains(" 2;"));
	}

	@Test
	public void exportWritesCsvThenOffersViewAndShare() throws Exception {
		start(3);
		a.findViewById(R.id.export).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.export_good), shadowOf(d).getTitle().toString());
		File[] files = new File(BuildInfo.dirExport()).listFiles();
		List<String> lines = Files.readAllLines(files[0].toPath());
		// Four lines: a header plus one line per entry. Each entry line holds two timestamps, a
		// duration of 8.00, a rating of -1 and an empty quoted note.
		assertEquals(4, lines.size());
		assertTrue(lines.get(1), lines.get(1).matches("[-0-9: ]+,[-0-9: ]+,8\\.00,-1,\"\""));
		// The positive button views the file as text/csv. The negative button sends it with the
		// summary as text.
		click(d, Dialog.BUTTON_POSITIVE);
		Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/csv", view.getType());
		click(d, Dialog.BUTTON_NEGATIVE);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(fragment().summary, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(files[0].getName()));

		for (File f : files) f.delete();
		new File(BuildInfo.dirExport()).delete();
		// A plain file now stands where the export directory was, so the next export fails and its
		// dialog takes the error title.
		new File(BuildInfo.dirExport()).createNewFile();
		a.findViewById(R.id.export).performClick();
		assertEquals(a.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
