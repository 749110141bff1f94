/*
 * Installs MultiDex as soon as the base context is attached and preloads AsyncTask at startup.
 * Also hands out one analytics Tracker per TrackerId, created on first request and cached for the
 * life of the process.
 */
package com.beldario.cityguides204;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application{

	HashMap<TrackerId,Tracker> trackers = new HashMap<TrackerId, Tracker>();	
	protected void attachBaseContext(Context base) {
		  super.attachBaseContext(base);
		  android.support.multidex.MultiDex.install(this);
		}		
	/**
	 * Synchronized so concurrent callers asking for the same id share one cached Tracker. Each
	 * listed id maps to a fixed property id. A null or unlisted id falls back to the XML config
	 * and is cached under that same key.
	 */
	synchronized public Tracker getTracker(TrackerId tId){
		if(!trackers.containsKey(tId)){
			GoogleAnalytics analitics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			
			if(tId== TrackerId.APP_TRACKER){ // for this app
				t = analitics.newTracker(R.xml.analytics);
			}else if(tId == TrackerId.INVITATION_TRACKER){
				t = analitics.newTracker("UA-XXXXXXXX-4");
			}else if(tId == TrackerId.ANALYTICS_FOR_REMINDERS){
				t = analitics.newTracker("UA-XXXXXXXX-5");
			}else if(tId == TrackerId.ANALYTICS_FOR_REMINDERS_CITY_GUIDES){
				t = analitics.newTracker("UA-XXXXXXXX-10");
			}else if(tId == TrackerId.ANALYTICS_FOR_SEPARATE_GUIDE){
				t = analitics.newTracker("UA-XXXXXXXX-11");
			}else if(tId == TrackerId.ANALYTICS_FOR_GUIDE){
				t = analitics.newTracker("UA-XXXXXXXX-3");
			}
			
			if(t==null)// fallback to the app tracker
				t = analitics.newTracker(R.xml.analytics);
			
			trackers.put(tId, t);
		}
		return trackers.get(tId);
	}
	
	public void onCreate(){
		super.onCreate();
		// preload the AsyncTask class
		try {
			// Class.forName initializes the class here, on the main thread during startup; any
			// failure is swallowed.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}	
	}
}
