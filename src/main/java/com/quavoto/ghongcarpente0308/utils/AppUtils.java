package com.quavoto.ghongcarpente0308.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quavoto.ghongcarpente0308.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class AppUtils {

    /**
     * True when the app is installed on external storage.
     */
    public static boolean isOnSd(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    /**
     * The first CPU's highest clock speed in kHz, as the kernel reports it.
     */
    public static String getCpuClockSpeed() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
        try {
            return reader.readLine() + " kHz";
        } finally {
            reader.close();
        }
    }

    public static String getHardwareName() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.HARDWARE + ")";
    }

    /**
     * The screen's size and density, for the support mail.
     */
    public static String getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return "\nDisplay: " + dm.widthPixels + "x" + dm.heightPixels + ", " + dm.densityDpi + " dpi";
    }

    /**
     * Splits hours into whole hours and minutes, rounded to the minute: 1.5 gives {1, 30}, -1.5
     * gives {-1, 30}.
     */
    public static int[] getFormattedHour(double hours) {
        long minutes = Math.round(Math.abs(hours) * 60);
        int h = (int) (minutes / 60);
        return new int[] { hours < 0 ? -h : h, (int) (minutes % 60) };
    }

    public static String padTime(int time) {
        return String.format(Locale.US, "%02d", time);
    }

    /**
     * Logs the exception and offers to send it in a support mail.
     */
    public static void sendDebugReport(final Exception e, final Activity activity, final String msg) {
        SLog.e(msg, e);
        new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(msg)
                .setPositiveButton(R.string.send_report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Functions.help(activity, msg + "\n" + Log.getStackTraceString(e));
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    public static void showConfirmDialog(Activity activity, int title, int message, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.confirm, onConfirm).show();
    }
}
