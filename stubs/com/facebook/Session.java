// Stand-in for the Facebook SDK 3 session (com.facebook.Session): a plain sign-in that grants the
// permissions asked, becomes OPENED and calls its callbacks back on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static final String KEY_STATE = "com.facebook.Session.state";
	private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";
	private static Session activeSession;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private ArrayList<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String applicationId;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public Session(Context context) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (meta != null)
				applicationId = meta.getString("com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putString(KEY_STATE, session.state.name());
			bundle.putStringArrayList(KEY_PERMISSIONS, session.permissions);
		}
	}

	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getString(KEY_STATE) == null)
			return null;
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString(KEY_STATE));
		session.permissions = bundle.getStringArrayList(KEY_PERMISSIONS);
		if (callback != null)
			session.addCallback(callback);
		return session;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/** Sign-in here needs no other activity: there is never a result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Always false here, whereas the SDK's session handles its login activity's result in this
		// call.
		return false;
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	/**
	 * Opens at once with every permission asked and no login screen; the SDK starts a login
	 * activity and opens only after its result.
	 */
	private void open(OpenRequest request) {
		for (String p : request.permissions)
			if (!permissions.contains(p))
				permissions.add(p);
		setState(SessionState.OPENED);
	}

	public void close() {
		setState(SessionState.CLOSED);
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback))
				callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void setState(final SessionState newState) {
		state = newState;
		final List<StatusCallback> toCall;
		synchronized (callbacks) {
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (StatusCallback cb : toCall)
					cb.call(Session.this, newState, null);
			}
		});
	}
}
