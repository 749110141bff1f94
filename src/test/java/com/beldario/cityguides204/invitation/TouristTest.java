/*
 * Robolectric tests for the visitor status screen and the tourist travel dates screen, and for how
 * those answers feed the daily offers run. TouristOrResidentActivity stores a status number and
 * category flags, and for the tourist choice opens TouristWithDateActivity. Both of its date
 * pickers must be set before Next saves the dates, stores status 4 and schedules the alarm; Skip
 * closes it without dates. The first test then fires that alarm and checks the stored offers with
 * helpers from InvitationServiceTest.
 */
package com.beldario.cityguides204.invitation;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.start.TouristOrResidentActivity;
import com.beldario.cityguides204.start.TouristWithDateActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TouristTest {

    /**
     * Only the first test starts a server; tearDown is handed null in the others.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /** Presses the date button and the picker's OK without moving the calendar. */
    private static void pickDefaultDate(Activity dates, int button) {
        // The button opens a date picker dialog; its positive button accepts the date it opened
        // with, and idling the main looper runs the resulting callbacks before the next step.
        dates.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTouristGivesTheTravelDatesAndGetsTheOffersForTourists() throws Exception {
        server = TestGuide.startServer();
        Activity status = Robolectric.buildActivity(TouristOrResidentActivity.class).setup().get();
        // The tourist button closes the status screen and starts the dates screen.
        status.findViewById(R.id.tourist_or_not_tourist_button).performClick();
        assertTrue(status.isFinishing());
        Activity dates = TestGuide.startNext();
        assertTrue(dates instanceof TouristWithDateActivity);

        pickDefaultDate(dates, R.id.tourist_with_date_start_date);
        pickDefaultDate(dates, R.id.tourist_with_date_end_date);
        dates.findViewById(R.id.tourist_with_date_next).performClick();

        assertTrue(dates.isFinishing());
        // The untouched pickers give today for the start and one month ahead for the end, saved as
        // yyyy-MM-dd; on a month's 31st the end falls on the next month's last day when that month
        // is shorter, since Calendar.add clamps the day.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Calendar inAMonth = Calendar.getInstance();
        inAMonth.add(Calendar.MONTH, 1);
        MyPreferencesManager prefs = new MyPreferencesManager(dates);
        assertEquals(day.format(Calendar.getInstance().getTime()), prefs.loadStringPreferences("tourist_with_date_start_date"));
        assertEquals(day.format(inAMonth.getTime()), prefs.loadStringPreferences("tourist_with_date_end_date"));
        // Status 4 is what this tourist flow stores; InvitationServiceTest writes the same value
        // by hand.
        assertEquals(4, prefs.loadIntPreferences("user_status_tourist_or_not"));

        // Fires the alarm the dates screen scheduled and runs the started offers service; three
        // offers are expected here, against five in the all-categories tourist test of
        // InvitationServiceTest.
        shadowOf((AlarmManager) dates.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        TestGuide.runStartedServices();
        assertTrue(TestGuide.waitFor(() -> InvitationServiceTest.notifications().size() > 0));
        assertEquals(List.of("2041001", "2041002", "2041006"), InvitationServiceTest.storedOffers(null));
    }

    @Test
    public void residentsAndOthersAreAskedNoDatesAndGetTheirCategories() throws Exception {
        // Typed as TouristOrResidentActivity so getSupportActionBar is available.
        TouristOrResidentActivity status = Robolectric.buildActivity(TouristOrResidentActivity.class).setup().get();
        assertEquals(status.getString(R.string.how_are_you), status.getSupportActionBar().getTitle().toString());
        // Resident stores status 2, turns tourism off and cars and the main switch on, finishes,
        // and starts no other screen.
        status.findViewById(R.id.tourist_or_not_tourist_resident_button).performClick();
        MyPreferencesManager prefs = new MyPreferencesManager(status);
        assertEquals(2, prefs.loadIntPreferences("user_status_tourist_or_not"));
        assertFalse(prefs.loadBooleanPreferences("invitation_tourism"));
        assertTrue(prefs.loadBooleanPreferences("invitation_cars"));
        assertTrue(prefs.loadBooleanPreferences("invitation_switch"));
        assertTrue(status.isFinishing());
        assertNull(shadowOf(TestGuide.app()).getNextStartedActivity());

        Activity other = Robolectric.buildActivity(TouristOrResidentActivity.class).setup().get();
        // Other stores status 3, leaves tourism on and again starts no other screen.
        other.findViewById(R.id.tourist_or_not_tourist_other_button).performClick();
        assertEquals(3, prefs.loadIntPreferences("user_status_tourist_or_not"));
        assertTrue(prefs.loadBooleanPreferences("invitation_tourism"));
        assertNull(shadowOf(TestGuide.app()).getNextStartedActivity());
    }

    @Test
    public void travelDatesAreRequiredUnlessSkipped() throws Exception {
        Activity dates = Robolectric.buildActivity(TouristWithDateActivity.class).setup().get();
        // Next with no dates shows an alert naming the start date first; its positive button
        // dismisses it.
        dates.findViewById(R.id.tourist_with_date_next).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\"Start date\" - this field is required", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        pickDefaultDate(dates, R.id.tourist_with_date_start_date);
        Calendar today = Calendar.getInstance();
        // The button shows the picked date as day, short month name in the default locale, and
        // year, e.g. day 5 in March as 5 Mar followed by the year.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + " " + today.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                + " " + today.get(Calendar.YEAR), ((Button) dates.findViewById(R.id.tourist_with_date_start_date)).getText().toString());
        dates.findViewById(R.id.tourist_with_date_next).performClick();
        // With only a start date Next still fails, now on the end date; the screen stays open and
        // status is still 0.
        assertEquals("\"End date\" - this field is required",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(dates.isFinishing());
        assertEquals(0, new MyPreferencesManager(dates).loadIntPreferences("user_status_tourist_or_not"));

        // Skip closes the screen without any dates.
        dates.findViewById(R.id.tourist_with_date_skip).performClick();
        assertTrue(dates.isFinishing());
    }
}
