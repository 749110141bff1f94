/*
 * Stand-in for Google Play services' GoogleAnalytics: hands out Trackers that keep their hits in
 * memory; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /** A tracker configured by an XML resource (R.xml.*). */
    public Tracker newTracker(int configResId) {
        return new Tracker(null);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
