// Stand-in for the alarm clock library's screen (com.angrydoughnuts.android.alarmclock.ActivityAlarmClock):
// sets the time of one daily alarm, enables and schedules it.
package com.angrydoughnuts.android.alarmclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.List;

public class ActivityAlarmClock extends Activity {
	public static final String ALARM_CHANGED = "com.angrydoughnuts.android.alarmclock.ALARM_CHANGED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TimePicker picker = new TimePicker(this);
		picker.setIs24HourView(DateFormat.is24HourFormat(this));
		DbAccessor db = new DbAccessor(this);
		List<Long> ids = db.getEnabledAlarms();
		if (!ids.isEmpty()) {
			AlarmTime time = db.readAlarmInfo(ids.get(0)).getTime();
			picker.setCurrentHour(time.hour);
			picker.setCurrentMinute(time.minute);
		}
		db.onTerminate();
		Button set = new Button(this);
		set.setText("Set alarm");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(picker);
		layout.addView(set);
		setContentView(layout);
		set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlarmTime time = new AlarmTime(picker.getCurrentHour(), picker.getCurrentMinute());
				DbAccessor db = new DbAccessor(ActivityAlarmClock.this);
				List<Long> ids = db.getEnabledAlarms();
				long id;
				if (ids.isEmpty()) {
					id = db.newAlarm(time);
				} else {
					id = ids.get(0);
					db.writeAlarmInfo(id, new AlarmInfo(time, true));
				}
				db.onTerminate();
				AlarmClockService.schedule(ActivityAlarmClock.this, id, time.calendar().getTimeInMillis());
				sendBroadcast(new Intent(ALARM_CHANGED));
				finish();
			}
		});
	}
}
