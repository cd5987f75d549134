package com.quavoto.ghongcarpente0308.activities;

public class SensorsActivity extends BaseSimpleActivity {
	public interface OnValueUpdateListener {
		void onValueUpdated(int value);
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("Sensors screen (issue 6)");
	}
}
