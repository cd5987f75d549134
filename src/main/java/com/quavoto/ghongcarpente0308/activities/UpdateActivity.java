package com.quavoto.ghongcarpente0308.activities;

import android.app.Activity;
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
		new Thread(new VersionChecker(this, new Handler(Looper.getMainLooper()))).start();
	}
}
