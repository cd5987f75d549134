package com.quavoto.ghongcarpente0308.activities;

import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.jalnotra.android.utils.BuildInfo;
import com.quavoto.ghongcarpente0308.DatabaseOpener;
import com.quavoto.ghongcarpente0308.db.DatabaseHelper;

/**
 * Base of the app's activities: opens the sensor database on demand, releases it on destroy, and
 * runs the analytics session while the activity is started.
 */
public class BaseSimpleActivity extends FragmentActivity implements DatabaseOpener {
	private DatabaseHelper databaseHelper;

	@Override
	public DatabaseHelper getDatabaseHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	public void reOpenDatabaseHelper() {
		releaseDatabaseHelper();
		getDatabaseHelper();
	}

	private void releaseDatabaseHelper() {
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, BuildInfo.FLURRY_ID);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseDatabaseHelper();
	}
}
