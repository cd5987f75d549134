package com.quavoto.ghongcarpente0308.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.db.AccelRecord;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.db.SoundRecord;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.utils.Utils;
import com.quavoto.ghongcarpente0308.views.GraphView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The movement and sound graphs of one entry, each filling its share of the screen. The menu
 * saves them as one picture.
 */
public class ZoomedSensorGraphs extends BaseSimpleActivity {
	private static final int SAVE_ID = 1;
	private LinearLayout graphs;

	public static void startActivity(Activity activity, Uri entry) {
		activity.startActivity(new Intent(activity, ZoomedSensorGraphs.class).setData(entry));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		graphs = new LinearLayout(this);
		graphs.setOrientation(LinearLayout.VERTICAL);
		graphs.setBackgroundColor(getResources().getColor(R.color.background));
		setContentView(graphs);

		Cursor c = getContentResolver().query(getIntent().getData(),
				HoursProvider.HoursColumn.PROJECTION, null, null, null);
		if (c == null || !c.moveToFirst()) {
			if (c != null) {
				c.close();
			}
			finish();
			return;
		}
		long sleep = c.getLong(HoursProvider.HoursColumn.SLEEP_COLUMN);
		long awake = c.getLong(HoursProvider.HoursColumn.AWAKE_COLUMN);
		long token = c.getLong(HoursProvider.HoursColumn.PUNCH_TOKEN_COLUMN);
		c.close();

		AccelRecord accel = getDatabaseHelper().getAccelRecord(token, sleep, awake);
		if (accel != null) {
			accel.bindValuesFromData();
			addGraph(R.string.accel_graph_title, accel.getTimes(), accel.getValues(), 6, 100);
		}
		// The same window as the editor's: two minutes past the awake time.
		List<SoundRecord> sounds = getDatabaseHelper().getSoundRecords(token, sleep, awake + 120000L);
		if (sounds.size() > 0) {
			// As the editor: one slot per DefaultInterval from the first record's start to the
			// last record's end, each value in the slot nearest its time, empty between runs.
			int interval = SoundRecord.DefaultInterval;
			long start = sounds.get(0).getStartTime();
			int n = (int) ((sounds.get(sounds.size() - 1).getEndTime() - start) / interval) + 1;
			ArrayList<Long> times = new ArrayList<Long>();
			ArrayList<Integer> values = new ArrayList<Integer>();
			for (int i = 0; i < n; i++) {
				times.add(start + (long) i * interval);
				values.add(0);
			}
			for (SoundRecord r : sounds) {
				for (int i = 0; i < r.getValues().size(); i++) {
					int slot = (int) Math.min(n - 1, Math.round((r.getTimes().get(i) - start) / (double) interval));
					values.set(slot, Math.max(values.get(slot), r.getValues().get(i)));
				}
			}
			int max = 1;
			for (int v : values) {
				max = Math.max(max, v);
			}
			addGraph(R.string.sound_graph_title, times, values, 7, max);
		}
	}

	private void addGraph(int title, List<Long> times, List<Integer> values, int lineWidth, int max) {
		SimpleDateFormat formatter = new SimpleDateFormat(
				Preferences.getUse24(this) ? "HH:mm" : "hh:mm", Locale.US);
		int n = values.size();
		int every = Math.max(1, n / 8);
		float[] points = new float[n];
		String[] labels = new String[n];
		for (int i = 0; i < n; i++) {
			points[i] = values.get(i);
			labels[i] = i % every == 0 ? formatter.format(new Date(times.get(i))) : "";
		}
		GraphView graph = new GraphView(this);
		graph.set(points, getString(title), labels,
				getResources().getStringArray(R.array.accel_graph_verticle_labels),
				lineWidth, n, max, max, null);
		graph.setTitleAlign(Paint.Align.CENTER);
		graph.setTitleSize(18);
		graphs.addView(graph, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, SAVE_ID, 0, R.string.image_save).setIcon(android.R.drawable.ic_menu_save);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SAVE_ID) {
			Functions.saveImage(Utils.getPNG(graphs), this, "Graphs");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
