package com.quavoto.ghongcarpente0308.activities;

import android.os.Bundle;

public class UpdateActivity extends BaseSimpleActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("Update check (issue 7)");
	}
}
