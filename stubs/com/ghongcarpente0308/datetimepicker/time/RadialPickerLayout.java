// Stand-in for the time picker library's clock face (com.ghongcarpente0308.datetimepicker.time.RadialPickerLayout):
// only the type of OnTimeSetListener's first parameter.
package com.ghongcarpente0308.datetimepicker.time;

import android.content.Context;
import android.view.View;

public class RadialPickerLayout extends View {
	public RadialPickerLayout(Context context) {
		super(context);
	}
}
