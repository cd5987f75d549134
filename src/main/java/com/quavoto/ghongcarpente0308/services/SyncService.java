/*
 * Handles each started intent on the IntentService worker thread, one at a time. It runs a
 * Synchronizer only when the "sync_cloud" extra is true and a session is valid, then refreshes the
 * widgets if "update_widgets" asks for it. The service is also the DatabaseOpener given to
 * Synchronizer. It holds one OrmLite helper, opened on first use and released in onDestroy.
 */
package com.quavoto.ghongcarpente0308.services;

import android.app.IntentService;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.ghongcarpente0308.DatabaseOpener;
import com.quavoto.ghongcarpente0308.cloud.SleepBotSessionStore;
import com.quavoto.ghongcarpente0308.cloud.Synchronizer;
import com.quavoto.ghongcarpente0308.db.DatabaseHelper;
import com.quavoto.ghongcarpente0308.widget.SleepBotWidget;

/**
 * Runs a cloud sync on its worker thread when the intent asks for one and a session is stored.
 */
public class SyncService extends IntentService implements DatabaseOpener {
	private DatabaseHelper helper;

	public SyncService() {
		super("SyncService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.getBooleanExtra("sync_cloud", false) && SleepBotSessionStore.isSessionValid(this)) {
			// Missing extras default to mode 3, limit_check true and simple_mode false; run()
			// blocks the worker thread until the sync ends.
			new Synchronizer(this, intent.getIntExtra("mode", 3), intent.getBooleanExtra("limit_check", true),
					intent.getBooleanExtra("simple_mode", false), intent.getStringExtra("debug_source"), this,
					getApplication()).run();
		}
		// Checked on its own, so widgets refresh even when no sync ran.
		if (intent.getBooleanExtra("update_widgets", false)) {
			SleepBotWidget.updateWidgets(this);
		}
	}

	@Override
	public synchronized DatabaseHelper getDatabaseHelper() {
		if (helper == null) {
			helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return helper;
	}

	@Override
	public synchronized void reOpenDatabaseHelper() {
		if (helper != null) {
			OpenHelperManager.releaseHelper();
			helper = null;
		}
		getDatabaseHelper();
	}

	@Override
	public void onDestroy() {
		// Releases the one acquired helper, if any, matching the single getHelper call.
		if (helper != null) {
			OpenHelperManager.releaseHelper();
			helper = null;
		}
		super.onDestroy();
	}
}
