// Stand-in for the date picker library's dialog (com.fourmob.datetimepicker.date.DatePickerDialog):
// a support DialogFragment around the framework android.app.DatePickerDialog.
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {
	private OnDateSetListener listener;
	private int year, month, day;
	private int minYear = 1900, maxYear = 2100;

	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int month, int day);
	}

	/**
	 * The vibrate flag is ignored in this stub, unlike the library's dialog, which keeps it to
	 * decide whether taps give haptic feedback.
	 */
	public void initialize(OnDateSetListener listener, int year, int month, int day, boolean vibrate) {
		this.listener = listener;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/** Not in support-v4 r7's DialogFragment: removes the dialog even after the state was saved. */
	public void dismissAllowingStateLoss() {
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}

	public void setYearRange(int minYear, int maxYear) {
		this.minYear = minYear;
		this.maxYear = maxYear;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
				new android.app.DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int y, int m, int d) {
						if (listener != null)
							listener.onDateSet(DatePickerDialog.this, y, m, d);
					}
				}, year, month, day);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(minYear, Calendar.JANUARY, 1);
		dialog.getDatePicker().setMinDate(c.getTimeInMillis());
		c.set(maxYear, Calendar.DECEMBER, 31);
		dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
		return dialog;
	}
}
