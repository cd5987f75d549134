/*
 * Switches the sleep state on each accepted click. Going to sleep only stores the start time in
 * Preferences. Waking inserts a finished entry through HoursProvider and stores the negated wake
 * time. Either way it logs an analytics event, lets Behaviors start or stop the recording
 * services, broadcasts the change, and refreshes widgets and the reminder notification. Callers
 * set the intent, restricted mode and finish runnable before clicks arrive, and bind the image
 * with initialize so it is redrawn after each punch.
 */
package com.quavoto.ghongcarpente0308.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.flurry.android.FlurryAgent;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.models.Behaviors;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.models.Record;
import com.quavoto.ghongcarpente0308.services.ReminderService;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.utils.SLog;
import com.quavoto.ghongcarpente0308.widget.SleepBotWidget;

import java.util.HashMap;

/**
 * Punches in while awake and out while sleeping. onClick may run off the main thread (IntentAPI),
 * so the button image and the wake-up dialog are handed to the main thread.
 */
public class PushButton implements View.OnClickListener {
    /**
     * AWAKE refuses the punch in and SLEEP refuses the punch out. A null mode allows both.
     */
    public static enum RestrictedMode { SLEEP, AWAKE }
    /**
     * Stays NONE until a click is accepted, and a refused click leaves the last value unchanged.
     */
    public static enum ResolvedMode { NONE, SLEEP, AWAKE }

    private final Activity mActivity;
    private ImageView button;
    private Intent intent;
    private boolean fromAutoPunchIn;
    private RestrictedMode restrictedMode;
    private ResolvedMode resolvedMode = ResolvedMode.NONE;
    private Runnable onAwakeFinish;

    public PushButton(Activity activity) {
        mActivity = activity;
    }

    public void setFromAutoPunchIn(boolean fromAutoPunchIn) {
        this.fromAutoPunchIn = fromAutoPunchIn;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setRestrictedMode(RestrictedMode restrictedMode) {
        this.restrictedMode = restrictedMode;
    }

    public void setOnAwakeFinishRunnable(Runnable onAwakeFinish) {
        this.onAwakeFinish = onAwakeFinish;
    }

    public ResolvedMode getResolvedMode() {
        return resolvedMode;
    }

    public void initialize(ImageView button) {
        this.button = button;
        // While awake the image offers the sleep action, while asleep the wake action.
        button.setImageResource(Functions.isAwake(mActivity) ? R.drawable.mainbuttonsleep : R.drawable.mainbuttonwake);
    }

    @Override
    public void onClick(View view) {
        final boolean wasAwake = Functions.isAwake(mActivity);
        final long now = System.currentTimeMillis();
        // This is read before anything changes, so a punch out stores the start time that was set
        // when punching in.
        final long sleep = Preferences.getSleepTime(mActivity);
        Uri entry = null;
        long awake = 0;
        if (wasAwake) {
            // Besides the restricted mode, Preferences can veto a punch in. A refused click
            // changes no state and sends nothing.
            if (restrictedMode == RestrictedMode.AWAKE || !Preferences.isValidRepunch(mActivity)) {
                SLog.d("punch in refused: {}", restrictedMode);
                return;
            }
            // A missing or zero SleepTime extra falls back to now. For example, an extra of 0
            // stores the click time.
            final long sleepTime = intent != null ? intent.getLongExtra("SleepTime", 0L) : 0L;
            Preferences.setSleepTime(mActivity, sleepTime > 0 ? sleepTime : now);
            resolvedMode = ResolvedMode.SLEEP;
        } else {
            if (restrictedMode == RestrictedMode.SLEEP) {
                SLog.d("punch out refused: {}", restrictedMode);
                return;
            }
            // The same fallback applies to WakeUpTime. A zero or negative value becomes the click
            // time.
            awake = intent != null ? intent.getLongExtra("WakeUpTime", 0L) : 0L;
            if (awake <= 0) {
                awake = now;
            }
            final ContentValues values = new ContentValues();
            values.put(HoursProvider.HoursColumn.SLEEP, sleep);
            values.put(HoursProvider.HoursColumn.AWAKE, awake);
            values.put(HoursProvider.HoursColumn.PUNCH_TOKEN, Preferences.getPunchToken(mActivity));
            // The returned Uri is kept so the wake-up dialog can write the rating into this entry.
            entry = mActivity.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
            // A negative sleep time means "awake since".
            Preferences.setSleepTime(mActivity, -awake);
            Preferences.setLastPunchOut(mActivity);
            resolvedMode = ResolvedMode.AWAKE;
        }
        final HashMap<String, String> param = new HashMap<String, String>();
        param.put("isAuto", String.valueOf(fromAutoPunchIn));
        FlurryAgent.onEvent(wasAwake ? "Punch in" : "Punch out", param);

        // changeBehaviors reads the current state itself and compares it with wasAwake, so it must
        // run after the Preferences writes above. It starts recording only on a punch in and stops
        // it on a punch out.
        new Behaviors(mActivity, mActivity.getApplication()).changeBehaviors(wasAwake, true);
        mActivity.sendBroadcast(new Intent("com.mysleepbot.internal.state_change"));
        SleepBotWidget.updateWidgets(mActivity);
        ReminderService.updateReminderNotification(mActivity, "PushButton");

        // With DialogFree, a punch out runs onAwakeFinish at once and shows no dialog. On a punch
        // in the flag has no effect.
        final boolean dialogFree = intent != null && intent.getBooleanExtra("DialogFree", false);
        if (!wasAwake && dialogFree && onAwakeFinish != null) {
            onAwakeFinish.run();
        }
        // These are copied into finals so the runnable sees this click's values.
        final Uri newEntry = entry;
        final long awakeTime = awake;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (button != null) {
                    // initialize reads the state again, so the image matches the state just
                    // stored.
                    initialize(button);
                }
                if (!wasAwake && !dialogFree) {
                    showWakeUpDialog(newEntry, sleep, awakeTime);
                }
            }
        });
    }

    /**
     * The message is the entry's duration. The rating is saved, and onAwakeFinish runs, on any
     * dismissal of the dialog, not only on OK.
     */
    private void showWakeUpDialog(final Uri entry, long sleep, long awake) {
        final Record r = new Record(mActivity);
        r.setSleepTime(sleep);
        r.setAwakeTime(awake);
        final View content = mActivity.getLayoutInflater().inflate(R.layout.punch_wake_dialog, null);
        final RatingBar ratingBar = (RatingBar) content.findViewById(R.id.punch_rating_bar);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.punch_wake_title)
                .setMessage(r.getDuration_text())
                .setView(content)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A rating of 0 means none was picked. The cast truncates, so 3.5 stars
                        // stores 3.
                        if (ratingBar.getRating() > 0) {
                            final ContentValues values = new ContentValues();
                            values.put(HoursProvider.HoursColumn.RATING, (int) ratingBar.getRating());
                            mActivity.getContentResolver().update(entry, values, null, null);
                        }
                        if (onAwakeFinish != null) {
                            onAwakeFinish.run();
                        }
                    }
                }).show();
    }
}
