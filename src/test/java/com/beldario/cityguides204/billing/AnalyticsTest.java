/*
 * Checks that the app sends screen views and events to the tracker of the matching id. The guide's
 * tracker gets its screens and menu presses, and the reminders tracker gets the boot-time alarm.
 * Hits are matched by a subset of their parameters.
 */
package com.beldario.cityguides204.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.beldario.cityguides204.MyApplication;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.TrackerId;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    static Map<String, String> hit(String... keysAndValues) {
        Map<String, String> hit = new HashMap<String, String>();
        // Reads the arguments as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            hit.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return hit;
    }

    static boolean sent(Tracker tracker, Map<String, String> expected) {
        synchronized (tracker.hits) {
            for (Map<String, String> hit : tracker.hits) {
                // A hit matches when it holds every expected entry. Extra parameters are ignored,
                // so hit("&t", "event") matches any event.
                if (hit.entrySet().containsAll(expected.entrySet())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void screenViewsAndEventsGoToTheTrackerOfTheirId() throws Exception {
        Activity main = TestGuide.firstRun(false);
        MyApplication app = (MyApplication) TestGuide.app();
        Tracker guide = app.getTracker(TrackerId.ANALYTICS_FOR_SEPARATE_GUIDE);
        Tracker reminders = app.getTracker(TrackerId.ANALYTICS_FOR_REMINDERS_CITY_GUIDES);

        assertTrue(sent(guide, hit("&tid", "UA-XXXXXXXX-11", "&t", "screenview", "&cd", "MainActivity204")));
        AdsTest.openFromMenu(main, "Day routes");
        assertTrue(sent(guide, hit("&t", "event", "&ec", "main", "&ea", "button_press", "&el", "Day routes")));
        assertTrue(sent(guide, hit("&t", "screenview", "&cd", "RouteActivity")));

        // The boot broadcast goes to the app's receivers, and idling the main looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent(reminders, hit("&tid", "UA-XXXXXXXX-10", "&ec", "reminders", "&ea", "alarm receive")));
        assertFalse(sent(guide, hit("&ec", "reminders")));
        // Exactly one hit reaches the reminders tracker during the whole test.
        assertEquals(1, reminders.hits.size());
    }
}
