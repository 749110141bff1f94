/*
 * Returns the analytics Tracker for the separate-guide id from the application object, so every
 * screen and billing event shares one tracker.
 */
package com.beldario.cityguides204.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.MyApplication;
import com.beldario.cityguides204.TrackerId;

public class GuideTracker {
    Activity activity;

    public GuideTracker(Activity activity) {
        this.activity = activity;
    }

    public Tracker getTracker () {
        // Get a Tracker
        com.beldario.cityguides204.MyApplication application = (com.beldario.cityguides204.MyApplication) activity.getApplication();
        return application.getTracker(TrackerId.ANALYTICS_FOR_SEPARATE_GUIDE);
    }
}
