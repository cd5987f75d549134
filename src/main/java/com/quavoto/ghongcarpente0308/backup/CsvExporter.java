package com.quavoto.ghongcarpente0308.backup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.jalnotra.android.utils.BuildInfo;
import com.quavoto.ghongcarpente0308.DatabaseOpener;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.db.HoursProvider.HoursColumn;
import com.quavoto.ghongcarpente0308.utils.SLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the entries of cur (rows in HoursColumn.PROJECTION order) as a CSV file in the export
 * folder, and builds the intent that sends it with the period summary.
 */
public class CsvExporter {
	public Cursor cur;
	public String error;
	public File f;
	private final Activity activity;
	private final String summary;

	public CsvExporter(Activity activity, String summary, DatabaseOpener opener) {
		this.activity = activity;
		this.summary = summary;
	}

	/**
	 * Returns whether the file was written; error holds the message to show either way.
	 */
	public boolean emailExport(long from, long to) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			error = activity.getString(R.string.error_file_sd_missing);
			return false;
		}
		File dir = new File(BuildInfo.dirExport());
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
		f = new File(dir, "sleep_" + day.format(new Date(from)) + "-" + day.format(new Date(to)) + ".csv");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			error = activity.getString(R.string.error_file_create);
			return false;
		}
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		try (Writer w = new FileWriter(f)) {
			w.write("Sleep,Awake,Hours,Rating,Note\n");
			cur.moveToPosition(-1);
			while (cur.moveToNext()) {
				long sleep = cur.getLong(HoursColumn.SLEEP_COLUMN);
				long awake = cur.getLong(HoursColumn.AWAKE_COLUMN);
				String note = cur.isNull(HoursColumn.NOTE_COLUMN) ? "" : cur.getString(HoursColumn.NOTE_COLUMN);
				w.write(time.format(new Date(sleep)) + ',' + time.format(new Date(awake)) + ','
						+ String.format(Locale.US, "%.2f", (awake - sleep) / 3600000.0) + ','
						+ cur.getInt(HoursColumn.RATING_COLUMN) + ",\"" + note.replace("\"", "\"\"") + "\"\n");
			}
		} catch (IOException e) {
			SLog.e("CSV export failed.", e);
			error = activity.getString(R.string.error_file_write);
			return false;
		}
		error = activity.getString(R.string.save_good_start) + "\"" + f + "\"";
		return true;
	}

	public Intent getIntent() {
		return new Intent(Intent.ACTION_SEND).setType("text/csv")
				.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.period_stat))
				.putExtra(Intent.EXTRA_TEXT, summary)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
	}
}
