/*
 * Static helpers for a sleep-tracking app. They launch intents for support mail, sharing,
 * donating, updating, system app settings and a social profile. They compute local day bounds and
 * the sleep-debt window. They show dialogs about the current sleep session and save PNG bytes to
 * external storage or the cache. They also collect enabled alarms. Every day bound starts from
 * getTodayStartTime, and modify_sleep_session branches on isAwake, where a stored sleep time at or
 * below zero means no session is open. Two Typeface fields cache fonts after the first request.
 */
package com.quavoto.ghongcarpente0308.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.angrydoughnuts.android.alarmclock.AlarmInfo;
import com.angrydoughnuts.android.alarmclock.AlarmTime;
import com.angrydoughnuts.android.alarmclock.DbAccessor;
import com.angrydoughnuts.android.alarmclock.PendingAlarmList;
import com.crashlytics.android.Crashlytics;
import com.jalnotra.android.utils.BuildInfo;
import com.jalnotra.android.utils.CrashUtils;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.SleepBotApplication;
import com.quavoto.ghongcarpente0308.activities.UpdateActivity;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.models.Record;
import com.quavoto.ghongcarpente0308.models.Statistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class Functions {

    /**
     * Builds the support mail body from support text, build data, hardware data, optional
     * exception text, display metrics and storage paths, then sends it through a chooser titled
     * Help; msg must be non-null because its length is read.
     */
    public static void help(final Activity context, String msg) {
        StringBuilder msg_default = new StringBuilder();
        msg_default.append(context.getString(R.string.support_body));
        msg_default.append("\n\nSleepBot Version:\n");
        msg_default.append(BuildInfo.UPDATE_TIME + "(" + BuildInfo.MARKET + ")\n" + BuildInfo.VERSION + "\n");

        // If an AppUtils call throws, whatever was already appended stays, so the body can hold an
        // unfinished hardware line.
        try {
            msg_default.append("Hardware Info (");
            msg_default.append(AppUtils.getCpuClockSpeed()).append(") :");
            msg_default.append("\n").append(AppUtils.getHardwareName());
        } catch (Exception ignored) {}

        // Only text of two or more characters is added; an empty or one-character msg is skipped.
        if (msg.length() > 1) {
            msg_default.append("\nExcept Caught: ").append(msg).append("\n\n");
        }

        msg_default.append(AppUtils.getDisplayMetrics(context));
        msg_default.append("\nEnvironment Variables: ");

        msg_default.append(Environment.getExternalStorageState()).append("|");
        msg_default.append(Environment.getDataDirectory()).append("|");
        msg_default.append(context.getFilesDir());

        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{ context.getString(R.string.support_email)})
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_subject))
                .putExtra(Intent.EXTRA_TEXT, msg_default.toString())
                , "Help"));
    }

    /**
     * Uses the Amazon share text only when the build's market equals the Amazon market constant,
     * otherwise the default text.
     */
    public static void share_app(final Activity context) {
        share_text(context, context.getString(R.string.share_app_subject),
                BuildInfo.MARKET.equals(BuildInfo.MARKET_AMAZON) ?
                        context.getString(R.string.share_app_amazon_text) :
                        context.getString(R.string.share_app_default_text), context.getString(R.string.share_app_title));
    }

    public static void share_text(final Activity context, final String sub, final String text, final String chooser) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        // If starting the chooser throws, an error dialog is shown instead of letting the
        // exception escape.
        try {
            context.startActivity(Intent.createChooser(shareIntent, chooser));
        } catch (Exception e) {
            new AlertDialog.Builder(context).setTitle(context.getString(R.string.error_intent_empty_title)).setMessage(context.getString(R.string.error_intent_empty_msg)).show();
        }
    }

    public static void donate(Activity context)
    {
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setData(Uri.parse(context.getString(R.string.paypal_usd)));
        context.startActivity(shareIntent);
    }

    public static void update(Activity context)
    {
        Intent intent = new Intent(context, UpdateActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens the system app details screen for the package named in a string resource, passing the
     * same name under a settings extra key too.
     */
    public static void reset_screen(Activity context)
    {
        Intent in = new Intent();
        in.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        in.setData(Uri.fromParts("package", context.getString(R.string.pkg_name), null));
        in.putExtra("com.android.settings.ApplicationPkgName", context.getString(R.string.pkg_name));
        context.startActivity(in);
    }

    /**
     * Adds one calendar day to today's local midnight rather than a fixed 86,400,000 ms, so on a
     * 23 or 25 hour day the result is still the next midnight.
     */
    public static long getTodayEndTime()
    {
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(getTodayStartTime());
        to.add(Calendar.DAY_OF_MONTH, 1);
        return to.getTimeInMillis();
    }

    /**
     * Lazily loaded and then reused for every call.
     */
    private static Typeface RobotoRegular;

    public static Typeface fontRobotoRegular(Context c) {
        // A failed asset load caches Typeface.DEFAULT, so loading is not tried again.
        if (RobotoRegular == null) try {
            RobotoRegular = Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Regular.ttf");
        } catch (Exception e) { RobotoRegular = Typeface.DEFAULT; }
        return RobotoRegular;
    }

    /**
     * The edit intent targets the provider URI with the record id appended.
     */
    public static Intent getEntryEditIntent(int entry_id)
    {
        return new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(
                        HoursProvider.CONTENT_URI, entry_id));
    }

    /**
     * While awake, this opens today's entries: one entry goes straight to the editor, several give
     * a pick list, and none gives a message with the time since the latest earlier record. While a
     * session is open, it shows the start time and elapsed time, with a reset button.
     */
    public static void modify_sleep_session(final Activity context)
    {
        String msg = "";
        long time =  Preferences.getSleepTime(context);
        final boolean isAwake = isAwake(context);

        if (isAwake)
        {
            // get the last entry today
            long from = getTodayStartTime();
            long to = getTodayEndTime();

            // Both bounds are strict, so an entry waking exactly at midnight is left out; newest
            // first, so the pick list runs from latest.
            Cursor cursor = context.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
                    HoursProvider.HoursColumn.AWAKE +
                            "<" + to + " and " +
                            HoursProvider.HoursColumn.AWAKE +
                            ">" + from,
                    null, HoursProvider.HoursColumn.AWAKE + " DESC");

            int count = cursor.getCount();
            if (cursor.moveToFirst())
            {
                // The single-entry path closes the cursor itself before returning.
                if (count == 1)
                {
                    // if there's only ONE entry today
                    // lets go for quick action
                    context.startActivity(getEntryEditIntent(cursor.getInt(HoursProvider.HoursColumn._ID_COLUMN)));
                    cursor.close();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Parallel arrays: the item index the user taps picks the record id at the same
                // index.
                final String[] entries = new String[count];
                final int[] ids = new int[count];

                for (int i = 0; i < count; i++) {
                    // Record reads the cursor's current row; the loop advances with moveToNext and
                    // is bounded by getCount.
                    Record r = new Record(context, cursor);
                    ids[i] = r.getId();
                    entries[i] = r.get_sleep_text()+ " - " + r.get_awake_text();
                    if (!TextUtils.isEmpty(r.getNote()))
                        entries[i] = entries[i] + " (" + r.getNote(30) + ")";
                    cursor.moveToNext();
                }
                cursor.close();

                builder.setTitle(R.string.edit_data).setItems(entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        context.startActivity(getEntryEditIntent(ids[which]));
                    };
                });
                builder.show();

                return;
            }

            // close the cursor and open it again for last punch
            cursor.close();
            // Reached only when no entry woke today; it finds the latest record that woke before
            // now.
            cursor = context.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
                    HoursProvider.HoursColumn.AWAKE + "<" + System.currentTimeMillis(),
                    null, HoursProvider.HoursColumn.AWAKE + " DESC");
            if (cursor.moveToFirst())
            {
                long awake = cursor.getLong(HoursProvider.HoursColumn.AWAKE_COLUMN);
                long diff = System.currentTimeMillis() - awake;

                // Milliseconds become fractional hours, e.g. 5,400,000 ms / 3,600,000 = 1.5;
                // getFormattedHour's first two elements are then used as hours and minutes.
                double mc = diff / (1000.0D * 60.0D * 60.0D);
                int[] r = AppUtils.getFormattedHour(mc);
                int hour = r[0];
                int minute = r[1];

                msg += context.getString(R.string.last_punch_out, hour, minute);
            }
            cursor.close();
        }
        else
        {
            // A Record is built from the stored sleep time and the current time to reuse its
            // sleep-text and duration formatting.
            Record r = new Record(context);
            r.setSleepTime(time);
            r.setAwakeTime(System.currentTimeMillis());

            String timeText = r.getDuration_text();
            msg = context.getString(R.string.punched_in_start)
                    + " " +
                    r.get_sleep_text()
                    + ", "
                    +
                    timeText
                    + " "
                    +
                    context.getString(R.string.punched_in_end);
        }

        // msg is never null here, so the dialog appears whenever text exists and is skipped only
        // when an awake user has no earlier record.
        if (msg == null || msg.length() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(context.getString(R.string.setting_menu_home_1)).setMessage(msg)
                    .setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ignored) {}
                        }
                    });

            // Offered only while a session is open; it restarts the session at the current time
            // instead of ending it.
            if (!isAwake)
                builder.setNegativeButton(context.getString(R.string.reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Preferences.setSleepTime(context, System.currentTimeMillis());
                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {}
                    }
                });

            builder.show();
        }
    }

    public static long getFromTimeForDebt(Activity context)
    {
        // Picks the later of reset time minus a day and today's start minus the range in days,
        // then adds a day back. Example: range 7 and a reset three days before today's start T
        // gives max(T−4d, T−7d) + 1d = T−3d; a reset 30 days back gives T−6d.
        long from1 = Preferences.getResetTime(context) - 86400000L;
        long from2 = (getTodayStartTime() - Preferences.getDebtRange(context) * 86400000L);
        return (from1 > from2 ? from1 : from2) + 86400000L;
    }

    /**
     * Queries records that woke after the debt start and before tomorrow's midnight, hands the
     * cursor to Statistics through cur, and returns null when doStatAfter reports zero or less.
     */
    public static Statistics getStatsWithResetTime(Activity context)
    {
        long fromTime = getFromTimeForDebt(context);

        Statistics stats_manager = new Statistics(context);

        stats_manager.cur = context.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
                HoursProvider.HoursColumn.AWAKE + "<" + (getTodayStartTime() + 86400000L) +
                        " and " + HoursProvider.HoursColumn.AWAKE + ">" + fromTime, null, HoursProvider.HoursColumn.AWAKE + " DESC");

        int changed = stats_manager.doStatAfter(fromTime, false);

        // The cursor is closed before returning, so callers must not read stats_manager.cur
        // afterwards.
        if (stats_manager.cur != null)
            stats_manager.cur.close();

        if (changed <= 0)
            return null;

        return stats_manager;
    }

    /**
     * After confirmation, the reset time becomes today's local midnight, so the debt window in
     * getFromTimeForDebt starts today.
     */
    public static void reset_debt(final Context self)
    {
        new AlertDialog.Builder(self).setTitle(self.getString(R.string.reset_debt_title)).setMessage(self.getString(R.string.reset_debt_summary))
                .setPositiveButton(self.getString(R.string.reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Preferences.setResetTime(self, getTodayStartTime());

                        Toast.makeText(self, self.getString(R.string.toast_reset_debt_done), Toast.LENGTH_LONG).show();

                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {}
                    }
                }).setNegativeButton(self.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {}
                    }
                }).show();
    }

    /**
     * Writes the PNG as title_millis.png into BuildInfo.dirGraph(), then shows the outcome; view
     * and share buttons are added only when success is still true.
     */
    public static void saveImage(final byte[] png, final Activity activity, final String title)
    {
        String error = "";

        File f = null;
        boolean success = true;

        if (png != null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File dir = BuildInfo.dirGraph();

                // The success text naming the directory is set first; later failures either append
                // to it or replace it.
                error = activity.getString(R.string.save_good_start) + "\"" + dir + "\"";

                FileOutputStream fos = null;
                String fname = title + "_" + System.currentTimeMillis() + ".png";

                if (!dir.exists() && !dir.mkdirs())
                {
                    error += "Cannot create directory";
                    success = false;
                }

                f = new File(dir, fname);

                try {
                    if (!f.createNewFile())
                    {
                        error += "Cannot create file.";
                        success = false;
                    }

                    fos = new FileOutputStream(f);
                    fos.write(png);
                }
                catch (FileNotFoundException e) {
                    error = activity.getString(R.string.error_file_create);
					SLog.e("Something has went wrong.", e);
                    success = false;
                } catch (IOException e) {
                    error = activity.getString(R.string.error_file_write);
					SLog.e("Something has went wrong.", e);
                    success = false;
                } finally {
                    // A failure to close also overrides the message and clears success.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            error = activity.getString(R.string.error_file_close);
                            success = false;
                        }
                    }
                }
            } else {
                error = activity.getString(R.string.error_file_sd_missing);
                success = false;
            }
        } else {
            error = activity.getString(R.string.error_file_unknown);
            success = false;
        }

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.image_save))
				.setMessage(error)
				.setNegativeButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// A final copy for the listeners; those listeners exist only when success is true, when f
		// has been assigned.
		final File ff = f;

        if (success) {
			dialog.setPositiveButton(activity.getString(R.string.view), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(ff), "image/png");
					try {
						activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.view)));
					} catch (Exception e) {
						new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.error_intent_empty_title)).setMessage(activity.getString(R.string.error_intent_empty_msg)).show();
					}

					dialog.dismiss();
				}
			});

			dialog.setNeutralButton(activity.getString(R.string.share), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND)
							.setType("image/png")
							.putExtra(Intent.EXTRA_SUBJECT, title)
							.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(ff))
							.putExtra(Intent.EXTRA_TEXT, title + " " + "@" + activity.getString(R.string.share_app_url))
							;

					try {
						activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
					} catch (Exception e) {
                        // No error dialog is shown on an activity that is changing configuration,
                        // destroyed or finishing.
                        if (activity.isChangingConfigurations() || activity.isDestroyed() || activity.isFinishing())
                            return;
						new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.error_intent_empty_title)).setMessage(activity.getString(R.string.error_intent_empty_msg)).show();
					}

					dialog.dismiss();
				}
			});
        }

        // BadTokenException from an activity whose window is gone is swallowed.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ignored) {}
    }

    /**
     * Writes the PNG into the app cache directory and returns the file, or null when png is null
     * or opening or writing fails.
     */
    public static File saveImageToCache(final byte[] png, final Activity activity, final String title)
    {
        File f = null;

        if (png != null) {
            String dir_path = activity.getCacheDir().getPath();
            String fname = title + "_" + System.currentTimeMillis() + ".png";

            File dir = new File(dir_path);
            dir.mkdirs();

            File file = new File(dir_path + "/" + fname);

            try {
                file.createNewFile();

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(png);
                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        SLog.e("Something has went wrong.", e);
                    }
                }
                // Assigned only after the write and the inner finally; a close error is just
                // logged and the file is still returned.
                f = file;
            } catch (FileNotFoundException e) {
                SLog.e("Something has went wrong.", e);
            } catch (IOException e) {
                SLog.e("Something has went wrong.", e);
            }
        }

        return f;
    }

    /**
     * Same storage path as saveImage but with no dialogs; logs failures and returns the file or
     * null.
     */
    public static File saveImages(final byte[] png, final String title)
    {
        File f = null;
        boolean success = true;

        if (png != null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File dir = BuildInfo.dirGraph();

                FileOutputStream fos = null;
                String fname = title + "_" + System.currentTimeMillis() + ".png";

                // Directory or file creation failure returns null at once after a Crashlytics log
                // line.
                if (!dir.exists() && !dir.mkdirs()) {
                    Crashlytics.log("Failed to make directory.");
                    return null;
                }

                f = new File(dir, fname);

                try {
                    if (!f.createNewFile()) {
                        Crashlytics.log("Failed to create file.");
                        return null;
                    }

                    fos = new FileOutputStream(f);
                    fos.write(png);
                } catch (FileNotFoundException e) {
                    SLog.e("Something has went wrong.", e);
                    success = false;
                } catch (IOException e) {
                    SLog.e("Something has went wrong.", e);
                    success = false;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            SLog.e("Something has went wrong.", e);
                            success = false;
                        }
                    }
                }
            } else {
                success = false;
            }

        } else {
            SLog.e("PNG is null");
            success = false;
        }

        // null whenever any step cleared success, including a failed close.
        return (success ? f : null);
    }

    public static void twitter_follow(Activity context) {
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setData(Uri.parse("http://twitter.com/sleeptracker_example"));
        context.startActivity(shareIntent);
    }

    // check no sleep period
    public static boolean isAwake(final Context context)
    {
        // A positive stored sleep time is an open session's start; zero or below means awake.
        return Preferences.getSleepTime(context) <= 0;
    }

    /**
     * Same rule for a sleep time the caller has already read.
     */
    public static boolean isAwake(final long time)
    {
        return time <= 0;
    }

    private static Typeface RobotoThin;

    public static Typeface fontRobotoThin(Context c) {
        if (RobotoThin == null) try {
            RobotoThin = Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Thin.ttf");
        } catch (Exception e) {
            RobotoThin = Typeface.DEFAULT;
        }

        return RobotoThin;
    }

    /**
     * Local midnight of the current day, from the default-timezone Calendar.
     */
    public static long getTodayStartTime()
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Earliest awake time among all records, oldest first.
     */
    public static long getFirstEntry(ContentResolver resolver)
    {
        Cursor c = resolver.query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
                null, null, HoursProvider.HoursColumn.AWAKE + " ASC");

        long entryTime;
        if (c.moveToFirst()) {
            entryTime = c.getLong(HoursProvider.HoursColumn.AWAKE_COLUMN);
            c.close();
        } else {
            c.close();
            // With no records, returns a moment one day ahead, later than any awake time stored up
            // to now.
            entryTime = System.currentTimeMillis() + 86400000L;
        }

        return entryTime;
    }

    /**
     * Reads each enabled alarm id; read failures are logged and skipped, as are alarms with a null
     * time.
     */
    public static PendingAlarmList getPendingAlarms(Context context, Application application) {
        DbAccessor db = SleepBotApplication.getAlarmDb(application);
        PendingAlarmList pendingAlarms = new PendingAlarmList(context);

        for (Long alarmId : db.getEnabledAlarms()) {
            AlarmInfo a = null;

            try {
                a = db.readAlarmInfo(alarmId);
            } catch (Exception e) {
                CrashUtils.logException("Failed to read alarm.", e);
            }

            if (a != null) {
                AlarmTime time = a.getTime();
                if (time != null)
                    pendingAlarms.put(alarmId, time, false);
            }
        }

        return pendingAlarms;
    }

    /**
     * True only when a next alarm exists and is under 86,400,000 ms (24 hours) away; exactly 24
     * hours gives false.
     */
    public static boolean canUseSmartAlarm(PendingAlarmList pendingAlarms) {
        AlarmTime nextAlarm = pendingAlarms.nextAlarmTime();

        return nextAlarm != null && nextAlarm.timeUntil() < 86400000L;
    }

    /**
     * Collects pending alarms first, then applies the 24-hour check.
     */
    public static boolean canUseSmartAlarm(Application application, Context context) {
        return canUseSmartAlarm(getPendingAlarms(context, application));
    }
}
