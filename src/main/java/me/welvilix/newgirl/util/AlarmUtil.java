/*
 * Schedules and cancels a daily repeating wake-up alarm that starts NotifyService with the extra
 * "type" set to 3, first firing immediately.
 */
package me.welvilix.newgirl.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import me.welvilix.newgirl.NotifyService;

public class AlarmUtil {
	
	public static void sendUpdateRepeat(Context ctx) {
		Intent intent = new Intent(ctx, NotifyService.class);
		intent.putExtra("type", 3);
		// cancelUpdate builds its PendingIntent with the same class and request code 3; extras are
		// ignored when pending intents are matched, so it still matches this one.
		PendingIntent pendingIntent = PendingIntent.getService(ctx, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long firstTime = System.currentTimeMillis();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE); 
		// 1000*60*60*24 = 86,400,000 ms, one day, which fits in an int.
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, 1000 * 60 * 60 * 24, pendingIntent);
	}
	
	public static void cancelUpdate(Context ctx) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, NotifyService.class);
		PendingIntent pendingIntent = PendingIntent.getService(ctx, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pendingIntent);
	}

}
