// Stand-in for the time picker library's dialog (com.ghongcarpente0308.datetimepicker.time.TimePickerDialog):
// a support DialogFragment around the framework android.app.TimePickerDialog.
package com.ghongcarpente0308.datetimepicker.time;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {
	private OnTimeSetListener listener;
	private int hourOfDay, minute;
	private boolean is24HourMode;

	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}

	public void initialize(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
		this.listener = listener;
		this.hourOfDay = hourOfDay;
		this.minute = minute;
		this.is24HourMode = is24HourMode;
	}

	/** Not in support-v4 r7's DialogFragment: removes the dialog even after the state was saved. */
	public void dismissAllowingStateLoss() {
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new android.app.TimePickerDialog(getActivity(), new android.app.TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int h, int m) {
				// The framework dialog has no clock face of its own to pass on.
				if (listener != null)
					listener.onTimeSet(null, h, m);
			}
		}, hourOfDay, minute, is24HourMode);
	}
}
