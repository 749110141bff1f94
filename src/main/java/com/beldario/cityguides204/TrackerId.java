/*
 * Keys MyApplication.getTracker uses to pick and cache analytics trackers.
 */
package com.beldario.cityguides204;

public enum TrackerId{APP_TRACKER,INVITATION_TRACKER,ANALYTICS_FOR_REMINDERS,
	ANALYTICS_FOR_REMINDERS_CITY_GUIDES,
	ANALYTICS_FOR_SEPARATE_GUIDE,
	ANALYTICS_FOR_GUIDE
}
