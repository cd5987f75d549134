/*
 * Answers intents from other apps that ask for data or punch the user into or out of sleep.
 * onCreate first checks the user's third-party permission. It then either returns DataAPI output
 * to callers approved for data, or checks the caller and the sleep and wake times before passing
 * the intent to IntentAsyncTask, which drives a PushButton. Results go back as header and status
 * extras set by finishWithResult or finishWithDataResult, which then finish the activity.
 */
package com.quavoto.ghongcarpente0308;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.jalnotra.android.utils.BuildInfo;
import com.jalnotra.android.utils.CrashUtils;
import com.flurry.android.FlurryAgent;
import com.quavoto.ghongcarpente0308.activities.BaseSimpleActivity;
import com.quavoto.ghongcarpente0308.api.DataAPI;
import com.quavoto.ghongcarpente0308.helpers.PushButton;
import com.quavoto.ghongcarpente0308.models.Preferences;

import java.util.HashMap;

public class IntentAPI extends BaseSimpleActivity {
	private static final String TAG = "sleepapp intent api";
	/**
	 * Maps each package name to its flag. getApprovedList builds it once and every instance shares
	 * it; a flag of "1" also grants data access.
	 */
	private static HashMap<String, String> approved_apps;
	private IntentAsyncTask mIntentTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "sleepapp receives Intent Broadcast. IntentAPI. Started.");

		Intent intent = getIntent();

		try {
			// Header 100 marks a refusal, 404 a failed caller check, 400 bad times and 500 an
			// exception.
			if (intent == null) {
				finishWithResult(RESULT_CANCELED, 100, getString(R.string.intent_error_reject) + " (null intent)", true);
			} else if (!Preferences.get3rdPartyIntegrationPermission(this)) {
				finishWithResult(RESULT_CANCELED, 100, getString(R.string.intent_error_reject) + " (user)", true);
			} else if (intent.getBooleanExtra("dataAPI", false)) {
				// Data access needs an approved caller whose flag is "1"; the string from
				// DataAPI.exec goes back in the data extra.
				if (!isCallerApprovedForData(this)) {
					finishWithResult(RESULT_CANCELED, 404, getString(R.string.intent_error_invalid) + " (caller)", true);
				} else {
					DataAPI dAPI = new DataAPI(this);
					String data = dAPI.exec(intent);

					finishWithDataResult(RESULT_OK, 200, "Ok", false, data);
				}
			} else {
				long sleepTime = 0;
				boolean autoRejected = false;
				boolean isAuto = intent.getBooleanExtra("isAuto", false);
				if (checkAPI(intent)) {
					if (isAuto) {
						long lastIdle = Preferences.getLastIdle(this);
						// The idle limit is in hours, so a limit of 2 becomes 2*60*1000*60 =
						// 7,200,000 ms. Auto punch-in is answered with RESULT_OK and header 400
						// until that long has passed since the last idle time.
						long idlelimit = Preferences.getIdleLimit(this) * 60 * 1000 * 60;
						if(System.currentTimeMillis() - lastIdle - idlelimit < 0){
							finishWithResult(RESULT_OK, 400, "Threshold did not meet. User not punched in", false);
							autoRejected = true;
						} else {
							// Midpoint between the last idle time and now: lastIdle 1,000,000 and
							// now 9,000,000 give 9,000,000 - 4,000,000 = 5,000,000.
							sleepTime = System.currentTimeMillis() - (System.currentTimeMillis() - lastIdle) / 2;
						}
					} else {
						sleepTime = intent.getLongExtra("SleepTime", 0L);
					}
					if(!autoRejected){
						// fall back to the stored sleep time when none was given
						if (sleepTime == 0) {
							sleepTime = Preferences.getSleepTime(this);
						}
	
						long wakeTime = intent.getLongExtra("WakeUpTime", 0L);
						// A wake time of 0 means none was given. Any other wake time must not be
						// earlier than the sleep time, so sleep 5,000 with wake 4,000 is refused.
						if (wakeTime == 0L || wakeTime >= sleepTime) {
							if (mIntentTask != null) {
								mIntentTask.cancel(false);
							}
							mIntentTask = new IntentAsyncTask(intent, isAuto);
							mIntentTask.execute();
						} else {
							finishWithResult(RESULT_CANCELED, 400, getString(R.string.intent_error_invalid) + " (data)", true);
						}
					}
				} else {
					finishWithResult(RESULT_CANCELED, 404, getString(R.string.intent_error_invalid) + " (auth)", true);
				}
			}
		} catch (Exception e) {
			// In debug mode logException rethrows RuntimeExceptions, so the 500 result below is
			// then set only for checked exceptions.
			CrashUtils.logException("Intent Api Error", e);
			Log.d("IntentAPI", "Failed: " + e.getMessage());
			finishWithResult(RESULT_CANCELED, 500, "Failed: " + e.getMessage(), false);
		}
	}
	
	/**
	 * Its finish runnable reports the wake result when PushButton signals that waking has ended,
	 * so the activity can outlive doInBackground.
	 */
	public class IntentAsyncTask extends AsyncTask<Void,Void,Boolean>{
		private final Intent intent;
		private final PushButton pushButton;
		private final boolean isAuto;

		public IntentAsyncTask(Intent aIntent, boolean aIsAuto){
			intent = aIntent;
			pushButton = new PushButton(IntentAPI.this);
			isAuto = aIsAuto;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			pushButton.setOnAwakeFinishRunnable(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "sleepapp punched out");
					finishWithResult(RESULT_OK, 200, "Wake up", false);
				}
			});

			pushButton.setFromAutoPunchIn(isAuto);
			pushButton.setIntent(intent);
			boolean dialogFree = intent.getBooleanExtra("DialogFree", false);
			// Wake up alone restricts the button to waking, and Wake up with Sleep leaves it
			// unrestricted. Sleep alone restricts it to sleeping, and with neither flag the button
			// is not pressed.
			if (intent.getBooleanExtra("Wake up", false)) {
				if (!intent.getBooleanExtra("Sleep", false)) {
					Log.i(TAG, "Wakeup requested");
					pushButton.setRestrictedMode(PushButton.RestrictedMode.AWAKE);
				}
				Log.i(TAG, "duo event possible.");
				pushButton.onClick(null);
			} else if (intent.getBooleanExtra("Sleep", false)) {
				pushButton.setRestrictedMode(PushButton.RestrictedMode.SLEEP);
				pushButton.onClick(null);
			}

			// A resolved sleep finishes at once. Otherwise DialogFree finishes with Wake up;
			// without it, the result waits for the finish runnable.
			if (pushButton.getResolvedMode() == PushButton.ResolvedMode.SLEEP) {
				Log.i(TAG, "sleepapp punched in");
				finishWithResult(RESULT_OK, 200, "Sleep", false);
			} else {
				if (dialogFree) {
					Log.i(TAG, "sleepapp punched out");
					finishWithResult(RESULT_OK, 200, "Wake up", false);
				}
				Log.i(TAG, "Waiting for dialog to dismiss.");
			}
			return null;
		}
	}

	/**
	 * When alert is true the status is also shown as a long toast, and any result other than
	 * RESULT_OK is logged as an error.
	 */
	private void finishWithResult(int result, int header, String status, boolean alert) {
		Intent retIntent = new Intent().putExtra("header", header).putExtra("status", status);
		setResult(result, retIntent);

		if (alert)
			Toast.makeText(this, status, Toast.LENGTH_LONG).show();
		if (result != RESULT_OK)
			Log.e(TAG, status);
		
		Log.i(TAG, "sleepapp finished. Existing out of sleepapp.");
		finish();
	}

	private void finishWithDataResult(int result, int header, String status, boolean alert, String data) {
		Intent retIntent = new Intent().putExtra("header", header).putExtra("status", status).putExtra("data", data);
		setResult(result, retIntent);

		if (alert)
			Toast.makeText(this, status, Toast.LENGTH_LONG).show();
		if (result != RESULT_OK)
			Log.e(TAG, status);
		
		Log.i(TAG, "sleepapp finished. Existing out of sleepapp.");
		finish();
	}

	private static void getApprovedList(Activity context) {
		if (approved_apps == null) {
			approved_apps = new HashMap<String, String>();
			String[] approved_list = context.getResources().getStringArray(R.array.approved_applications);
			for (String s : approved_list) {
				// Each entry is split at its first comma, so "pkg,1" maps pkg to "1". Entries
				// without a comma are skipped, and a repeated package keeps its last flag.
				int apos = s.indexOf(",");
				if (apos != -1)
					approved_apps.put(s.substring(0, apos), s.substring(apos + 1));
			}
		}
	}

	private static boolean isCallerApproved(Activity context) {
		getApprovedList(context);
		String caller = context.getCallingPackage();
		// getCallingPackage is null when the caller used startActivity instead of
		// startActivityForResult, so such callers are never approved.
		return caller != null && approved_apps.get(caller) != null;
	}

	private static boolean isCallerApprovedForData(Activity context) {
		return isCallerApproved(context) && approved_apps.get(context.getCallingPackage()).equals("1");
	}

	@Override
	public void onStart() {
		super.onStart();
		HashMap<String,String> param = new HashMap<String,String>();
		String calling = getCallingPackage();
		if(calling == null)
			calling = "None";
		param.put("Package", calling);
		FlurryAgent.onEvent("API", param);
	}
	
	public boolean checkAPI(Intent intent) {
		String calling;
		// In debug mode, a debug extra of alarm1 passes the check without a caller or secret.
		if (BuildInfo.DEBUG && intent.getStringExtra("debug") != null && intent.getStringExtra("debug").equals("alarm1"))
			return true;
		else
			calling = intent.getStringExtra("key");

		if (calling == null)
			calling = getCallingPackage();

		// A key or calling package and a secret must both be present; the approval itself goes by
		// the calling package through isCallerApproved.
		String secret = intent.getStringExtra("secret");

		if (calling != null && secret != null && isCallerApproved(this))
			return true;
		else {
			Log.i(TAG, "missing key/secret extra, developers are encouraged to use startActivityForResult() instead of startActivity()");
			return false;
		}

	}
}
