/*
 * Handles the reminder alarm broadcast and device boot by booking the following day's alarm
 * through AlarmScheduler, starting InvitationService and sending a reminders analytics event.
 * Because every handled alarm schedules the next one, the reminders form a chain of one alarm per
 * day, and a boot restarts that chain.
 */
package com.beldario.cityguides204.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.MyApplication;
import com.beldario.cityguides204.TrackerId;
import com.beldario.cityguides204.invitation.InvitationService;

/**
 * AlarmReceiver
 * Handler for calls in AlarmManager
 * 
 * */
public class AlarmReceiver extends BroadcastReceiver {
    final String TAG  = "AlarmReceiver";
    final int reminderRequestId = 45323;
    final int reminderRequestCode = 3444;
    
    AlarmScheduler alarmHelper;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	if (AlarmScheduler.alarmAction.equals(action)
    			|| action.equals("android.intent.action.BOOT_COMPLETED")){
        	// A new scheduler is built on each broadcast from the receiving context, so nothing
        	// carries over between calls.
        	alarmHelper = new AlarmScheduler(context);
        	alarmHelper.scheduleNextDayTask();	
        	context.startService(new Intent(context, InvitationService.class));
        	
        	Tracker tracker = ((MyApplication) context.getApplicationContext())
        			.getTracker(TrackerId.ANALYTICS_FOR_REMINDERS_CITY_GUIDES);
        	Log.d("AlarmReceiver", "ANALYTICS_FOR_REMINDERS_CITY_GUIDES");
        	// The event is sent only on the branch that also schedules the next alarm, so each hit
        	// matches one handled alarm or boot.
        	tracker.send(new HitBuilders.EventBuilder()
        			.setCategory("reminders")
        			.setAction("alarm receive")
        			.setLabel("loads")
        			.build());
    	} 
    }
}
