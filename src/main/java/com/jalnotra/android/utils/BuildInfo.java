/*
 * Holds build switches, market and service settings, and the layout of the app's folder on
 * external storage. DEBUG is the only field that is not final, and setup sets it. The path helpers
 * all start from the external storage root. Some return File objects built on dir(), others return
 * strings that end in /sleepapp/...
 */
package com.jalnotra.android.utils;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

public class BuildInfo {

	////////////// SETUP
    public static final int VERSION_INCREMENTAL = 75;
    public static final String VERSION_NAME = "3-2-8";
    public static final String VERSION = "b"+VERSION_INCREMENTAL+": "+VERSION_NAME;
    public static final long UPDATE_TIME = 1382324336000L;
    /**
     * setup overwrites this, and CrashUtils and IntentAPI branch on whatever value it holds when
     * they run.
     */
    public static boolean DEBUG = true;
    public static final boolean REMOTE = true;
    public static final boolean APP2SD_ENABLED = false;

    public static final String MARKET_ANDROID = "android";
    public static final String MARKET_AMAZON = "amazon";
    public static final String MARKET = "android";

    public static final String API_DOMAIN = "https://www.service-host.example/api/";
    public static final String App2SDLink = "https://www.service-host.example/api/download?p=android&market=android&version=75";

    public static final String C2DM_SENDER = "push@service-host.example";
    public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
    public static final String PERMISSION_RECEIVE = "com.quavoto.ghongcarpente0308.permission.RECEIVE";

    public static void setup(boolean debug) {
        DEBUG = debug;
    }

    /**
     * Vertical density minus horizontal density, divided by eight and truncated toward zero. For
     * example, ydpi 240 and xdpi 160 give 80/8 = 10, and equal densities give 0.
     */
    public static int widthFactor(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return (int) ((dm.ydpi - dm.xdpi) / 8.0f);
    }

    public static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "sleepapp");
    }

    public static File dir(String category) {
        return new File(dir(), category);
    }

    public static File dirGraph() {
        return new File(dir(), "Graphs");
    }

    public static String backupDir() {
        return Environment.getExternalStorageDirectory() + "/sleepapp/Backups";
    }

    public static String dirVoice() {
        return dir("Voice").getPath();
    }

    /**
     * Full path of the backup file inside backupDir(); auto appends .auto, giving
     * .../sleepapp/Backups/backup.bak.auto. fileBackup returns only that file-name part, with a
     * leading slash.
     */
    public static String fileBackupDefault(boolean auto) {
        return Environment.getExternalStorageDirectory() + "/sleepapp/Backups/backup.bak" + (auto ? ".auto" : "");
    }

    public static String fileBackup(boolean auto) {
        return "/backup.bak" + (auto ? ".auto" : "");
    }

    public static String dirExport() {
        return Environment.getExternalStorageDirectory() + "/sleepapp/Exports";
    }

    public static String dirDebug() {
        return Environment.getExternalStorageDirectory() + "/sleepapp/Debugs";
    }
}
