package com.quavoto.ghongcarpente0308.api;

import android.app.Activity;
import android.content.Intent;

public class DataAPI {
	public DataAPI(Activity activity) {
	}

	public String exec(Intent intent) {
		throw new UnsupportedOperationException("Data API (issue 5)");
	}
}
