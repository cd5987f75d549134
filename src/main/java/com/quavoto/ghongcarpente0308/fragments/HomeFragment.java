/*
 * Runs the home screen, which shows today's sleep or the sleep debt, a progress bar toward the
 * optimal hours, the next alarm, and three sleep option toggles. onCreateView looks up the views,
 * and onActivityCreated then wires the click listeners and builds the reset-debt dialog, so it
 * depends on those views already being set. Between onResume and onPause, a content observer on
 * HoursProvider and a state-change broadcast receiver stay registered. refreshContent recomputes
 * the fields today, debt, mainViewMode, showAlternate and showDebtAlert, which refreshModeContent
 * and the click handlers read afterwards. Most UI state is read back from Preferences rather than
 * held here.
 */
package com.quavoto.ghongcarpente0308.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.angrydoughnuts.android.alarmclock.ActivityAlarmClock;
import com.angrydoughnuts.android.alarmclock.AlarmTime;
import com.angrydoughnuts.android.alarmclock.PendingAlarmList;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.activities.MainFragmentActivity;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.helpers.PushButton;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.models.Statistics;
import com.quavoto.ghongcarpente0308.utils.AppUtils;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.utils.SLog;

/**
 * Home screen showing today's sleep, the sleep debt and the sleep options.
 */
public class HomeFragment extends BaseFragment {
    /**
     * Created in the constructor and registered only while resumed; any change under
     * HoursProvider.CONTENT_URI or its descendants reruns refreshContent.
     */
    private HomeContentObserver observer;
    private MainFragmentActivity mActivity;
    private ImageView homePushButtonView;
    private TextView hiddenText;
    private TextView activeText;
    private TextView optionSmartAlarm;
    private TextView optionVoice;
    private TextView optionMovement;
    private TextView hourView;
    private TextView minuteView;
    private View negativeSign;
    private TextView alarmText;
    private View alarmSpaceHolder;
    private LinearLayout homeProgressEmpty;
    private RelativeLayout homeProgressFilled;

    private TextView optionsAlarmText;

    private TextView optionsMovementText;
    private TextView optionsVoiceText;

    /**
     * Captured from hourView in onActivityCreated, before anything recolors it, so TODAY mode can
     * restore the color after DEBT mode tints the digits.
     */
    private int defaultTextColor;
    /**
     * Chooses which value fills the large hour and minute views; the other value goes to
     * hiddenText.
     */
    public static enum BigDisplayMode { TODAY, DEBT };
    /**
     * ARGB text colors for option labels: the blue one marks an enabled option and white a
     * disabled one.
     */
    private static final int OPTION_ON_COLOR = 0xFF93DAFF;
    private static final int OPTION_OFF_COLOR = 0xFFFFFFFF;

    /**
     * Both are set by refreshContent: today from the statistics for today's window, and debt from
     * Functions.getStatsWithResetTime, or 0 when that returns null.
     */
    private double today;
    private double debt;
    /**
     * Total layout weight of the progress row, read once in onCreateView; refreshContent splits it
     * between the filled and empty parts.
     */
    private float homeParentWeightSum;
    private BigDisplayMode mainViewMode;
    /**
     * Reset to false and then recomputed by refreshContent; onResume offers the reset-debt dialog
     * only when it ends up true.
     */
    private boolean showDebtAlert;
    /**
     * When false, hiddenText is gone and taps on the small labels do not swap the display mode.
     */
    private boolean showAlternate;

    public HomeFragment() {
        super();
        observer = new HomeContentObserver(new Handler());
    }

    /**
     * The receiver for this action is registered only while resumed, and it only swaps the push
     * button image.
     */
    private final IntentFilter stateChangeFilter = new IntentFilter("com.mysleepbot.internal.state_change");
    private final StateChangeReceiver stateChangeReceiver = new StateChangeReceiver();

    private final class HomeContentObserver extends ContentObserver {
        public HomeContentObserver(Handler h) {
            super(h);
        }

        /**
         * Forwards to the one-argument form so both callback variants end in a single
         * refreshContent call.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onChange(boolean flag, Uri u) {
            onChange(flag);
        }

        @Override
        public void onChange(boolean flag) {
            refreshContent();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A host activity that is not a MainFragmentActivity makes this cast throw
        // ClassCastException.
        mActivity = (MainFragmentActivity) getActivity();
        SLog.d("initialize screen off tracking: {}", Preferences.allowScreenOffTracking(mActivity));

        // Must exist before onResume, because refreshContent calls punchButton.initialize;
        // onActivityCreated runs earlier in the fragment lifecycle.
        punchButton = new PushButton(mActivity);

        optionsAlarmText.setTypeface(Functions.fontRobotoRegular(mActivity));
        optionsMovementText.setTypeface(Functions.fontRobotoRegular(mActivity));
        optionsVoiceText.setTypeface(Functions.fontRobotoRegular(mActivity));
        this.defaultTextColor = hourView.getTextColors().getDefaultColor();

        homePushButtonView.setOnClickListener(punchButton);
        activeText.setTypeface(Functions.fontRobotoRegular(mActivity));
        activeText.setOnClickListener(onAlternateTimeClicked);
        hiddenText.setOnClickListener(onAlternateTimeClicked);
        hiddenText.setTypeface(Functions.fontRobotoRegular(mActivity));

        // The same tap does different things by mode: in TODAY it edits the sleep session, and in
        // DEBT it resets the debt.
        final View.OnClickListener onBigTimeClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(mainViewMode) {
                    case TODAY:
                        Functions.modify_sleep_session(mActivity);
                        break;
                    case DEBT:
                        Functions.reset_debt(mActivity);
                        break;
                }
            }
        };
        hourView.setOnClickListener(onBigTimeClicked);
        minuteView.setOnClickListener(onBigTimeClicked);

        // Only the builder is kept, and onResume calls show on it; confirming resets the debt and
        // then reruns refreshContent so the display picks up the new value.
        resetDebtAlert =
                new AlertDialog.Builder(mActivity).
                        setTitle(getString(R.string.auto_reset_dialog_title)).
                        setMessage(getString(R.string.auto_reset_dialog_body)).
                        setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                Functions.reset_debt(mActivity);
                                refreshContent();
                                dialog.dismiss();
                            }
                        }).
                        setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });



        // The smart alarm toggle refuses changes when Functions.isAwake is false. With no usable
        // pending alarm, it either offers to punch in with the smart alarm on (auto alarm
        // preference) or warns and opens the alarm clock. Otherwise it flips the preference and
        // redraws.
        optionSmartAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Functions.isAwake(mActivity)) {
                    // A single Toast instance is reused, so repeated taps replace its text instead
                    // of queuing new toasts.
                    if (toast == null) {
                        toast = Toast.makeText(mActivity, R.string.cannot_change_settings_after_punchin, Toast.LENGTH_LONG);
                    } else {
                        toast.setText(R.string.cannot_change_settings_after_punchin);
                    }
                    toast.show();
                    return;
                }
                PendingAlarmList nextAlarm = Functions.getPendingAlarms(mActivity, mActivity.getApplication());
                if (!Functions.canUseSmartAlarm(nextAlarm)) {
                    if (Preferences.useAutoAlarm(mActivity)) {
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.auto_alarm_punch_in_now)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Preferences.setSmartAlarm(mActivity, true);
                                        // Enables the smart alarm before simulating a tap on the
                                        // push button, so the punch-in starts with it on; the view
                                        // argument is null.
                                        punchButton.onClick(null);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        if (toast == null) {
                            toast = Toast.makeText(mActivity, R.string.no_alarm_set_warning, Toast.LENGTH_LONG);
                        } else {
                            toast.setText(R.string.no_alarm_set_warning);
                        }
                        toast.show();
                        startActivity(new Intent(mActivity, ActivityAlarmClock.class));
                    }
                    return;
                }
                boolean current = Preferences.useSmartAlarm(mActivity);
                Preferences.setSmartAlarm(mActivity, !current);
                // The drawable comes from the preference read again, while the color comes from
                // the old value: current true means the option is now off, so white.
                optionSmartAlarm.setCompoundDrawablesWithIntrinsicBounds(0, Preferences.useSmartAlarm(mActivity) ? R.drawable.home_optionsselected_both : R.drawable.home_optionsunselected_both, 0, 0);
                optionSmartAlarm.setTextColor(current ? OPTION_OFF_COLOR : OPTION_ON_COLOR);
                // Passes the alarm time already fetched, so refreshAlarmTime skips a second lookup
                // and switches between the single time and the early-to-alarm range.
                refreshAlarmTime(nextAlarm.nextAlarmTime());
            }
        });
        // Same guard and flip as the smart alarm toggle, with no alarm check because recording
        // voice does not depend on a pending alarm.
        optionVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Functions.isAwake(mActivity)) {
                    if (toast == null) {
                        toast = Toast.makeText(mActivity, R.string.cannot_change_settings_after_punchin, Toast.LENGTH_LONG);
                    } else {
                        toast.setText(R.string.cannot_change_settings_after_punchin);
                    }
                    toast.show();
                    return;
                }
                boolean current = Preferences.useRecordVoice(mActivity);
                Preferences.setRecordVoice(mActivity, !current);
                optionVoice.setCompoundDrawablesWithIntrinsicBounds(0, Preferences.useRecordVoice(mActivity) ? R.drawable.home_optionsselected_both : R.drawable.home_optionsunselected_both, 0, 0);
                optionVoice.setTextColor(current ? OPTION_OFF_COLOR : OPTION_ON_COLOR);
            }
        });
        // Movement recording toggle; it follows the same pattern as the voice option.
        optionMovement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Functions.isAwake(mActivity)) {
                    if (toast == null) {
                        toast = Toast.makeText(mActivity, R.string.cannot_change_settings_after_punchin, Toast.LENGTH_LONG);
                    } else {
                        toast.setText(R.string.cannot_change_settings_after_punchin);
                    }
                    toast.show();
                    return;
                }
                boolean current = Preferences.useRecordMovement(mActivity);
                Preferences.setRecordMovement(mActivity, !current);
                optionMovement.setCompoundDrawablesWithIntrinsicBounds(0, Preferences.useRecordMovement(mActivity) ? R.drawable.home_optionsselected_both : R.drawable.home_optionsunselected_both, 0, 0);
                optionMovement.setTextColor(current ? OPTION_OFF_COLOR : OPTION_ON_COLOR);

            }
        });


    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the returned root becomes the fragment's view.
        View rootView = inflater.inflate(R.layout.home_tab, null);

        homePushButtonView = (ImageView) rootView.findViewById(R.id.home_push_button);
        hiddenText = (TextView) rootView.findViewById(R.id.hiddenText);
        activeText = (TextView) rootView.findViewById(R.id.activeText);
        hourView = (TextView)rootView.findViewById(R.id.home_sleep_hour);
        minuteView = (TextView)rootView.findViewById(R.id.home_sleep_minute);
        negativeSign = rootView.findViewById(R.id.negative);
        // text_options_alarm, text_options_voice and text_options_movement are looked up again
        // below into the options*Text fields, so both fields of each pair point to the same
        // TextView.
        optionSmartAlarm = (TextView) rootView.findViewById(R.id.text_options_alarm);
        optionVoice = (TextView) rootView.findViewById(R.id.text_options_voice);
        optionMovement = (TextView) rootView.findViewById(R.id.text_options_movement);

        LinearLayout homeProgressLayout = (LinearLayout) rootView.findViewById(R.id.home_progress);
        // Read here once; later weight changes on the children are measured against this sum.
        homeParentWeightSum = homeProgressLayout.getWeightSum();
        homeProgressEmpty = (LinearLayout) rootView.findViewById(R.id.home_progress_empty);
        homeProgressFilled = (RelativeLayout) rootView.findViewById(R.id.home_progress_filled);

        alarmText = (TextView) rootView.findViewById(R.id.middle_alarm_text);
        alarmSpaceHolder = rootView.findViewById(R.id.space_holder);

        optionsAlarmText = (TextView) rootView.findViewById(R.id.text_options_alarm);
        optionsMovementText = (TextView) rootView.findViewById(R.id.text_options_movement);
        optionsVoiceText = (TextView) rootView.findViewById(R.id.text_options_voice);

        return rootView;
    }

    private Toast toast;
    private AlertDialog.Builder resetDebtAlert;

    /**
     * Forces the smart alarm preference off when no alarm can support it, then redraws each toggle
     * from its stored preference: selected drawable and blue text when on, unselected and white
     * when off.
     */
    private void refreshOptions() {
        if (!Functions.canUseSmartAlarm(mActivity.getApplication(), mActivity)) {
            Preferences.setSmartAlarm(mActivity, false);
        }
        boolean current = Preferences.useSmartAlarm(mActivity);
        optionSmartAlarm.setCompoundDrawablesWithIntrinsicBounds(0, current ? R.drawable.home_optionsselected_both : R.drawable.home_optionsunselected_both, 0, 0);
        optionSmartAlarm.setTextColor(!current ? OPTION_OFF_COLOR : OPTION_ON_COLOR);
        current = Preferences.useRecordVoice(mActivity);
        optionVoice.setCompoundDrawablesWithIntrinsicBounds(0, current ? R.drawable.home_optionsselected_both : R.drawable.home_optionsunselected_both, 0, 0);
        optionVoice.setTextColor(!current ? OPTION_OFF_COLOR : OPTION_ON_COLOR);
        current = Preferences.useRecordMovement(mActivity);
        optionMovement.setCompoundDrawablesWithIntrinsicBounds(0, current ? R.drawable.home_optionsselected_both : R.drawable.home_optionsunselected_both, 0, 0);
        optionMovement.setTextColor(current ? OPTION_ON_COLOR : OPTION_OFF_COLOR);

    }

    @Override
    public void onResume () {
        super.onResume();
        // Passing true for notifyForDescendants means changes to any URI beneath CONTENT_URI also
        // trigger a refresh.
        mActivity.getContentResolver().registerContentObserver(HoursProvider.CONTENT_URI,true,observer);
        mActivity.registerReceiver(stateChangeReceiver, stateChangeFilter);
        try {
            refreshContent();
            // showDebtAlert is assigned in refreshContent, so the offer is made on each resume.
            if (showDebtAlert) {
                resetDebtAlert.show();
            }
        } catch (Exception e) {
            // Any exception from refreshing or showing the dialog is reported through
            // AppUtils.sendDebugReport instead of crashing the resume.
            AppUtils.sendDebugReport(e, mActivity,"Failed to start.");
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        mActivity.getContentResolver().unregisterContentObserver(observer);
        // Pairs with the registrations in onResume, so the observer and the receiver are active
        // only while the fragment is resumed.
        mActivity.unregisterReceiver(stateChangeReceiver);
    }

    public class StateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context c, Intent intent) {
            // Shows the sleep image while awake and the wake image otherwise.
            if (homePushButtonView != null) {
                homePushButtonView.setImageResource(Functions.isAwake(mActivity) ? R.drawable.mainbuttonsleep : R.drawable.mainbuttonwake);
            }
        }
    }

    /**
     * Returns early when detached, because getString and getResources below need an attached
     * activity. A negative hour count is drawn as its absolute value plus a separate minus sign;
     * for example, hours -2 shows the sign and an hour of 2.
     */
    private synchronized void refreshModeContent() {
        if (getActivity() == null) {
            return;
        }
        final int[] time = AppUtils.getFormattedHour(mainViewMode == BigDisplayMode.TODAY ? today : debt);
        int hours = time[0];
        int minutes = time[1];
        if (hours < 0) {
            hours = Math.abs(hours);
            negativeSign.setVisibility(View.VISIBLE);
        } else {
            // Hide the "-" sign in case it was visible by another
            // call to this method.
            negativeSign.setVisibility(View.GONE);
        }
        hourView.setText(AppUtils.padTime(hours) + ":");
        minuteView.setText(AppUtils.padTime(minutes));
        // The small label always shows the opposite value from the big digits: debt in TODAY mode
        // and today in DEBT mode.
        final int[] timeHidden = AppUtils.getFormattedHour(mainViewMode == BigDisplayMode.TODAY ? debt : today);
        hiddenText.setText(AppUtils.padTime(timeHidden[0]) + ":" + AppUtils.padTime(timeHidden[1]));
        activeText.setText(getString(mainViewMode == BigDisplayMode.TODAY ? R.string.cp_todayssleep : R.string.cp_current_debt));
        // The progress bar only means something for today's sleep, so it is made INVISIBLE in DEBT
        // mode, which keeps its space in the layout.
        if (mainViewMode == BigDisplayMode.TODAY) {
            homeProgressFilled.setVisibility(View.VISIBLE);
            homeProgressEmpty.setVisibility(View.VISIBLE);
            hourView.setTextColor(defaultTextColor);
            minuteView.setTextColor(defaultTextColor);
        } else {
            homeProgressFilled.setVisibility(View.INVISIBLE);
            homeProgressEmpty.setVisibility(View.INVISIBLE);
            // A positive debt is red; zero or a negative debt is green.
            final int color = getResources().getColor(debt > 0 ? R.color.debt_red : R.color.debt_green);
            hourView.setTextColor(color);
            minuteView.setTextColor(color);
        }
    }


    /**
     * Recomputes all state from the database and Preferences. mainViewMode is reset to the stored
     * default on every call, so a swap made by tapping the small labels lasts only until the next
     * refresh.
     */
    public synchronized void refreshContent() {
        showAlternate = Preferences.showAlternateNumber(mActivity);
        mainViewMode = Preferences.getDefaultMainDisplay(mActivity);
        if (!showAlternate) {
            hiddenText.setVisibility(View.GONE);
        } else {
            hiddenText.setVisibility(View.VISIBLE);
        }
        final Statistics stat = new Statistics(mActivity);
        showDebtAlert = false;


        punchButton.initialize(homePushButtonView);
        // Fills stat for today's window; today copies total_hours here because stat is refilled
        // below for the reset window.
        update_stat(stat, Functions.getTodayStartTime(), Functions.getTodayEndTime());
        today = stat.total_hours;
        final Statistics debtStat = Functions.getStatsWithResetTime(mActivity);
        debt = debtStat != null ? debtStat.getDebt(false) : 0;

        // progress bar.
        double percentage = 0;
        final double opt_hour = Preferences.getOptimalHour(mActivity);
        // The filled fraction is capped at 1. For example, 6 hours against an optimal 8 gives
        // 0.75, and with a weight sum of 100 that is 75 filled and 25 empty. An optimal hour of 0
        // gives 1 whenever the total is not negative, so no division happens.
        percentage = stat.total_hours >= opt_hour ? 1 : stat.total_hours / opt_hour;
        LinearLayout.LayoutParams layout_params =
                (LinearLayout.LayoutParams) homeProgressFilled.getLayoutParams();
        layout_params.weight = (float)(percentage * homeParentWeightSum);
        homeProgressFilled.setLayoutParams(layout_params);
        layout_params =
                (LinearLayout.LayoutParams) homeProgressEmpty.getLayoutParams();
        layout_params.weight = (float) ((1 - percentage) * homeParentWeightSum);
        homeProgressEmpty.setLayoutParams(layout_params);
        // Statistics after reset time for auto-reset
        long startTime = Preferences.getResetTime(mActivity);
        // The default window start is debtRange − 1 days before today's start; for example, a
        // range of 7 starts six days before today.
        long defaultTime = (Functions.getTodayStartTime() - Preferences.getDebtRange(mActivity) * 86400000L) + 86400000L;
        // One day before the first recorded entry, so the earliest day's data falls inside the
        // window.
        long firstDataRecorded = Functions.getFirstEntry(mActivity.getContentResolver()) - 86400000L;
        // A stored reset time of 0 means none is set: the later of the default start and the first
        // data is used. Otherwise the later of the stored reset time and the default start is
        // used, so the window never starts before the default.
        if (startTime == 0) {
            startTime = defaultTime < firstDataRecorded ? firstDataRecorded : defaultTime;
        }
        else {
            startTime = defaultTime < startTime ? startTime : defaultTime;
        }

        // The window ends at the start of tomorrow, so all of today is included.
        update_stat(stat, startTime, Functions.getTodayStartTime() + 86400000L);
        showDebtAlert = stat.needReset(false);


        refreshOptions();
        // Passing null makes refreshAlarmTime fetch the pending alarm itself.
        refreshAlarmTime(null);
        refreshModeContent();
    }

    /**
     * Hides the parent row of the alarm text and shows the spacer when there is no alarm or it is
     * 24 hours (86,400,000 ms) or more away. Otherwise it shows the alarm time, or, with the smart
     * alarm on, a range from the early alarm time to the alarm.
     */
    private void refreshAlarmTime(AlarmTime nextAlarmTime) {
        if (nextAlarmTime == null) {
            nextAlarmTime = Functions.getPendingAlarms(mActivity, mActivity.getApplication()).nextAlarmTime();
        }
        if (nextAlarmTime == null || nextAlarmTime.timeUntil() >= 24 * 60 * 60 * 1000) {
            ((View) alarmText.getParent()).setVisibility(View.GONE);
            alarmSpaceHolder.setVisibility(View.VISIBLE);
        } else {
            String text;
            if (Preferences.useSmartAlarm(mActivity)) {
                String endText = nextAlarmTime.localizedString(mActivity);
                String beginText = nextAlarmTime.earlyAlarmTime(mActivity).localizedString(mActivity);
                text = beginText + " ~ " + endText;
            } else {
                text = nextAlarmTime.localizedString(mActivity);
            }
            ((View) alarmText.getParent()).setVisibility(View.VISIBLE);
            alarmSpaceHolder.setVisibility(View.GONE);
            alarmText.setText(text);
        }
    }

    /**
     * Swaps only the display mode and redraws through refreshModeContent, without querying the
     * database again; it does nothing when the alternate number is hidden.
     */
    private final View.OnClickListener onAlternateTimeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!showAlternate) {
                return;
            }
            switch(mainViewMode) {
                case TODAY:
                    mainViewMode = BigDisplayMode.DEBT;
                    break;
                case DEBT:
                    mainViewMode = BigDisplayMode.TODAY;
                    break;
            }
            refreshModeContent();
        }
    };

    /**
     * Builds an exclusive range filter on awake; a tmax of 0 means no upper bound. For example,
     * tmin 1000 and tmax 0 give "awake<9223372036854775807 and awake>1000". The query is retried
     * once if it returns null, and the activity is finished if it fails again. The cursor is
     * closed once doStatAfter has run, so stat cannot read it afterwards.
     */
    private void update_stat (Statistics stat, long tmin, long tmax) {
        String where = "awake<" +
                (tmax == 0 ? Long.MAX_VALUE : tmax) +
                " and awake>" + tmin;
        stat.cur = mActivity.getContentResolver().query(HoursProvider.CONTENT_URI,
                HoursProvider.HoursColumn.PROJECTION, where, null,
                "awake DESC");
        stat.doStatAfter(tmin, true);

        if (stat.cur == null) {
            // Try the query once more
            stat.cur = mActivity.getContentResolver().query(HoursProvider.CONTENT_URI,
                    HoursProvider.HoursColumn.PROJECTION, where, null,
                    "awake DESC");
            stat.doStatAfter(tmin, true);
            if (stat.cur == null) {
                mActivity.finish(); // Leave the activity
            }
        }
        if (stat.cur != null) {
            stat.cur.close();
        }
    }

    /**
     * Assigned in onActivityCreated; it serves as the push button's click listener and is
     * re-initialized on every refreshContent.
     */
    private PushButton punchButton;
}
