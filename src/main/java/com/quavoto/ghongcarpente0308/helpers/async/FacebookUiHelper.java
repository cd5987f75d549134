/*
 * Mirrors the hosting activity's lifecycle: each activity callback should call its counterpart
 * here. onCreate makes sure an active session exists, restoring it from saved state or creating a
 * new one. onResume and onPause attach and detach the callback, so it hears session changes only
 * while the activity is in front. Activity results and saved state are passed to whatever session
 * is active. loginStarted is only stored here for the caller to read.
 */
package com.quavoto.ghongcarpente0308.helpers.async;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

/**
 * Keeps the active Facebook session in step with the hosting activity's lifecycle and reports its
 * changes to the given callback.
 */
public class FacebookUiHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;
	private boolean loginStarted;

	public FacebookUiHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public boolean isLoginStarted() {
		return loginStarted;
	}

	public void setLoginStarted(boolean loginStarted) {
		this.loginStarted = loginStarted;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		// An existing active session is kept as it is. The callback is attached in onResume, not
		// here.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, callback, savedInstanceState);
			}
			// A new session is made when there was no saved bundle or nothing could be restored
			// from it.
			if (session == null) {
				session = new Session(activity);
			}
			Session.setActiveSession(session);
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(callback);
		}
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}

	public void onDestroy() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
	}
}
