/*
 * Lists sleep records whose wake time falls inside a date window the user picks, and builds a
 * statistics summary that can be shared as text, posted to Facebook or exported to CSV. Choosing a
 * from or to date, a change reported by the content observer, and each resume all start a
 * RefreshTask. That task queries HoursProvider in the background, rebuilds mRecordWrapper and the
 * summary text, then installs the adapter on the UI thread. REFRESH_LOCK is held by the background
 * query, export, edit and delete, so each of them sees a complete mRecordWrapper and query window.
 * onCreateView must run before onActivityCreated, because the latter attaches listeners to the
 * views the former caches.
 */
package com.quavoto.ghongcarpente0308.fragments;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jalnotra.android.utils.CrashUtils;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.activities.MainFragmentActivity;
import com.quavoto.ghongcarpente0308.backup.CsvExporter;
import com.quavoto.ghongcarpente0308.cloud.ActivityAuth;
import com.quavoto.ghongcarpente0308.cloud.SleepBotSessionStore;
import com.quavoto.ghongcarpente0308.db.HoursProvider;
import com.quavoto.ghongcarpente0308.helpers.async.FacebookUiHelper;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.models.Record;
import com.quavoto.ghongcarpente0308.models.RecordWrapper;
import com.quavoto.ghongcarpente0308.utils.AppUtils;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.utils.SLog;
import com.quavoto.ghongcarpente0308.views.BetterPopupWindow;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EntryListFragment extends ListFragment {
    /**
     * A zero-length array used only as a monitor. RefreshTask holds it while it queries and
     * rebuilds mRecordWrapper, so editAction, showDeleteDialog, export and onPostExecute never
     * read a wrapper that is only half built.
     */
    private final int[] REFRESH_LOCK = new int[0];
    private DatePickerDialog datePicker;
    private MainFragmentActivity mActivity;
    private RecordWrapper mRecordWrapper;
    private View mView;
    private TextView overlay;
    private SimpleDateFormat format;
    /**
     * index and top are saved in onPause and passed to setSelectionFromTop after each refresh, so
     * the scroll position survives leaving the screen and reloading.
     */
    private int index;
    private TextView mFromDateDisplay;
    private int mFromDay;
    private int mFromMonth;
    private int mFromYear;
    private TextView mToDateDisplay;
    private int mToDay;
    private int mToMonth;
    private int mToYear;
    /**
     * fromTime and toTime are epoch milliseconds at midnight of the chosen days, set by
     * buildAndSetTimeFromDate. They are used as exclusive bounds on the awake column in every
     * range query.
     */
    private long fromTime;
    private long toTime;
    public TextView listViewFooter;
    private int top;
    /**
     * Adapts the library picker's callback to the platform listener. It passes a null view because
     * that listener reads only the year, month and day.
     */
    private final DatePickerDialog.OnDateSetListener mFromDateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(
                DatePickerDialog dialog, int year, int monthOfYear,
                int dayOfMonth) {
            mFromDateSetListener.onDateSet(null, year, monthOfYear, dayOfMonth);
        }
    };
    private final DatePickerDialog.OnDateSetListener mToDateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(
                DatePickerDialog dialog, int year, int monthOfYear,
                int dayOfMonth) {
            mToDateSetListener.onDateSet(null, year, monthOfYear, dayOfMonth);
        }
    };
    /**
     * Stores the picked date with a zero-based month, as Calendar uses, then redraws the label and
     * reloads the list for the new lower bound.
     */
    private final android.app.DatePickerDialog.OnDateSetListener mFromDateSetListener = new android.app.DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(
                DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mFromYear = year;
            mFromMonth = monthOfYear;
            mFromDay = dayOfMonth;
            updateDisplay_from_date(true);
        }
    };
    /**
     * The upper-bound counterpart of mFromDateSetListener. Reloading here is what makes a narrower
     * or wider window show up in the list.
     */
    private android.app.DatePickerDialog.OnDateSetListener mToDateSetListener = new android.app.DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(
                DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mToYear = year;
            mToMonth = monthOfYear;
            mToDay = dayOfMonth;
            updateDisplay_to_date(true);
        }
    };
    private android.app.DatePickerDialog mFromDatePicker;
    private android.app.DatePickerDialog mToDatePicker;
    /**
     * Registered for HoursProvider.CONTENT_URI in onResume and unregistered in onPause, so
     * provider changes only trigger refreshes while the fragment is resumed.
     */
    private EntryListContentObserver observer = new EntryListContentObserver(new Handler());
    private RefreshTask refreshTask;
    private AlertDialog.Builder statAlert;
    private AlertDialog.Builder trackingQuestion;
    /**
     * Holds the first five statistic lines written by RefreshTask. on_share, postFb and
     * CsvExporter read it, and it stays empty until the first refresh completes.
     */
    public String summary;
    private FacebookUiHelper fbUiHelper;
    private ListView listView;
    /**
     * The item id handled in onContextItemSelected. Any other id returns false there.
     */
    private final int MENU_START = Menu.FIRST + 1;

    public EntryListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be MainFragmentActivity; any other host makes this cast throw
        // ClassCastException.
        mActivity = (MainFragmentActivity) getActivity();

        datePicker = new DatePickerDialog();
        // Acts only when fbUiHelper records that this fragment started a login. An opened session
        // that already has publish_stream posts straight away; an opened session without it
        // requests publish rights, so the read-then-publish flow finishes in postFb. A failure
        // with an exception is shown as a toast.
        fbUiHelper = new FacebookUiHelper(mActivity, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (fbUiHelper.isLoginStarted()) {
                    if (session.isOpened()) {
                        if (session.getPermissions().contains("publish_stream")) {
                            postFb();
                        } else {
                            List<String> permissions = new ArrayList<String>();
                            permissions.add("publish_stream");
                            permissions.add("email");
                            Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
                            openRequest.setPermissions(permissions);
                            fbUiHelper.setLoginStarted(true);
                            // openForPublish can throw UnsupportedOperationException on a session
                            // that cannot be reopened this way. The fallback closes it and retries
                            // on a new active session.
                            try {
                                session.openForPublish(openRequest);
                            } catch (UnsupportedOperationException e) {
                                session.close();
                                Session session2 = new Session(mActivity);
                                Session.setActiveSession(session2);
                                session2.openForPublish(openRequest);
                            }
                        }
                    } else if (exception != null) {
                        Toast.makeText(mActivity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        mView.findViewById(R.id.showStat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStat(v);
            }
        });
        mView.findViewById(R.id.add_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addData(v);
            }
        });
        mView.findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export(v);
            }
        });
        fbUiHelper.onCreate(savedInstanceState);
        mActivity.getTaskManager().addManagedTask(fbUiHelper);
        // Reset here so that sharing before the first refresh finishes sends only the fixed suffix
        // text.
        summary = "";
        statAlert = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.period_stat))
                .setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        on_share(null);
                        dialog.dismiss();
                    }
                }).setNeutralButton(getString(R.string.share_with_facebook), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Session session = Session.getActiveSession();
                        if (session == null) {
                            session = new Session(mActivity);
                            Session.setActiveSession(session);
                        }

                        if (session.isOpened() && session.getPermissions().contains(
                                "publish_stream")) {
                            postFb();
                        } else {
                            List<String> permissions = new ArrayList<String>();
                            if (session.getPermissions().contains("basic_info")) {
                                permissions.add("publish_stream");
                                permissions.add("email");
                                Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
                                openRequest.setPermissions(permissions);
                                fbUiHelper.setLoginStarted(true);
                                try {
                                    session.openForPublish(openRequest);
                                } catch (UnsupportedOperationException e) {
                                    session.close();
                                    session = new Session(mActivity);
                                    Session.setActiveSession(session);
                                    session.openForPublish(openRequest);
                                }
                            } else {
                                permissions.add("basic_info");
                                Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
                                openRequest.setPermissions(permissions);
                                fbUiHelper.setLoginStarted(true);
                                try {
                                    session.openForRead(openRequest);
                                } catch (UnsupportedOperationException e) {
                                    session.close();
                                    Session session2 = new Session(mActivity);
                                    Session.setActiveSession(session2);
                                    session2.openForRead(openRequest);
                                }
                            }
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(
                        getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        trackingQuestion = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.sleep_data))
                .setNegativeButton(
                        getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setMessage(getString(R.string.tracking_question));
        // Uses the user's preferred date pattern in Locale.US to render the two date labels. It
        // has to be set before the updateDisplay calls at the end of this method, which format
        // through it.
        format = new SimpleDateFormat(Preferences.getDateFormat(mActivity), Locale.US);

        // A long press opens LongPressWindow. Returning true consumes the press, so the context
        // menu registered above does not open for that gesture.
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
                LongPressWindow dw = new LongPressWindow(EntryListFragment.this, view, position);
                dw.showLikePopDownMenu();
                return true;
            }
        });

        // The default window runs from one month ago to tomorrow. On 15 March that is 15 February
        // to 16 March, so entries that woke today still fall before the exclusive upper bound at
        // tomorrow's midnight.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        mFromYear = c.get(Calendar.YEAR);
        mFromMonth = c.get(Calendar.MONTH);
        mFromDay = c.get(Calendar.DAY_OF_MONTH);
        c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        mToYear = c.get(Calendar.YEAR);
        mToMonth = c.get(Calendar.MONTH);
        mToDay = c.get(Calendar.DAY_OF_MONTH);
        // The range starts at 2008 or one year before the from year, whichever is earlier, and
        // ends one year after it. A from year of 2014 gives 2008 to 2015; a from year of 2005
        // gives 2004 to 2006.
        datePicker.setYearRange(Math.min(2008, mFromYear - 1), mFromYear + 1);
        // Read once here and captured by both click listeners, so a change to the preference
        // applies only when the activity is next created.
        final boolean useBuiltInPicker = Preferences.useBuiltInTimePicker(mActivity);
        mFromDateDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (useBuiltInPicker) {
                    // Launch Date Picker Dialog
                    mFromDatePicker = new android.app.DatePickerDialog(mActivity,
                            mFromDateSetListener,
                            mFromYear, mFromMonth, mFromDay);
                    mFromDatePicker.show();
                } else {
                    // The same library dialog serves both ends of the range. initialize rebinds
                    // the listener and start date before each show, and the tag tells the two
                    // apart in the fragment manager.
                    datePicker.initialize(
                            mFromDateSetListener2,
                            mFromYear, mFromMonth, mFromDay, false);
                    datePicker.show(getFragmentManager(), "fromDatePicker");
                }
            }
        });
        mToDateDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (useBuiltInPicker) {
                    // Launch Date Picker Dialog
                    mToDatePicker = new android.app.DatePickerDialog(mActivity,
                            mToDateSetListener,
                            mToYear, mToMonth, mToDay);
                    mToDatePicker.show();
                } else {
                    datePicker.initialize(
                            mToDateSetListener2,
                            mToYear, mToMonth, mToDay, false);
                    datePicker.show(getFragmentManager(), "toDatePicker");
                }
            }
        });
        // display the initial dates (this method is below)
        updateDisplay_from_date(false);
        // Both calls pass false, so no query starts here; onResume runs after this and starts the
        // first refresh itself.
        updateDisplay_to_date(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and the child views are cached for onActivityCreated to wire
        // up.
        mView = inflater.inflate(R.layout.record_list, null);
        overlay = (TextView) mView.findViewById(R.id.overlay);
        listView = (ListView) mView.findViewById(android.R.id.list);
        mFromDateDisplay = (TextView) mView.findViewById(R.id.from);
        mToDateDisplay = (TextView) mView.findViewById(R.id.to);
        return mView;
    }

    /**
     * Sends a Graph API POST to me/feed with the summary plus a hashtag, a title, a link and the
     * session's app id, then shows a toast with the result. It reads Session.getActiveSession()
     * without a null check, so callers reach it only once a session is set.
     */
    private void postFb() {

        Request request = new Request();
        request.setGraphPath("me/feed");

        request.setCallback(new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (response.getError() == null) {
                    SLog.d("Successfully posted: {}", response);
                    Toast.makeText(mActivity, "Successfully posted.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mActivity, "Failed to post to facebook.", Toast.LENGTH_LONG).show();
                    SLog.e("Error: {}", response.getError());
                }
            }
        });

        Bundle params = new Bundle();
        params.putString("message", summary + " \n\n #sleepapp");
        params.putString("name", getString(R.string.period_stat));
        params.putString("link", "http://www.sleeptracker.example");
        params.putString("app_id", Session.getActiveSession().getApplicationId());

        request.setParameters(params);
        request.setHttpMethod(HttpMethod.POST);
        request.setSession(Session.getActiveSession());
        request.executeAsync();
    }

    /**
     * Shares the summary with the app URL appended through Functions.share_text; the view argument
     * is not read.
     */
    public void on_share(View v) {
        Functions.share_text(mActivity,
                getString(R.string.period_stat),
                summary + "\n\n via " + getString(R.string.share_app_url),
                getString(R.string.period_stat));
    }

    // updates the date we display in the TextView
    private void updateDisplay_from_date(boolean refresh) {
        // Adds one to turn the zero-based Calendar month into 1 to 12 for the yyyyMMdd parse
        // below.
        buildAndSetTimeFromDate(true, mFromMonth + 1, mFromDay, mFromYear, mFromDateDisplay);
        if (refresh) {
            refresh();
        }
    }

    private void updateDisplay_to_date(boolean refresh) {
        buildAndSetTimeFromDate(false, mToMonth + 1, mToDay, mToYear, mToDateDisplay);
        if (refresh) {
            refresh();
        }
    }

    /**
     * Zero-pads month and day, joins them as yyyyMMdd and parses that in the default time zone,
     * which gives local midnight. For example, year 2014, month 3 and day 7 become "20140307". If
     * the parse fails, date keeps its initial value, the current instant. The result goes to
     * fromTime or toTime depending on isFrom, and the label shows it in the user's format.
     */
    private void buildAndSetTimeFromDate(boolean isFrom, int month, int day, int year, TextView v) {
        String m = month < 10 ? "0" + month : String.valueOf(month);
        String d = day < 10 ? "0" + day : String.valueOf(day);
        String t = "" + year + m + d;
        Date date = new Date();
        try {
            date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(t);
        } catch (ParseException e) {

        }
        if (isFrom) {
            fromTime = date.getTime();
        } else {
            toTime = date.getTime();
        }

        // display the picked date by updating the TextView
        v.setText(format.format(date));
    }

    /**
     * Cancels the previous task with cancel(false), which does not interrupt it. Both
     * doInBackground and onPostExecute check isCancelled, so only the newest task's result reaches
     * the list. A task that is already running can still hold REFRESH_LOCK, so the new one waits
     * for it.
     */
    private void refresh() {
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
        refreshTask = new RefreshTask();
        refreshTask.execute();
    }

    public void tracking_question(View v) {
        trackingQuestion.show();
    }

    /**
     * Formats an hour value as text with Record's shared hour format for the summary lines.
     */
    private String trunk(float value) {
        return Record.getHourFormat().format(value);
    }

    /**
     * Opens the insert screen for the provider. Nothing reloads here; the content observer
     * triggers a refresh once a row is actually inserted.
     */
    public void addData(View v) {
        startActivity(new Intent(Intent.ACTION_INSERT, HoursProvider.CONTENT_URI));
    }

    /**
     * Runs on the UI thread under REFRESH_LOCK, so it waits for any running refresh. It then
     * queries the same window as the list, hands the cursor to the exporter through e.cur and
     * closes it once emailExport returns. On success a dialog offers to share the exporter's
     * intent or view the CSV file; on failure it shows e.error.
     */
    public void export(View v) {
        final Context context = mActivity;
        final CsvExporter e = new CsvExporter(mActivity, summary, mActivity);
        String error;
        boolean success;
        synchronized (REFRESH_LOCK) {
            e.cur = mActivity.getContentResolver().query(HoursProvider.CONTENT_URI,
                    HoursProvider.HoursColumn.PROJECTION,
                    "awake<" + toTime + " and awake>" + fromTime, null, "awake DESC");
            // emailExport reads e.cur, so the cursor must be set before this call and closed only
            // after it.
            success = e.emailExport(fromTime, toTime);
            e.cur.close();
            error = e.error;
            if (success) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity).setTitle(
                        getString(R.string.export_good)).setMessage(error)
                        .setNegativeButton(getString(R.string.share),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            startActivity(Intent.createChooser(
                                                    e.getIntent(),
                                                    getString(R.string.export_to)));
                                        } catch (Exception check) {
                                            new AlertDialog.Builder(context).setTitle(
                                                    context.getString(R.string.error_intent_empty_title)).setMessage(
                                                    context.getString(R.string.error_intent_empty_msg)).show();
                                        }
                                        dialog.dismiss();
                                    }
                                });

                // Captured in a final local so the view listener opens the file this export wrote,
                // even if another export runs later.
                final File csvFile = e.f;
                dialog.setPositiveButton(getString(R.string.view), new DialogInterface.OnClickListener() {

                    /**
                     * open external app to view the csv file
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Builds a file Uri with the text/csv type so the chooser lists apps that
                        // open CSV files.
                        Uri uri = Uri.fromFile(csvFile);
                        intent.setDataAndType(uri, "text/csv");
                        try {
                            startActivity(Intent.createChooser(intent, getString(R.string.view_file)));
                        } catch (Exception check) {
                            new AlertDialog.Builder(context).setTitle(
                                    context.getString(R.string.error_intent_empty_title)).setMessage(
                                    context.getString(R.string.error_intent_empty_msg)).show();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                new AlertDialog.Builder(mActivity).setTitle(
                        getString(R.string.error)).setMessage(error)
                        .setNegativeButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tags crash reports with this fragment's name while it is in the foreground.
        Crashlytics.setString("Fragment", EntryListFragment.class.getSimpleName());
        // Passing true also reports changes to item URIs under the base URI. The refresh after it
        // picks up changes made while the fragment was paused, since none were observed then.
        mActivity.getContentResolver().registerContentObserver(
                HoursProvider.CONTENT_URI, true, observer);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every step mirrors onResume or a shown dialog. The observer stops refreshing, the
        // pending task is dropped, and any open picker is closed so its window does not outlive
        // the screen.
        mActivity.getContentResolver().unregisterContentObserver(observer);
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
        if (mFromDatePicker != null && mFromDatePicker.isShowing()) {
            mFromDatePicker.dismiss();
            mFromDatePicker = null;
        }
        if (mToDatePicker != null && mToDatePicker.isShowing()) {
            mToDatePicker.dismiss();
            mToDatePicker = null;
        }
        if (datePicker.isAdded()) {
            // dismissAllowingStateLoss is used because the fragment state may already be saved at
            // this point, where a plain dismiss could throw.
            datePicker.dismissAllowingStateLoss();
        }
        index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // The pixel offset of the first visible row, or 0 when the list has no children.
        top = v == null ? 0 : v.getTop();
    }

    /**
     * Confirms before deleting the record at a list position. The delete goes through the
     * provider, and the content observer then triggers a refresh.
     */
    private void showDeleteDialog(final int position) {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.confirm_delete_title))
                    .setMessage(getString(R.string.confirm_delete_msg))
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the fragment detached while the dialog was open, nothing
                                    // is deleted and the dialog is not dismissed from here.
                                    if (!isDetached()) {
                                        synchronized (REFRESH_LOCK) {
                                            ArrayList<Record> records = mRecordWrapper.records;
                                            // Checked under the lock because a refresh between the
                                            // long press and the confirmation may have shrunk the
                                            // list; an out-of-range position is ignored.
                                            if (position < records.size()) {
                                                getActivity().getContentResolver().delete(ContentUris.withAppendedId(
                                                        HoursProvider.CONTENT_URI,
                                                        records.get(position).getId()), null,
                                                        null);
                                            }
                                        }
                                        dialog.dismiss();
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }

    }

    /**
     * Shows the stats dialog, whose message the latest successful refresh set.
     */
    public void showStat(View v) {
        statAlert.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // The cast fails when the menu did not come from an adapter view; that case returns
            // false so other handlers can process the item.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        switch (item.getItemId()) {
            case MENU_START:
                // Deletes by the adapter's row id rather than by position, so it does not depend
                // on mRecordWrapper.
                Uri entryUri = ContentUris.withAppendedId(
                        HoursProvider.CONTENT_URI, info.id);
                mActivity.getContentResolver().delete(entryUri, null, null);
                return true;
        }
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        editAction(position);
    }

    /**
     * Opens the edit screen for the record at a list position. Positions at or past the record
     * count are ignored; with 8 records, position 8 fails the check 8 < 8 and nothing opens.
     */
    private void editAction(int position) {
        synchronized (REFRESH_LOCK) {
            if (position < mRecordWrapper.records.size()) {
                Record selected = mRecordWrapper.records.get(position);
                Uri uri = ContentUris.withAppendedId(HoursProvider.CONTENT_URI, selected.getId());
                startActivity(new Intent(Intent.ACTION_EDIT, uri));
            }
        }
    }

    /**
     * Built with a Handler created on the thread that constructs the fragment, so onChange is
     * posted to that thread. The two-argument form forwards to the one-argument form, so both
     * kinds of notification refresh the list.
     */
    private class EntryListContentObserver extends ContentObserver {

        public EntryListContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange) {
            SLog.d("Entry list was changed.");
            refresh();
        }
    }

    /**
     * count keeps the row count of the range query so onPostExecute can choose between the empty
     * overlay, the sign-up footer and the first-entry hint.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String> {
        private int count;

        @Override
        protected String doInBackground(Void... params) {
            synchronized (REFRESH_LOCK) {
                String msg = null;
                Cursor c = null;
                // getActivity() is null once the fragment is detached; the task then returns null
                // and onPostExecute does nothing.
                if (!isCancelled() && getActivity() != null) {
                    try {
                        c = getActivity().getContentResolver().query(HoursProvider.CONTENT_URI,
                                HoursProvider.HoursColumn.PROJECTION,
                                "awake<" + toTime + " and awake>" + fromTime, null, "awake DESC");
                        // A null cursor is reported to crash logging with the fragment's
                        // visibility, and the list is left unchanged.
                        if (c == null) {
                            CrashUtils.logException("Failed to refresh because cursor is null",
                                    new Exception("Is visible? " + isVisible())
                            );
                            return msg;
                        }
                        // Checked again after the query, so a task superseded meanwhile skips the
                        // rebuild.
                        if (isCancelled()) {
                            return msg;
                        }
                        count = c.getCount();
                        // A new wrapper replaces the old one under the lock; the adapter it
                        // provides is installed in onPostExecute.
                        mRecordWrapper = new RecordWrapper(mActivity);
                        mRecordWrapper.refresh(c);
                        StringBuilder b = new StringBuilder();
                        b.append(getString(R.string.summary_num_records)).append(' ').append(
                                mRecordWrapper.records.size()).append('\n');
                        b.append(getString(R.string.summary_num_days)).append(
                                ' ').append(mRecordWrapper.total_days).append('\n');
                        b.append(getString(R.string.summary_total_sleep)).append(' ').append(
                                trunk(mRecordWrapper.total_hour)).append(' ').append(
                                getString(R.string.hours_ori)).append('\n');
                        b.append(getString(R.string.summary_avg_daily)).append(' ').append(
                                trunk(mRecordWrapper.avg_daily)).append(' ').append(
                                getString(R.string.hours_ori)).append('\n');
                        b.append(getString(R.string.summary_avg_record)).append(' ').append(
                                trunk(mRecordWrapper.avg_nap_time)).append(' ').append(
                                getString(R.string.hours_ori)).append('\n');
                        // summary is taken before the cumulative line is added, so shared and
                        // exported text holds five lines while the stats dialog message also gets
                        // the cumulative figure and the note.
                        summary = b.toString();
                        // The cumulative figure is (optimal hours − average daily hours) × days.
                        // With an optimal 8, an average 7.5 and 10 days, the line shows 5 hours; a
                        // negative value means more sleep than the optimum.
                        b.append(getString(R.string.summary_cum)).append(
                                trunk((Preferences.getOptimalHour(mActivity) - mRecordWrapper.avg_daily)
                                        * mRecordWrapper.total_days)).append(
                                getString(R.string.summary_note));
                        msg = b.toString();
                    } catch (IllegalStateException e) {
                        return msg;
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                return msg;
            }
        }

        @Override
        public void onPostExecute(String msg) {
            try {
                // A null window token means the list is no longer attached to a window, and a null
                // msg means the background step gave up; either way nothing on screen changes.
                if (!isCancelled() && listView.getWindowToken() != null && msg != null) {
                    synchronized (REFRESH_LOCK) {
                        // A new adapter is installed on every refresh, which resets the scroll
                        // position, so the position saved in onPause is restored right after.
                        listView.setAdapter(mRecordWrapper.getAdapter());
                        listView.setSelectionFromTop(index, top);
                        statAlert.setMessage(msg);
                        // With no records in range, a second, unfiltered query tells "no entries
                        // at all" apart from "none in this window" and picks the overlay text to
                        // match.
                        if (count == 0) {
                            overlay.setVisibility(View.VISIBLE);
                            Cursor c = mActivity.getContentResolver().query(HoursProvider.CONTENT_URI,
                                    HoursProvider.HoursColumn.PROJECTION, null, null, null);
                            if (c.getCount() == 0) {
                                overlay.setText(R.string.no_entry_hint);
                            } else {
                                overlay.setText(R.string.no_entry_found_hint);
                                overlay.setOnClickListener(null);
                            }
                            c.close();
                        } else {
                            // The sign-up footer appears only with 6 to 19 records and no valid
                            // session. It is built once and kept in listViewFooter, so later
                            // refreshes in that range do not add a second footer.
                            if (count > 5 && count < 20
                                    && !SleepBotSessionStore.isSessionValid(mActivity)) {
                                if (listViewFooter == null) {
                                    listViewFooter = new TextView(mActivity);
                                    listViewFooter.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
                                    listViewFooter.setGravity(Gravity.CENTER);
                                    listViewFooter.setTextColor(Color.parseColor("#AAFFFFFF"));
                                    listViewFooter.setPadding(20, 20, 20, 20);
                                    SpannableString spanString = new SpannableString(getString(R.string.sign_up_hint));
                                    // Underlines and bolds a span that starts five characters
                                    // before the end and excludes the final character; for a
                                    // 40-character hint that is 35 to 39.
                                    spanString.setSpan(new UnderlineSpan(), spanString.length() - 5, spanString.length() - 1, 0);
                                    spanString.setSpan(new StyleSpan(Typeface.BOLD), spanString.length() - 5, spanString.length() - 1, 0);
                                    listViewFooter.setText(spanString);
                                    listViewFooter.setBackgroundResource(R.drawable.background);
                                    listViewFooter.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(new Intent(mActivity, ActivityAuth.class));
                                        }
                                    });
                                    listView.addFooterView(listViewFooter);
                                }
                            } else {
                                listView.removeFooterView(listViewFooter);
                                // Cleared so that a later refresh that meets the footer condition
                                // builds and adds a new footer.
                                listViewFooter = null;
                            }
                            overlay.setVisibility(View.GONE);
                            overlay.setOnClickListener(null);
                            // Shown when exactly one record is in range and the hint has not been
                            // confirmed. Confirmation is stored only when the dialog's button is
                            // pressed, so the hint can reappear otherwise.
                            if (count == 1 && !Preferences.isHintConfirmed(mActivity, "first_entry")) {
                                AppUtils.showConfirmDialog(mActivity, R.string.first_entry_hint_title, R.string.first_entry_hint_summary, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Preferences.setHintConfirmed(mActivity, "first_entry");
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (IllegalStateException e) {
                // Covers the same unattached-fragment case as in doInBackground, now while the UI
                // is being updated.
                SLog.e("Ignore error here.", e);
            }
        }
    }

    /**
     * A popup anchored to the pressed row that remembers its list position. Edit and delete reuse
     * editAction and showDeleteDialog with that position, so they get the same bounds checks, and
     * the popup closes after either action.
     */
    private class LongPressWindow extends BetterPopupWindow implements View.OnClickListener {

        private int position;

        public LongPressWindow(EntryListFragment c, View anchor, int position) {
            super(c.mActivity, anchor);
            this.position = position;
        }

        @Override
        protected void onCreate() {
            // If the fragment has detached, no content view is set and the popup stays empty.
            FragmentActivity activity = EntryListFragment.this.getActivity();
            if (activity != null) {
                ViewGroup root = (ViewGroup) activity.getLayoutInflater().inflate(
                        R.layout.tracking_data_item_popup, null);
                root.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editAction(position);
                        dismiss();
                    }
                });
                root.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteDialog(position);
                        dismiss();
                    }
                });
                // The layout's share and Facebook buttons are hidden, leaving only edit and delete
                // for a list row.
                root.findViewById(R.id.share).setVisibility(View.GONE);
                root.findViewById(R.id.facebook).setVisibility(View.GONE);
                setContentView(root);
            }
        }

        @Override
        public void onClick(View v) {
            // A click on the popup itself, outside the two buttons, only closes it.
            dismiss();
        }
    }
}
