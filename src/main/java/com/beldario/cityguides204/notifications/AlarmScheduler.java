/*
 * Books a one-shot system alarm for the next day at a randomized time between 16:00 and 16:45,
 * delivered as a broadcast to AlarmReceiver with alarmAction. The same intent and the fixed
 * requestCode with FLAG_UPDATE_CURRENT yield a matching PendingIntent each time, so AlarmManager
 * replaces any alarm booked earlier instead of adding another. AlarmReceiver calls
 * scheduleNextDayTask again when the alarm fires, which keeps the daily cycle going.
 */
package com.beldario.cityguides204.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

/**
 * AlarmScheduler
 * Build and start the system exact alarm that
 * sends a PendingIntent on a given time and day.
 * 
 * */
public class AlarmScheduler  {
    final String logTag               = "AlarmHelper";
    public static String alarmAction  = "com.beldario.alarm_action";
    final int requestCode             = 146;
    
    AlarmManager alarmManager;
    Context context;
	
	public AlarmScheduler(Context context) {
		Log.d(logTag, "Constructor call");
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		this.context = context;
	}
	
	// random value in [min, max], both bounds included
	private int randomBetween(int min, int max) {
	    Random r = new Random();
	    // nextInt(n) returns 0 to n-1, so adding 1 makes max reachable; for example, (0, 45) calls
	    // nextInt(46) and returns 0 to 45.
	    return r.nextInt(max - min + 1) + min;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void scheduleExact(AlarmManager alarmManager, long triggerTime, PendingIntent pendingIntent) {
		// RTC uses wall-clock time but does not wake a sleeping device, so the broadcast arrives
		// once the device is next awake.
		alarmManager.setExact(AlarmManager.RTC, triggerTime, pendingIntent);
	}
	
	private PendingIntent createPendingIntent() {
		Intent intent = new Intent(this.context, AlarmReceiver.class);
		intent.setAction(alarmAction);
		
		return PendingIntent.getBroadcast(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private Calendar buildAlarmTime() {
		final int timeHour = 16;
		final int timeMinutesMax = 45;
		final int timeSecondsMax = 60;
		
		Calendar alarmTime = Calendar.getInstance();

		alarmTime.set(Calendar.HOUR_OF_DAY, timeHour);
		alarmTime.set(Calendar.MINUTE, randomBetween(0, timeMinutesMax));
		alarmTime.set(Calendar.SECOND, randomBetween(0, timeSecondsMax));

		// Adding to DAY_OF_WEEK moves the date one day ahead, so a call at 09:00 on a Monday
		// yields Tuesday at 16:mm:ss, never the same day.
		alarmTime.add(Calendar.DAY_OF_WEEK, 1);
		
		return alarmTime;
	}
	
	public void scheduleNextDayTask() {
		Log.d(logTag, "setNextDayTask call");
		
		Calendar alarmTime = buildAlarmTime();
		PendingIntent pendingIntent = createPendingIntent();
		
		// From API 19, set() may be batched and delivered late, so setExact is used there to keep
		// the chosen minute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			scheduleExact(alarmManager, alarmTime.getTimeInMillis(), pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
		}
			
		// DAY_OF_WEEK is logged as a Calendar number, where 1 is Sunday.
		Log.d(logTag, "Set alarm at: " + 
		    alarmTime.get(Calendar.HOUR_OF_DAY) + ":" +
		    alarmTime.get(Calendar.MINUTE) + ", " + 
		    alarmTime.get(Calendar.DAY_OF_WEEK)
        );
	}
}
