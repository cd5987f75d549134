/*
 * Edits one sleep entry row, addressed by a content Uri, through the content resolver, or creates
 * one by inserting an empty row and then editing it. onCreate resolves the Uri from the intent
 * action, reads the row's sleep and awake millisecond strings, note and rating, loads movement and
 * sound samples for that time window, binds the views and fills the picker fields. Every picker
 * change goes through buildAndSetTimeFromDate, which keeps the shared sleepTime and awakeTime
 * fields, the duration text and the save button in step. onResume re-reads the row, and onPause
 * writes it back, restores the originals or deletes it, depending on isBackPressed and mState;
 * isValid gates every write and is cleared once a final write is done.
 */
package com.quavoto.ghongcarpente0308.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.ghongcarpente0308.datetimepicker.time.RadialPickerLayout;
import com.ghongcarpente0308.datetimepicker.time.TimePickerDialog;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.db.AccelRecord;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.db.SoundRecord;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.models.Record;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.utils.SLog;
import com.quavoto.ghongcarpente0308.utils.Utils;
import com.quavoto.ghongcarpente0308.views.GraphView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EntryEditActivity extends BaseSimpleActivity {
	/**
	 * Menu item ids used by onCreateOptionsMenu and onOptionsItemSelected; they only need to
	 * differ from each other.
	 */
	private static final int REVERT_ID = 1;
	private static final int DISCARD_ID = 2;
	private static final int DELETE_ID = 3;
	private static final int SHARE_ID = 4;
	/**
	 * Request code for the share chooser; onActivityResult does not check it and resets the
	 * orientation for any result.
	 */
	private static final int SHARE_ACTIVITY = 43439;

	/*
	 * Models
	 */
	enum State {
		EDIT, INSERT
	}

	/**
	 * EDIT for ACTION_EDIT and INSERT for ACTION_INSERT; it decides whether cancel or back deletes
	 * the row or writes the original values back.
	 */
	private State mState;
	/**
	 * Uri of the single row this screen reads and writes; in INSERT mode it is the row created in
	 * onCreate.
	 */
	private Uri hUri;
	/**
	 * Epoch milliseconds, rewritten by each buildAndSetTimeFromDate call; saveChanges stores these
	 * two values.
	 */
	private long sleepTime;
	private long awakeTime;
	/**
	 * Rating read in onResume, where a stored -1 is shown as 0.
	 */
	private int rating;

	/**
	 * Sound samples for the window from sleep time to two minutes past awake time, loaded in
	 * onCreate; setup_UI calls size() on this list.
	 */
	private List<SoundRecord> soundRecords;
	/**
	 * Movement samples for the entry's window, or null when there are none; null hides that graph.
	 */
	private AccelRecord accelRecord;

	/*
	 * UI Elements
	 */
	private Button mSleepTimeDisplay;
	private Button mAwakeTimeDisplay;
	private Button mSleepDateDisplay;
	private Button mAwakeDateDisplay;
	private RatingBar ratingBar;
	private RelativeLayout saveButton;
	private RelativeLayout cancelButton;
	private EditText mNoteEditor;
	private TextView titleText;
	private TextView durationView;
	private LinearLayout error_line;
	private LinearLayout graphs;

	private GraphView movementGraph;
	private GraphView soundGraph;

	private View logo;
	private View share_portion;

	/*
	 * Data Storage
	 */
	private boolean isValid;
	/**
	 * Set by onBackPressed before the activity finishes, cleared in onResume, read by onPause to
	 * pick between saving and reverting.
	 */
	private boolean isBackPressed;

	/**
	 * Row values as read in onCreate, kept as strings; discardChanges writes them back unchanged.
	 */
	private String originalSleepText = "";
	private String originalAwakeText = "";
	private String originalNoteText = "";
	private int originalRating;

	/*
	 * Built-in date and time pickers
	 */
	private android.app.TimePickerDialog mSleepTimePicker;
	private android.app.TimePickerDialog mAwakeTimePicker;
	private android.app.DatePickerDialog mSleepDatePicker;
	private android.app.DatePickerDialog mAwakeDatePicker;

	/*
	 * Picker values
	 */
	private int mSleepYear;
	private int mSleepMonth;
	private int mSleepDay;
	private int mSleepHour;
	private int mSleepMinute;

	private int mAwakeYear;
	private int mAwakeMonth;
	private int mAwakeDay;
	private int mAwakeHour;
	private int mAwakeMinute;

	/**
	 * Left at 0 when the row's punch token column is null; used to select the accelerometer and
	 * sound records.
	 */
	private long punchToken;

	private Handler mHandler = new Handler();
	private int original_orientation = -1;
	private AlertDialog deleteDialog;
	private DatePickerDialog datePicker;
	private TimePickerDialog timePickerDialog;

	private SimpleDateFormat timeFormat;

	private boolean use24;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built once and reused; Yes deletes the row directly and finishes, without going through
		// deleteEntry, so isValid stays as it was for the following onPause.
		deleteDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.confirm_delete_title))
				.setMessage(getString(R.string.confirm_delete_msg))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								getContentResolver().delete(hUri, null, null);
								dialog.dismiss();
								finish();
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();

		datePicker = new DatePickerDialog();
		timePickerDialog = new TimePickerDialog();
		// Both are rebuilt from the row by the setSleepTimeUseTime and setAwakeTimeUseTime calls
		// at the end of onCreate.
		sleepTime = 0;
		awakeTime = 0;

		// Formats the time buttons; the 12-hour pattern includes the AM/PM marker.
		timeFormat = new SimpleDateFormat(Preferences.getUse24(this) ? "HH:mm"
				: "hh:mm aa", Utils.getDefaultLocale());

		final Intent intent = getIntent();

		isValid = false;

		final String action = intent.getAction();

		if (Intent.ACTION_EDIT.equals(action)) {
			mState = State.EDIT;
			hUri = intent.getData();
		} else if (Intent.ACTION_INSERT.equals(action)) {
			mState = State.INSERT;
			// An empty row is inserted first, and the new row's Uri becomes the Uri this screen
			// edits. A recreated screen edits the row it inserted before.
			hUri = savedInstanceState != null ? (Uri) savedInstanceState.getParcelable("uri")
					: getContentResolver().insert(intent.getData(), null);
			if (hUri == null) {
				isValid = false;
				finish();
				return;
			}

			// The new row's Uri is returned to the caller as the action string of the result
			// intent.
			setResult(RESULT_OK, (new Intent()).setAction(hUri.toString()));
		} else {
			isValid = false;
		}

		final Cursor hCursor = getContentResolver().query(hUri,
				HoursProvider.HoursColumn.PROJECTION, null, null, null);

		SLog.d("Entry: {}", hUri);
		// False when the query finds no row, in which case the screen finishes without binding any
		// views.
		isValid = hCursor.moveToFirst();

		setContentView(R.layout.record_editor);

		if (isValid) {
			// Sleep and awake are stored as millisecond counts in text form; Long.parseLong below
			// expects that form.
			originalSleepText = hCursor.getString(HoursColumn.SLEEP_COLUMN);
			originalAwakeText = hCursor.getString(HoursColumn.AWAKE_COLUMN);
			originalNoteText = hCursor.getString(HoursColumn.NOTE_COLUMN);
			originalRating = hCursor.getInt(HoursColumn.RATING_COLUMN);
			if (!hCursor.isNull(HoursColumn.PUNCH_TOKEN_COLUMN)) {
				punchToken = hCursor.getLong(HoursColumn.PUNCH_TOKEN_COLUMN);
			}
			hCursor.close();
			use24 = Preferences
					.getUse24(EntryEditActivity.this.getApplicationContext());
			// A throwaway read; if the helper throws IllegalStateException it is reopened before
			// the real reads below.
			try {
				getDatabaseHelper().getAccelRecord(0);
			} catch (IllegalStateException e) {
				reOpenDatabaseHelper();

			}
			accelRecord = getDatabaseHelper().getAccelRecord(punchToken,
					Long.parseLong(originalSleepText),
					Long.parseLong(originalAwakeText));

			// The sound window ends 120000 ms (two minutes) after the awake time, so samples
			// shortly after waking are included.
			soundRecords = getDatabaseHelper().getSoundRecords(
					punchToken,
					Long.parseLong(originalSleepText),
					Long.parseLong(originalAwakeText)
							+ 120000L);
			// setup_UI must come first because the two calls below write into the views it binds.
			// The duration uses both sleepTime and awakeTime, so it is only right after the second
			// call.
			setup_UI();
			setSleepTimeUseTime(originalSleepText);
			setAwakeTimeUseTime(originalAwakeText);

		} else {
			hCursor.close();
			finish();
		}

	}

	/**
	 * Rebuilds one timestamp from the picker fields, stores it in sleepTime or awakeTime, then
	 * refreshes the date, time and duration texts. It shows the error line and disables save when
	 * awake is before sleep. On a parse failure the current time is used.
	 */
	private Date buildAndSetTimeFromDate(boolean sleep, int year, int month,
			int day, int hour, int minute, TextView dateDisplay,
			TextView timeDisplay) {
		String mString_month;
		String mString_day;
		String mString_hour;
		String mString_minute;
		// The picker month is 0-based while the pattern's MM is 1-based, so month 2 becomes "03".
		month++;
		// Each part is zero-padded to a fixed width so the concatenated string matches
		// yyyyMMddHHmm; for example day 7 becomes "07" and hour 9 becomes "09".
		if (month < 10) {
			mString_month = "0" + month;
		} else {
			mString_month = String.valueOf(month);
		}
		if (day < 10) {
			mString_day = "0" + day;
		} else {
			mString_day = String.valueOf(day);
		}
		if (hour < 10) {
			mString_hour = "0" + hour;
		} else {
			mString_hour = String.valueOf(hour);
		}
		if (minute < 10) {
			mString_minute = "0" + minute;
		} else {
			mString_minute = String.valueOf(minute);
		}
		String complete = year + mString_month + mString_day + mString_hour
				+ mString_minute;
		Date mydate = new Date();
		try {
			// Parsed in the default time zone, the same zone setSleepTimeUseTime used to split the
			// value.
			mydate = new SimpleDateFormat("yyyyMMddHHmm", Locale.US)
					.parse(complete);
		} catch (ParseException e) {
		}

		if (sleep) {
			sleepTime = mydate.getTime();
		} else {
			awakeTime = mydate.getTime();
		}
		// 3600000 ms per hour. Sleep at 22:30 and awake at 06:45 the next day give 8.25 hours, so
		// duration_int is 8.
		double duration = (double) (awakeTime - sleepTime) / 3600000;
		int duration_int = (int) duration;
		int hour_one_or_more = R.string.hours;
		// Counts of 0 and 1 both take the singular string.
		if (duration_int <= 1) {
			hour_one_or_more = R.string.hour;
		}
		// The fractional hour is turned into minutes rounded half up: 0.25 * 60 + 0.5 = 15.5,
		// truncated to 15, so the text reads 8 hours 15 minutes.
		int min_duration = (int) (((duration - duration_int) * 60) + 0.5);
		int min_one_or_more = R.string.minutes;
		if (min_duration <= 1) {
			min_one_or_more = R.string.minute;
		}
		dateDisplay.setText(Record.getDateFormat(EntryEditActivity.this).format(
				mydate));
		timeDisplay.setText(timeFormat.format(mydate));
		durationView.setText(getString(hour_one_or_more, duration_int) + " "
				+ getString(min_one_or_more, min_duration));
		// A negative duration, awake before sleep, shows the error line and blocks saving until a
		// picker fixes it.
		error_line.setVisibility(duration >= 0 ? View.GONE : View.VISIBLE);
		saveButton.setEnabled(duration >= 0);
		return mydate;

	}

	/*
	 * Update the sleep date and time displays from the sleep picker values
	 */
	private void updateDisplay_sleep_time() {
		buildAndSetTimeFromDate(true, mSleepYear, mSleepMonth, mSleepDay,
				mSleepHour, mSleepMinute, mSleepDateDisplay, mSleepTimeDisplay);

	}

	/*
	 * Update the awake date and time displays and the title from the awake
	 * picker values
	 */
	private void updateDisplay_awake_time() {
		Date date = buildAndSetTimeFromDate(false, mAwakeYear, mAwakeMonth,
				mAwakeDay, mAwakeHour, mAwakeMinute, mAwakeDateDisplay,
				mAwakeTimeDisplay);
		titleText.setText(Record.getTitleDateFormat(EntryEditActivity.this)
				.format(date));

	}

	/**
	 * Splits a stored millisecond string into the sleep picker fields by formatting it as
	 * yyyyMMddHHmm in the default zone and cutting fixed-width substrings. The month is reduced by
	 * one back to 0-based, then the displays are refreshed.
	 */
	private void setSleepTimeUseTime(String sleep_time) {
		Date mydate = new Date(Long.parseLong(sleep_time));
		String complete = new SimpleDateFormat("yyyyMMddHHmm", Locale.US)
				.format(mydate);
		mSleepYear = Integer.parseInt(complete.substring(0, 4));
		mSleepMonth = Integer.parseInt(complete.substring(4, 6)) - 1;
		mSleepDay = Integer.parseInt(complete.substring(6, 8));
		mSleepHour = Integer.parseInt(complete.substring(8, 10));
		mSleepMinute = Integer.parseInt(complete.substring(10, 12));

		updateDisplay_sleep_time();

	}

	/**
	 * Same split as setSleepTimeUseTime, for the awake fields; refreshing through
	 * updateDisplay_awake_time also sets the title.
	 */
	private void setAwakeTimeUseTime(String awake_time) {
		Date mydate = new Date(Long.parseLong(awake_time));
		String complete = new SimpleDateFormat("yyyyMMddHHmm", Locale.US)
				.format(mydate);
		mAwakeYear = Integer.parseInt(complete.substring(0, 4));
		mAwakeMonth = Integer.parseInt(complete.substring(4, 6)) - 1;
		mAwakeDay = Integer.parseInt(complete.substring(6, 8));
		mAwakeHour = Integer.parseInt(complete.substring(8, 10));
		mAwakeMinute = Integer.parseInt(complete.substring(10, 12));

		updateDisplay_awake_time();

	}

	/**
	 * Binds the views, wires every button and picker, and builds the graphs; it must run before
	 * any method that writes to these views.
	 */
	private void setup_UI() {
		mNoteEditor = (EditText) findViewById(R.id.note);
		mNoteEditor.setText(originalNoteText);
		saveButton = (RelativeLayout) findViewById(R.id.save);
		graphs = (LinearLayout) findViewById(R.id.graphs);

		cancelButton = (RelativeLayout) findViewById(R.id.cancel);
		ratingBar = (RatingBar) findViewById(R.id.save_sleep_rating_bar);
		ratingBar.setRating(originalRating);
		titleText = (TextView) findViewById(R.id.title);
		share_portion = findViewById(R.id.share_image);
		this.logo = findViewById(R.id.logo);

		mSleepDateDisplay = (Button) findViewById(R.id.sleepdateDisplay);
		mAwakeDateDisplay = (Button) findViewById(R.id.awakedateDisplay);

		durationView = (TextView) findViewById(R.id.editor_duration);
		error_line = (LinearLayout) findViewById(R.id.error_message_line);

		findViewById(R.id.delete).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						deleteDialog.show();
					}
				});

		findViewById(R.id.share).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						share_entry();
					}
				});

		// Default times: sleep one day ago, awake one hour from now
		Calendar myCal = Calendar.getInstance();
		myCal.add(Calendar.DATE, -1);
		mSleepYear = myCal.get(Calendar.YEAR);
		mSleepMonth = myCal.get(Calendar.MONTH);
		mSleepDay = myCal.get(Calendar.DAY_OF_MONTH);
		mSleepHour = myCal.get(Calendar.HOUR_OF_DAY);
		mSleepMinute = myCal.get(Calendar.MINUTE);

		// Adding back the day and one hour makes the awake default one hour after the moment the
		// calendar was read.
		myCal.add(Calendar.DATE, 1);
		myCal.add(Calendar.HOUR_OF_DAY, 1);
		mAwakeYear = myCal.get(Calendar.YEAR);
		mAwakeMonth = myCal.get(Calendar.MONTH);
		mAwakeDay = myCal.get(Calendar.DAY_OF_MONTH);
		mAwakeHour = myCal.get(Calendar.HOUR_OF_DAY);
		mAwakeMinute = myCal.get(Calendar.MINUTE);
		// Read once here; the choice is fixed for the listeners below until setup_UI runs again.
		final boolean useBuiltInPicker = Preferences
				.useBuiltInTimePicker(EntryEditActivity.this);

		mSleepDateDisplay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (useBuiltInPicker) {
					mSleepDatePicker = new android.app.DatePickerDialog(
							EntryEditActivity.this, mSleepDateSetListener,
							mSleepYear, mSleepMonth, mSleepDay);
					mSleepDatePicker.show();

				} else {
					// The one library date dialog is shared by sleep and awake, so it is
					// reinitialized with the right listener and values before each show.
					datePicker.initialize(mSleepDateSetListener2, mSleepYear,
							mSleepMonth, mSleepDay, false);
					datePicker.show(getSupportFragmentManager(), "datePicker");
				}
			}
		});

		mAwakeDateDisplay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (useBuiltInPicker) {
					mAwakeDatePicker = new android.app.DatePickerDialog(
							EntryEditActivity.this, mAwakeDateSetListener,
							mAwakeYear, mAwakeMonth, mAwakeDay);
					mAwakeDatePicker.show();
				} else {
					datePicker.initialize(mAwakeDateSetListener2, mAwakeYear,
							mAwakeMonth, mAwakeDay, false);
					datePicker.show(getSupportFragmentManager(), "datePicker");
				}
			}
		});

		mSleepTimeDisplay = (Button) findViewById(R.id.sleep_time_Display);
		mSleepTimeDisplay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (useBuiltInPicker) {
					mSleepTimePicker = new android.app.TimePickerDialog(
							EntryEditActivity.this, mSleepTimeSetListener,
							mSleepHour, mSleepMinute, use24);
					mSleepTimePicker.show();
				} else {
					timePickerDialog.initialize(mSleepTimeSetListener2,
							mSleepHour, mSleepMinute, use24);
					timePickerDialog.show(getSupportFragmentManager(),
							"timePicker");
				}

			}
		});

		mAwakeTimeDisplay = (Button) findViewById(R.id.awake_time_Display);
		mAwakeTimeDisplay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (useBuiltInPicker) {
					mAwakeTimePicker = new android.app.TimePickerDialog(
							EntryEditActivity.this, mAwakeTimeSetListener,
							mAwakeHour, mAwakeMinute, use24);
					mAwakeTimePicker.show();
				} else {
					timePickerDialog.initialize(mAwakeTimeSetListener2,
							mAwakeHour, mAwakeMinute, use24);
					timePickerDialog.show(getSupportFragmentManager(),
							"timePicker");
				}

			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				updateEntry();
			}
		});

		// In INSERT mode the new row is deleted; in EDIT mode the original values are written
		// back.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if (mState == State.INSERT) {
					setResult(RESULT_CANCELED);
					deleteEntry();
					finish();
				} else {
					backupEntry();
				}
			}
		});

		// Counts the graphs to size the array in makeGraphs: 0, 1 or 2.
		int number_of_graphs = 0;
		if (accelRecord != null) {
			number_of_graphs++;
		}
		if (soundRecords.size() != 0) {
			number_of_graphs++;
		}

		if (accelRecord != null || soundRecords.size() != 0) {
			makeGraphs(number_of_graphs);
		} else {
			graphs.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds up to two GraphView rows, movement first and then sound, each 88 dp high, adds them
	 * to the graphs layout and makes the layout open the zoomed view on click.
	 */
	private void makeGraphs(int number_of_graphs) {
		@SuppressWarnings("deprecation")
		SimpleDateFormat formatter = new SimpleDateFormat(
				Preferences.getUse24(this) ? "HH:mm" : "hh:mm", Locale.US);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) (88 * getResources()
						.getDisplayMetrics().density));

		GraphView[] graphViews = new GraphView[number_of_graphs];
		int view_index = 0;

		float[] value;
		String[] horlabels;

		if (accelRecord != null) {
			accelRecord.bindValuesFromData();
			ArrayList<Integer> aValues = accelRecord.getValues();
			ArrayList<Long> aTimes = accelRecord.getTimes();

			int value_num = aValues.size();
			value = new float[value_num];
			horlabels = new String[value_num];
			// About eight time labels per axis: with 40 points every fifth point (0, 5, ... 35)
			// gets a label and the rest get empty strings. Fewer than 8 points label every point.
			int mod_value = value_num / 8;
			if (mod_value == 0) {
				mod_value = 1;
			}

			int y_min = Integer.MAX_VALUE;
			int y_max = Integer.MIN_VALUE;
			for (int a_val : aValues) {
				y_min = y_min > a_val ? a_val : y_min;
				y_max = y_max < a_val ? a_val : y_max;
			}

			for (int i = 0; i < value_num; i++) {
				int a_val = aValues.get(i);
				value[i] = (float) a_val;
				if (i % mod_value == 0) {
					Date myDate = new Date(aTimes.get(i));
					horlabels[i] = (formatter.format(myDate));
				} else {
					horlabels[i] = "";
				}
			}
			movementGraph = new GraphView(EntryEditActivity.this);
			movementGraph.setLayoutParams(params);
			movementGraph.set(value, getString(R.string.accel_graph_title),
					horlabels, getResources().getStringArray(
							R.array.accel_graph_verticle_labels),
					6, value_num, 100, 100, null);

			graphViews[view_index++] = movementGraph;

		}

		// Sound samples are placed on a regular grid of DefaultInterval slots from the first
		// record's start to the last record's end; a span of ten intervals gives 11 slots.
		if (soundRecords.size() > 0) {

			int interval = SoundRecord.DefaultInterval;
			int record_num = soundRecords.size();
			long start_time = soundRecords.get(0).getStartTime();
			long end_time = soundRecords.get(record_num - 1).getEndTime();
			int value_num = (int) ((end_time - start_time) / interval) + 1;

			value = new float[value_num];
			long[] times = new long[value_num];
			horlabels = new String[value_num];

			int mod_value = value_num / 8;
			if (mod_value == 0) {
				mod_value = 1;
			}
			for (int i = 0; i < value_num; i++) {
				times[i] = i * interval + start_time;
				if (i % mod_value == 0) {
					Date myDate = new Date(times[i]);
					horlabels[i] = (formatter.format(myDate));
				} else {
					horlabels[i] = "";
				}
			}

			// This first pass also binds each record's values, which the placement loop below
			// relies on when it calls getValues and getTimes.
			int max = Integer.MIN_VALUE;

			for (SoundRecord r : soundRecords) {
				r.bindValuesFromData();
				for (int i : r.getValues()) {
					if (max < i) {
						max = i;
					}
				}
			}
			// index_val only moves forward across all records, so samples must come in time order.
			// Each sample goes into the first slot whose time is not before it, unless the
			// previous slot is still 0 and nearer.
			int index_val = 0;

			for (SoundRecord r : soundRecords) {
				int my_record_num = r.getValues().size();
				for (int i = 0; i < my_record_num; i++) {
					int value_single = r.getValues().get(i);
					long single_time = r.getTimes().get(i);
					while (index_val < value_num
							&& times[index_val] < single_time) {
						index_val++;
					}
					// Once the grid is full this record's remaining samples are skipped; later
					// records stop at once because the same check is hit first.
					if (index_val >= value_num) {
						break;
					}

					if (index_val == 0) {
						value[index_val] = value_single;
						index_val++;
					} else {
						// See the gap of two sides

						if (value[index_val - 1] != 0.0) {
							value[index_val] = value_single;
							index_val++;
						} else {
							// Example with slots at 0, 60 and 120 s: a sample at 70 s stops at
							// slot 2. Slot 1 is empty and 10 s away against 50 s, so the sample
							// goes into slot 1 and index_val stays at 2.
							if (Math.abs(single_time - times[index_val - 1]) < Math
									.abs(single_time - times[index_val])) {
								value[index_val - 1] = value_single;
							} else {
								value[index_val] = value_single;
								index_val++;
							}
						}
					}
				}
			}

			SLog.d("{} {}", max, value);

			soundGraph = new GraphView(EntryEditActivity.this);
			soundGraph.setLayoutParams(params);
			soundGraph
					.set(value, getString(R.string.sound_graph_title),
							horlabels, getResources().getStringArray(
									R.array.accel_graph_verticle_labels),
							7, record_num, max, max, null);
			graphViews[view_index++] = soundGraph;
		}

		// view_index counts the graphs actually built, so only filled array entries are styled and
		// added.
		graphs.setDrawingCacheEnabled(true);
		int plot_background = getResources().getColor(R.color.background);
		for (int i = 0; i < view_index; i++) {
			graphViews[i].setBackgroundColor(plot_background);
			graphViews[i].setTitleAlign(Paint.Align.CENTER);
			graphViews[i].setTitleSize(18);
			graphs.addView(graphViews[i]);
		}

		graphs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ZoomedSensorGraphs.startActivity(EntryEditActivity.this, hUri);

			}
		});

	}

	/**
	 * Adapter for the library time picker; it forwards to the built-in listener with a null view,
	 * so both picker kinds share one update path.
	 */
	TimePickerDialog.OnTimeSetListener mSleepTimeSetListener2 = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(RadialPickerLayout view, int hourOfDay,
				int minute) {
			mSleepTimeSetListener.onTimeSet(null, hourOfDay, minute);

		}
	};

	TimePickerDialog.OnTimeSetListener mAwakeTimeSetListener2 = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(RadialPickerLayout view, int hourOfDay,
				int minute) {
			mAwakeTimeSetListener.onTimeSet(null, hourOfDay, minute);

		}
	};

	private android.app.TimePickerDialog.OnTimeSetListener mSleepTimeSetListener = new android.app.TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mSleepHour = hourOfDay;
			mSleepMinute = minute;
			updateDisplay_sleep_time();
		}
	};

	private android.app.TimePickerDialog.OnTimeSetListener mAwakeTimeSetListener = new android.app.TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mAwakeHour = hourOfDay;
			mAwakeMinute = minute;

			updateDisplay_awake_time();
		}
	};

	private DatePickerDialog.OnDateSetListener mSleepDateSetListener2 = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePickerDialog datePickerDialog, int year,
				int month, int day) {
			mSleepDateSetListener.onDateSet(null, year, month, day);

		}
	};

	/**
	 * Setting the sleep date also moves the awake date to the following day, keeping the awake
	 * hour and minute; Calendar rolls the last day of a month into the first of the next.
	 */
	private android.app.DatePickerDialog.OnDateSetListener mSleepDateSetListener = new android.app.DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mSleepYear = year;
			mSleepMonth = monthOfYear;
			mSleepDay = dayOfMonth;
			updateDisplay_sleep_time();
			// Hour and minute are set to 0 only to build the day; just year, month and day are
			// read back.
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.set(year, monthOfYear, dayOfMonth, 0, 0);
			tomorrow.add(Calendar.DATE, 1);
			mAwakeYear = tomorrow.get(Calendar.YEAR);
			mAwakeMonth = tomorrow.get(Calendar.MONTH);
			mAwakeDay = tomorrow.get(Calendar.DAY_OF_MONTH);
			updateDisplay_awake_time();
		}
	};

	private DatePickerDialog.OnDateSetListener mAwakeDateSetListener2 = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePickerDialog datePickerDialog, int year,
				int month, int day) {
			mAwakeDateSetListener.onDateSet(null, year, month, day);

		}
	};

	/**
	 * Changing the awake date leaves the sleep fields untouched.
	 */
	private android.app.DatePickerDialog.OnDateSetListener mAwakeDateSetListener = new android.app.DatePickerDialog.OnDateSetListener() {
		/*
		 * @param view the picker associated with the dialog
		 * 
		 * @param year the selected year
		 * 
		 * @param monthOfYear the selected month (0-11 for compatibility with
		 * {@link Calendar#MONTH})
		 * 
		 * @param dayOfMonth the selected day of month (1-31, depending on month)
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mAwakeYear = year;
			mAwakeMonth = monthOfYear;
			mAwakeDay = dayOfMonth;
			updateDisplay_awake_time();
		}
	};

	@Override
	public void onBackPressed() {
		// Must be set before super, which finishes the activity, so the onPause that follows
		// reverts instead of saving.
		isBackPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The logo is shown only while share_entry captures the screen, and hidden again here on
		// return.
		logo.setVisibility(View.GONE);
		share_portion.setDrawingCacheEnabled(true);
		isBackPressed = false;

		// The row is re-read on every resume so the screen shows what is stored. In INSERT mode
		// hUri keeps the row created in onCreate.
		final Intent intent = getIntent();

		final String action = intent.getAction();

		if (Intent.ACTION_EDIT.equals(action)) {
			mState = State.EDIT;
			hUri = intent.getData();
		} else if (Intent.ACTION_INSERT.equals(action)) {
			mState = State.INSERT;

			if (hUri == null) {
				isValid = false;
			}

			setResult(RESULT_OK, (new Intent()).setAction(hUri.toString()));
		} else {
			isValid = false;
		}

		final Cursor hCursor = getContentResolver().query(hUri,
				HoursProvider.HoursColumn.PROJECTION, null, null, null);
		isValid = (hCursor != null && hCursor.moveToFirst());

		if ((hCursor != null && hCursor.moveToFirst())) {
			String s_time = hCursor.getString(HoursColumn.SLEEP_COLUMN);
			String a_time = hCursor.getString(HoursColumn.AWAKE_COLUMN);
			String note = hCursor.getString(HoursColumn.NOTE_COLUMN);

			rating = hCursor.getInt(HoursColumn.RATING_COLUMN);
			if (rating == -1) {
				rating = 0;
			}

			// Awake is set before sleep here; the duration is final only after both calls.
			setAwakeTimeUseTime(a_time);
			setSleepTimeUseTime(s_time);

			mNoteEditor.setText(note);
			ratingBar.setRating(rating);
			hCursor.close();

		} else {
			if (hCursor != null) {
				hCursor.close();
			}
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs of both picker kinds are dismissed so none stays open over the paused screen.
		if (deleteDialog.isShowing()) {
			deleteDialog.dismiss();
		}
		if (datePicker.isAdded()) {
			datePicker.dismissAllowingStateLoss();
		}
		if (timePickerDialog.isAdded()) {
			timePickerDialog.dismissAllowingStateLoss();
		}
		if (mSleepTimePicker != null && mSleepTimePicker.isShowing()) {
			mSleepTimePicker.dismiss();
			mSleepTimePicker = null;
		}
		if (mSleepDatePicker != null && mSleepDatePicker.isShowing()) {
			mSleepDatePicker.dismiss();
			mSleepDatePicker = null;
		}
		if (mAwakeDatePicker != null && mAwakeDatePicker.isShowing()) {
			mAwakeDatePicker.dismiss();
			mAwakeDatePicker = null;
		}
		if (mAwakeTimePicker != null && mAwakeTimePicker.isShowing()) {
			mAwakeTimePicker.dismiss();
			mAwakeTimePicker = null;
		}

		// Every pause that is not from back, such as opening the share chooser, saves the current
		// values. After back, a new row is deleted and an edited row gets its originals again.
		if (isValid) {
			if (isBackPressed) {
				if (mState == State.INSERT) {
					deleteEntry();
				} else {
					discardChanges();
				}
			} else {
				saveChanges();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// EDIT offers revert and delete; INSERT offers discard; share is always added.
		if (mState == State.EDIT) {
			menu.add(0, REVERT_ID, 1, R.string.menu_revert)
					.setShortcut('0', 'r').setIcon(android.R.drawable.ic_menu_revert);
			menu.add(0, DELETE_ID, 2, R.string.menu_delete).setShortcut('0', 'd').setIcon(android.R.drawable.ic_menu_delete);
		} else {
			menu.add(0, DISCARD_ID, 0, R.string.menu_discard)
					.setShortcut('0', 'd').setIcon(android.R.drawable.ic_menu_delete);
		}
		menu.add(0, SHARE_ID, 0, R.string.share_entry_title).setShortcut('0', 's').setIcon(android.R.drawable.ic_menu_share);
		return true;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The Uri saved here is what onCreate reuses in INSERT mode, so a recreated screen does
		// not insert a second row.
		outState.putString("notes", mNoteEditor.getText().toString());
		outState.putParcelable("uri", hUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String notes = savedInstanceState.getString("notes");
		// With no saved note the note read from the row in onCreate is shown.
		if (notes == null) {
			notes = originalNoteText;

		}
		mNoteEditor.setText(notes);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case DISCARD_ID:
			cancelEntry();
			break;
		// Revert writes the original values back and finishes, the same as cancel in EDIT mode.
		case REVERT_ID:
			backupEntry();
			break;
		case DELETE_ID:
			deleteEntry();
			finish();
			break;
		case SHARE_ID:
			share_entry();
			break;

		}
		// Returns the framework's result even for handled items.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Releases the portrait lock that share_entry set before capturing.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Locks portrait, shows the logo inside the captured area, and runs the capture 20 ms later on
	 * the main thread, after the visibility change has had a chance to be drawn.
	 */
	private void share_entry() {
		if (isValid) {
			original_orientation = getRequestedOrientation();
			if (original_orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			logo.setVisibility(View.VISIBLE);
			mHandler.postDelayed(new ShareAction(), 20);
		}

	}

	/**
	 * Renders share_portion to PNG bytes, saves them to a file and offers that file through a
	 * chooser; nothing is sent when saving returns null.
	 */
	private class ShareAction implements Runnable {
		public void run() {
			Record r = new Record(EntryEditActivity.this);
			r.setSleepTime(sleepTime);
			r.setAwakeTime(awakeTime);

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/png");

			byte[] pngData = Utils.getPNG(share_portion);

			File imageFile = Functions.saveImages(pngData,
					getString(R.string.share));
			if (imageFile != null) {
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
				startActivityForResult(
						Intent.createChooser(share,
								getString(R.string.share_entry_title)),
						SHARE_ACTIVITY);
			}

		}
	}

	/**
	 * Clears isValid before deleting so later onPause calls make no write to the removed row.
	 */
	private void deleteEntry() {
		if (isValid) {
			isValid = false;
			getContentResolver().delete(hUri, null, null);
		}
	}

	private void cancelEntry() {
		if (isValid) {
			deleteEntry();
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Saves once, then clears isValid so the onPause after finish() does not save a second time.
	 */
	private void updateEntry() {
		if (isValid) {
			isValid = false;
			saveChanges();
		}

		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Writes the current picker timestamps, note and rating; the rating is truncated to an int, so
	 * 3.5 stars is stored as 3.
	 */
	private void saveChanges() {
		ContentValues values = new ContentValues();
		values.put(HoursColumn.SLEEP, sleepTime);
		values.put(HoursColumn.AWAKE, awakeTime);
		values.put(HoursColumn.NOTE, mNoteEditor.getText().toString());
		values.put(HoursColumn.RATING, (int) ratingBar.getRating());

		getContentResolver().update(hUri, values, null, null);
	}

	/**
	 * Writes back the values read in onCreate, with sleep and awake still as the original strings.
	 */
	private void discardChanges() {
		ContentValues values = new ContentValues();
		values.put(HoursColumn.SLEEP, originalSleepText);
		values.put(HoursColumn.AWAKE, originalAwakeText);
		values.put(HoursColumn.NOTE, originalNoteText);
		values.put(HoursColumn.RATING, originalRating);
		getContentResolver().update(hUri, values, null, null);
	}

	/**
	 * Restores the originals once, then finishes; with isValid cleared the following onPause
	 * writes nothing.
	 */
	private void backupEntry() {
		if (isValid) {
			isValid = false;
			discardChanges();
		}

		setResult(RESULT_CANCELED);
		finish();
	}

}
