/*
 * After a device boot or a similar broadcast, restarts the alarm clock service and ScreenService
 * and refreshes the reminder notification. Broadcasts that do not concern this app are skipped.
 */
package com.quavoto.ghongcarpente0308;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.angrydoughnuts.android.alarmclock.AlarmClockService;
import com.quavoto.ghongcarpente0308.services.ReminderService;
import com.quavoto.ghongcarpente0308.services.ScreenService;
import com.quavoto.ghongcarpente0308.utils.AppUtils;

public class ReceiverDeviceBoot extends BroadcastReceiver{
  
	@Override
	public void onReceive(Context context, Intent intent) {
		// A package-replaced broadcast counts only when the replaced package is this app.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) &&
		        !intent.getData().getSchemeSpecificPart().equals(context.getPackageName()))
		      return;
		
		// When external applications become available, go on only if this app is installed on SD.
		if (intent.getAction().equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE) &&
		        !AppUtils.isOnSd(context))
		      return;
		
			// update the alarm clock, screen service & reminder notification
		  	context.startService(new Intent(context, AlarmClockService.class).putExtra("command", AlarmClockService.COMMAND_DEVICE_BOOT));
		  	context.startService(new Intent(context, ScreenService.class));
		  	ReminderService.updateReminderNotification(context, "Device Boot");
	}
}
