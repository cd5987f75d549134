package com.quavoto.ghongcarpente0308.db;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavoto.ghongcarpente0308.models.Preferences;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A run of movement values of one sleep entry, tied to it by the entry's punch token. Value i
 * stands for the time startTime + i * interval and is the largest value added in that interval;
 * intervals with nothing added hold 0. The values are stored comma-separated in data.
 */
@SuppressWarnings("serial")
@DatabaseTable
public class AccelRecord implements Serializable {

	/** Milliseconds per value. */
	public static int DefaultInterval = 60 * 1000;
	/** getInterval keeps a run at most this many values long. */
	private static final int MAX_VALUES = 1000;

	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField(index = true)
	long token;
	@DatabaseField
	long startTime;
	@DatabaseField
	int interval;
	@DatabaseField(dataType = DataType.LONG_STRING)
	String data;

	// Null until bound from data; once bound they are newer than data until the record is saved.
	private ArrayList<Integer> values;
	private ArrayList<Long> times;

	public AccelRecord() {
	}

	public AccelRecord(long token) {
		this.token = token;
		startTime = System.currentTimeMillis();
		interval = DefaultInterval;
		values = new ArrayList<Integer>();
		times = new ArrayList<Long>();
	}

	/**
	 * Continues previous when it belongs to the current punch token, else starts a new record for
	 * that token.
	 */
	public AccelRecord(Context context, AccelRecord previous) {
		this(Preferences.getPunchToken(context));
		if (previous != null && previous.token == token) {
			id = previous.id;
			startTime = previous.startTime;
			interval = previous.interval;
			data = previous.data;
			release();
			bindValuesFromData();
		}
	}

	/**
	 * Milliseconds per value for a run of the given duration: DefaultInterval, or whole seconds
	 * enough to keep the run within MAX_VALUES values.
	 */
	public static int getInterval(long duration) {
		return Math.max(DefaultInterval, (int) (duration / MAX_VALUES / 1000 + 1) * 1000);
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	/** Adds a value at the current time. */
	public void addValue(int value) {
		put(System.currentTimeMillis(), value);
	}

	/** Keeps value for the interval holding time, if larger than what it holds. */
	void put(long time, int value) {
		getValues();
		int index = (int) ((time - startTime) / interval);
		while (values.size() <= index) {
			times.add(startTime + (long) values.size() * interval);
			values.add(0);
		}
		if (value > values.get(index))
			values.set(index, value);
	}

	/** Frees the lists; bindValuesFromData reads them back from the stored data. */
	public void release() {
		values = null;
		times = null;
	}

	/** Reads the stored data into the lists, unless they are bound already. */
	public void bindValuesFromData() {
		if (values != null)
			return;
		values = new ArrayList<Integer>();
		times = new ArrayList<Long>();
		if (data != null && data.length() > 0) {
			for (String value : data.split(",")) {
				times.add(startTime + (long) values.size() * interval);
				values.add(Integer.valueOf(value));
			}
		}
	}

	/** Writes bound lists into the stored data; called before the record is saved. */
	void storeData() {
		if (values == null)
			return;
		StringBuilder b = new StringBuilder();
		for (Integer value : values) {
			if (b.length() > 0)
				b.append(',');
			b.append(value);
		}
		data = b.toString();
	}

	public long getStartTime() {
		return startTime;
	}

	/** The time of the last value, or the start time when there is none. */
	public long getEndTime() {
		int count = getValues().size();
		return count == 0 ? startTime : startTime + (long) (count - 1) * interval;
	}

	public ArrayList<Long> getTimes() {
		bindValuesFromData();
		return times;
	}

	public ArrayList<Integer> getValues() {
		bindValuesFromData();
		return values;
	}

	/** The value as a share of getMax(), at most 1. */
	public double normalize(Integer value) {
		return Math.min(1d, value / (double) getMax());
	}

	/**
	 * Takes values from to to (both included) of data, normalized values as toJSONObject writes
	 * them, of a run that starts at start and has a value every interval (both in seconds).
	 */
	public void setDataFromJson(JSONArray data, long token, long start, int interval, int from, int to)
			throws JSONException {
		this.token = token;
		this.interval = interval * 1000;
		startTime = (start + (long) from * interval) * 1000;
		values = new ArrayList<Integer>();
		times = new ArrayList<Long>();
		for (int i = from; i <= to; i++)
			put(startTime + (long) (i - from) * this.interval, (int) Math.round(data.getDouble(i) * getMax()));
	}

	/** {"data": normalized values, "start": start time in seconds, "interval": seconds per value} */
	public JSONObject toJSONObject() throws JSONException {
		JSONArray ary = new JSONArray();
		for (Integer value : getValues())
			ary.put(normalize(value));
		return new JSONObject().put("data", ary).put("start", startTime / 1000).put("interval", interval / 1000);
	}

	/** The largest value the movement graph shows. */
	public int getMax() {
		return 100;
	}

}
