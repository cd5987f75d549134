/*
 * At startup this sets up crash reporting, starts ScreenService and can force an English locale;
 * it also hands out the two database objects. Each database object is created lazily under the
 * instance lock, so callers share one DbAccessor and one DatabaseHelper. getInstance exposes the
 * application once onCreate has stored it, and two overloads fall back to the component's own
 * application.
 */
package com.quavoto.ghongcarpente0308;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.angrydoughnuts.android.alarmclock.DbAccessor;
import com.crashlytics.android.Crashlytics;
import com.jalnotra.android.utils.BuildInfo;
import com.quavoto.ghongcarpente0308.db.DatabaseHelper;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.services.ScreenService;

import java.util.Locale;

public class SleepBotApplication extends Application {
    private static SleepBotApplication INSTANCE;
    private DbAccessor dbAccessor;
    private DatabaseHelper dbHelper;

    static {
        // Runs when the class loads, before onCreate, so DEBUG is already false when onCreate and
        // CrashUtils read it.
        BuildInfo.setup(false);
        Log.d("sleepapp", "DEBUG: " + BuildInfo.DEBUG);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!BuildInfo.DEBUG) {
            Crashlytics.start(this);
            Crashlytics.setUserEmail(Preferences.getUserEmail(this));
        }
        // Writes back what getInstallTime returns, which stores it; UriAPI derives its debug code
        // from this value.
        Preferences.setInstallTime(this, Preferences.getInstallTime(this));
        startService(new Intent(this, ScreenService.class));
        if(Preferences.forceEn(this)){
            final Resources resources = this.getResources();
            if(resources == null){
                // Returning here also skips setting INSTANCE, so getInstance() stays null; the
                // Service and Activity overloads still reach the application through
                // getApplication.
                return;
            }
            final Configuration conf = resources.getConfiguration();
            if(conf.locale != Locale.ENGLISH){
                conf.locale = Locale.ENGLISH;
                Locale.setDefault(conf.locale);
                resources.updateConfiguration(conf, resources.getDisplayMetrics());
            }
        }
        INSTANCE = this;
    }

    public static SleepBotApplication getInstance(){
        return INSTANCE;
    }


    public static SleepBotApplication getInstance(Service service){
        if(INSTANCE == null){
            return ((SleepBotApplication)service.getApplication());
        }
        return INSTANCE;
    }

    public static SleepBotApplication getInstance(Activity activity){
        if(INSTANCE == null){
            return ((SleepBotApplication)activity.getApplication());
        }
        return INSTANCE;
    }


    /**
     * Synchronized so that two first calls at the same time cannot create two accessors.
     */
    public synchronized DbAccessor getAlarmDb() {
        if (dbAccessor == null) {
            dbAccessor = new DbAccessor(this);
        }
        return dbAccessor;
    }

    public synchronized DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(this);
        }
        return dbHelper;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (dbAccessor != null) {
            dbAccessor.onTerminate();
        }
    }

    /**
     * Both static helpers cast the given application, so it must be a SleepBotApplication.
     */
    public static DatabaseHelper getDbHelper(Application application) {
        return ((SleepBotApplication) application).getDbHelper();
    }

    public static DbAccessor getAlarmDb(Application application) {
        return ((SleepBotApplication) application).getAlarmDb();
    }
}
