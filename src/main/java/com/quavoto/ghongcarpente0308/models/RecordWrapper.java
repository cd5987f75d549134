/*
 * refresh reads every cursor row into a Record and recomputes the totals. The adapter wraps the
 * same records list, so refreshing changes what an existing adapter shows once it is told of the
 * change. Durations come from each Record's getHours, and the days from the date on which each
 * entry woke.
 */
package com.quavoto.ghongcarpente0308.models;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavoto.ghongcarpente0308.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * The entries of the list and their totals: days are the days on which an entry ended.
 */
public class RecordWrapper {
	private final Context context;
	public ArrayList<Record> records = new ArrayList<Record>();
	public int total_days;
	public float total_hour;
	public float avg_daily;
	public float avg_nap_time;

	public RecordWrapper(Context context) {
		this.context = context;
	}

	public void refresh(Cursor c) {
		records.clear();
		// Only total_hour builds up across rows. The other totals are set afresh below.
		total_hour = 0;
		HashSet<String> days = new HashSet<String>();
		// Days are keyed by the yyyyMMdd of the wake time in the default time zone. Entries waking
		// at 08:00 and 15:00 on one date count as one day.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// An empty cursor leaves no records, and the guards below make both averages 0.
		if (c.moveToFirst()) {
			do {
				Record r = new Record(context, c);
				records.add(r);
				total_hour += r.getHours();
				days.add(day.format(new Date(r.awake)));
			} while (c.moveToNext());
		}
		total_days = days.size();
		// For example, three entries totalling 21 hours that wake on two days give avg_daily 10.5
		// and avg_nap_time 7.
		avg_daily = total_days == 0 ? 0 : total_hour / total_days;
		avg_nap_time = records.isEmpty() ? 0 : total_hour / records.size();
	}

	/** One row per entry: the date it ended, its times, its duration and its note. */
	public ArrayAdapter<Record> getAdapter() {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final SimpleDateFormat date = Record.getDateFormat(context);
		final SimpleDateFormat time = Record.getTimeFormat(context);
		return new ArrayAdapter<Record>(context, R.layout.record_list_item, records) {
			@Override
			public long getItemId(int position) {
				// The item id is the entry's database id, so list clicks can address the row.
				return getItem(position).getId();
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// A recycled row is reused and only its texts are replaced.
				if (view == null)
					view = inflater.inflate(R.layout.record_list_item, parent, false);
				Record r = getItem(position);
				((TextView) view.findViewById(R.id.item_date)).setText(date.format(new Date(r.awake)));
				((TextView) view.findViewById(R.id.item_times)).setText(
						time.format(new Date(r.sleep)) + " - " + time.format(new Date(r.awake)));
				((TextView) view.findViewById(R.id.item_duration)).setText(r.getDuration_text());
				TextView note = (TextView) view.findViewById(R.id.item_note);
				note.setText(r.getNote());
				// An empty note hides its view so the row does not keep a blank line.
				note.setVisibility(TextUtils.isEmpty(r.getNote()) ? View.GONE : View.VISIBLE);
				return view;
			}
		};
	}
}
