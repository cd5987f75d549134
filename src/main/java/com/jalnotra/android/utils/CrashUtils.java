/*
 * Routes messages and errors by BuildInfo.DEBUG: release mode sends them to Crashlytics, and debug
 * mode writes them through SLog.
 */
package com.jalnotra.android.utils;

import com.crashlytics.android.Crashlytics;
import com.quavoto.ghongcarpente0308.utils.SLog;

public class CrashUtils {

    public static void logException(String msg, Throwable exception){
        if(!BuildInfo.DEBUG){
            Crashlytics.log(msg);
            Crashlytics.logException(exception);
            Crashlytics.log("Last error was "+msg);
        } else {
            SLog.e("Caught error.", exception);
            // In debug mode unchecked exceptions are rethrown so they surface at once; checked
            // ones are only logged.
            if(exception instanceof RuntimeException){
                throw (RuntimeException) exception;
            }
        }
    }

    public static void log(String msg){
        if(!BuildInfo.DEBUG){
            Crashlytics.log(msg);
        } else {
            SLog.d(msg);
        }
    }

}
