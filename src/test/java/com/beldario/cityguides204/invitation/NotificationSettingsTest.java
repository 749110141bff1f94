/*
 * Robolectric tests for the offers settings screen, plus helpers other tests use to reach it.
 * pressMenu and openOfferSettings walk from the main screen through Settings to
 * NotificationSettingsActivity, and choose ticks category boxes and presses Next. The tests expect
 * Next to save invitation_* preferences, schedule the daily alarm, and then either finish or open
 * the easy map, depending on how the screen was started. The last test checks that the on/off
 * switch and the ticked categories survive reopening the screen.
 */
package com.beldario.cityguides204.invitation;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides204.notifications.AlarmReceiver;
import com.beldario.cityguides204.preferences.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    /** Presses the main menu's button with this title. */
    static void pressMenu(Activity main, String title) {
        // Fails with the title in the message when no view in the menu shows it, instead of a
        // NullPointerException on performClick.
        View item = find(main.findViewById(R.id.main_center_menu), title);
        assertNotNull("menu button " + title, item);
        item.performClick();
    }

    /**
     * Depth-first search for a TextView whose text equals title; on the way back up, each level
     * replaces a non-clickable result by its parent, so the result climbs to the nearest clickable
     * ancestor but never above the view first searched. A matching TextView that is itself the
     * searched view is returned as it is.
     */
    private static View find(View view, String title) {
        // contentEquals compares against any CharSequence, so styled text matches on its
        // characters alone.
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), title);
                if (found != null) {
                    return found.isClickable() || !(found.getParent() instanceof View) ? found : (View) found.getParent();
                }
            }
        }
        return null;
    }

    /** Main menu, Settings, the offers settings button: the offers settings screen. */
    static Activity openOfferSettings(Activity main) {
        pressMenu(main, "Settings");
        // startNext returns the next activity the app started, so each step asserts which screen
        // opened before clicking in it.
        Activity settings = TestGuide.startNext();
        assertTrue(settings instanceof SettingsActivity);
        settings.findViewById(R.id.settings_notifications).performClick();
        Activity offers = TestGuide.startNext();
        assertTrue(offers instanceof NotificationSettingsActivity);
        return offers;
    }

    /** On the offers settings screen: ticks these categories and presses Next. */
    static void choose(Activity offers, int... categories) {
        // Only ticks boxes; nothing here unticks a box ticked before.
        for (int id : categories) {
            ((CheckBox) offers.findViewById(id)).setChecked(true);
        }
        offers.findViewById(R.id.invitation_next_button).performClick();
    }

    @Test
    public void settingsOpenOfferSettingsWhoseNextSavesTheChoiceAndSchedulesTheAlarm() throws Exception {
        Activity offers = openOfferSettings(TestGuide.firstRun(false));
        choose(offers, R.id.invitation_food, R.id.invitation_cinema);

        // Reads back what Next saved: the two ticked categories, an unticked one still false, and
        // the main switch and is_invitation_set flags.
        MyPreferencesManager prefs = new MyPreferencesManager(offers);
        assertTrue(prefs.loadBooleanPreferences("invitation_food"));
        assertTrue(prefs.loadBooleanPreferences("invitation_cinema"));
        assertFalse(prefs.loadBooleanPreferences("invitation_cars"));
        assertTrue(prefs.loadBooleanPreferences("invitation_switch"));
        assertTrue(prefs.loadBooleanPreferences("is_invitation_set"));
        // The alarm must broadcast to AlarmReceiver, the same route InvitationServiceTest triggers
        // by sending this alarm's pending intent.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) offers.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(offers.isFinishing());
    }

    @Test
    public void startedOnItsOwnNextOpensTheEasyMapAndLaterStartsGoStraightThere() throws Exception {
        // Built directly, without the from_settings extra, as when the screen is started outside
        // Settings.
        Activity offers = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        choose(offers, R.id.invitation_travels);
        // Next then opens EasyMapActivity with map_trigger online_map and still schedules the
        // alarm.
        Intent map = shadowOf(offers).getNextStartedActivity();
        assertEquals(EasyMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("online_map", map.getStringExtra("map_trigger"));
        assertNotNull(shadowOf((AlarmManager) offers.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // A second start, after the choice was saved, shows no Next button, goes straight on to
        // the map and finishes itself.
        Activity again = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        assertNull(again.findViewById(R.id.invitation_next_button));
        assertEquals(EasyMapActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing()); // back from the map leaves no blank screen
    }

    @Test
    public void theSwitchTurnedOffHidesTheCategoriesAndIsKept() throws Exception {
        // With the from_settings extra the screen reopens on the form even after a choice was
        // saved, unlike the start without it in the test above.
        Intent fromSettings = new Intent(TestGuide.app(), NotificationSettingsActivity.class).putExtra("from_settings", true);
        Activity offers = Robolectric.buildActivity(NotificationSettingsActivity.class, fromSettings).setup().get();
        // The switch is the second child of the invitation_for_switch row.
        Switch offersOn = (Switch) ((LinearLayout) offers.findViewById(R.id.invitation_for_switch)).getChildAt(1);
        offersOn.setChecked(false);
        // Turning the switch off hides the whole category box container.
        assertEquals(View.GONE, offers.findViewById(R.id.invitation_notification_checkboxes).getVisibility());
        // Food is ticked and Next pressed while the boxes are hidden; reopening shows both the off
        // switch and the tick were kept.
        choose(offers, R.id.invitation_food);

        Activity again = Robolectric.buildActivity(NotificationSettingsActivity.class, fromSettings).setup().get();
        Switch restored = (Switch) ((LinearLayout) again.findViewById(R.id.invitation_for_switch)).getChildAt(1);
        assertFalse(restored.isChecked());
        // The switch's text follows its state, showing default_no when off.
        assertEquals(again.getString(R.string.default_no), restored.getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.invitation_notification_checkboxes).getVisibility());
        assertTrue(((CheckBox) again.findViewById(R.id.invitation_food)).isChecked());
        assertFalse(new MyPreferencesManager(again).loadBooleanPreferences("invitation_switch"));
    }
}
