package com.quavoto.ghongcarpente0308.cloud;

import android.os.Bundle;

import com.quavoto.ghongcarpente0308.activities.BaseSimpleActivity;

public class ActivityAuth extends BaseSimpleActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("Cloud sign-in (issue 7)");
	}
}
