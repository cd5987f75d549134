package com.quavoto.ghongcarpente0308.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quavoto.ghongcarpente0308.cloud.VersionChecker;

/**
 * Asks the cloud for its latest version; VersionChecker shows the update dialog over this screen.
 */
public class UpdateActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final VersionChecker checker = new VersionChecker(this, new Handler(Looper.getMainLooper()));
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				checker.run();
				return null;
			}
		}.execute();
	}
}
