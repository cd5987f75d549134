/*
 * Handles sb: view links from other apps that query or change the sleep state. onCreate accepts
 * only ACTION_VIEW with scheme sb, and only when the user allows third-party integration. The
 * link's host then picks the command: debug_ commands, isSleeping, or a PushButton press
 * restricted to sleep or wake, or left open for any. The activity finishes after the command
 * unless an awake dialog is pending, and any exception is logged before it finishes.
 */
package com.quavoto.ghongcarpente0308;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quavoto.ghongcarpente0308.activities.BaseSimpleActivity;
import com.quavoto.ghongcarpente0308.cloud.SleepBotSessionStore;
import com.quavoto.ghongcarpente0308.helpers.PushButton;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.Functions;

import java.util.HashSet;
import java.util.List;

public class UriAPI extends BaseSimpleActivity {
	private static final String TAG = "sleepapp api";
	
	/**
	 * The ordinals serve as the isSleeping result code: AWAKE is 0 and SLEEPING is 1.
	 */
	public enum State {
		AWAKE,
		SLEEPING
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		
		try {

			if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
				Log.i(TAG, "Invalid action");
				finish();
				return;
			}
	
			Uri data = getIntent().getData();
			if (!"sb".equals(data.getScheme())) {
				Log.i(TAG, "Invalid Scheme");
				finish();
				return;
			}
			if (!Preferences.get3rdPartyIntegrationPermission(this)) {
				Log.i(TAG, "Punch in from 3rd party integration is restricted.");
				finish();
				return;
			}
	
			List<String> list = data.getPathSegments();
			HashSet<String> items = new HashSet<String>();
			items.addAll(list);
	
			final PushButton pushButton = new PushButton(this);
			pushButton.setFromAutoPunchIn(false);
			pushButton.setIntent(intent);
			
			String type = data.getHost();
	
			// The part after debug_ is passed to debug, so the host debug_code shows the code.
			if (type.startsWith("debug_")) {
				debug(type.substring("debug_".length()));
				finish();
				return;
			} else if (type.equals("isSleeping")) {
				setResult(Functions.isAwake(this) ? State.AWAKE.ordinal() : State.SLEEPING.ordinal());
				finish();
				return;
			} else if (type.equals("sleep")) {
				pushButton.setRestrictedMode(PushButton.RestrictedMode.SLEEP);
			} else if (type.equals("wake")) {
				pushButton.setRestrictedMode(PushButton.RestrictedMode.AWAKE);
			} else if (type.equals("any")) {
				// no restriction, the button resolves the mode
			} else {
				Log.i(TAG, "Invalid mode.");
				finish();
				return;
			}
			pushButton.setOnAwakeFinishRunnable(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
			pushButton.onClick(null);
			// A resolved sleep or DialogFree finishes below. A resolved awake without DialogFree
			// returns here and leaves finishing to the finish runnable.
			if (pushButton.getResolvedMode() == PushButton.ResolvedMode.SLEEP) {
				Log.i(TAG, "sleepapp punched in");
			} else if (getIntent().getBooleanExtra("DialogFree", false)) {
				Log.i(TAG, "sleepapp punched out");
			} else if (pushButton.getResolvedMode() == PushButton.ResolvedMode.AWAKE) {
				Log.i(TAG, "Waiting for dialog to dismiss.");
				return;
			}

		} catch (Exception e) {
			
			Log.i(TAG, "Cannot finish request.");
		}
		finish();
	}

	/**
	 * code alone shows the code, and any other action must contain it, as in reset_sync123456 when
	 * the code is 123456. reset_sync clears the last sync time, and logout clears the email and
	 * the session.
	 */
	private void debug(String action) {
		if (action.equals("code")) {
			Toast.makeText(this, "Debug key: " + getCode(), Toast.LENGTH_SHORT).show();
		} else {
			if (!action.contains(getCode())) {
				Toast.makeText(this, "Invalid code.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			if (action.startsWith("reset_sync")) {
				Preferences.setLastSynchTime(this, 0);
				Toast.makeText(this, "Sync reset.", Toast.LENGTH_SHORT).show();
				finish();
			}
			if (action.startsWith("logout")) {
				Preferences.setEmail(null, this);
				SleepBotSessionStore.clear(this);
				Toast.makeText(this, "Logged out.", Toast.LENGTH_SHORT).show();
				finish();
			}

		}
	
	}

	/**
	 * The install time modulo one million: 1,400,000,123,456 gives 123456. Leading zeros are
	 * dropped, so the code can be shorter than six digits.
	 */
	private String getCode() {
		return String.valueOf(Preferences.getInstallTime(this) % 1000000);
	}

}
