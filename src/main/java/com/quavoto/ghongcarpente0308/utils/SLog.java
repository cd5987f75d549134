/*
 * Sends log lines to android.util.Log under one fixed tag. The d, i and e methods fill "{}"
 * placeholders from their arguments. When the second argument is a Throwable, Java picks the
 * non-varargs e overload, which hands the exception to Log.
 */
package com.quavoto.ghongcarpente0308.utils;

import android.util.Log;

/**
 * The app's logger. Each "{}" in a message is replaced by the next argument.
 */
public class SLog {
    private static final String TAG = "sleepapp";

    public static void d(String msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void i(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void e(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    /**
     * Fills placeholders left to right, so format("a {} b {}", 1) gives "a 1 b {}". Extra
     * arguments are dropped, and a null message becomes "null".
     */
    private static String format(String msg, Object... args) {
        msg = String.valueOf(msg);
        StringBuilder b = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0)
                break;
            b.append(msg, from, at).append(arg);
            from = at + 2;
        }
        return b.append(msg.substring(from)).toString();
    }
}
