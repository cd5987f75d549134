package com.quavoto.ghongcarpente0308.activities;

import android.app.Activity;
import android.net.Uri;

public class ZoomedSensorGraphs extends BaseSimpleActivity {
	public static void startActivity(Activity activity, Uri entry) {
		throw new UnsupportedOperationException("Entry editor graphs (issue 4)");
	}
}
