/*
 * Checks the daily offers alarm. Choosing a category in offer settings, or the device finishing
 * boot, sets one alarm for the next afternoon and starts the offers service. Firing that alarm
 * sets the following one and starts the service again.
 */
package com.beldario.cityguides204.invitation;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) TestGuide.app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm is set for tomorrow between 16:00 and 16:46 (the seconds may carry into 16:46). */
    private static void assertTomorrowAfternoon(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The alarm time is checked by day of year, hour and an upper bound on the minute, against
        // a Calendar moved one day ahead of now.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(16, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.get(Calendar.MINUTE) <= 46);
        assertEquals(AlarmManager.RTC, alarm.type);
    }

    private static String nextStartedService() {
        Intent service = shadowOf(TestGuide.app()).getNextStartedService();
        // Returns null when no service was started; getNextStartedService removes the intent it
        // returns.
        return service == null ? null : service.getComponent().getClassName();
    }

    @Test
    public void theAlarmSetByOfferSettingsSetsTheNextOneAndStartsTheOfferFetch() throws Exception {
        Activity offers = NotificationSettingsTest.openOfferSettings(TestGuide.firstRun(false));
        NotificationSettingsTest.choose(offers, R.id.invitation_food);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertTomorrowAfternoon(alarm);
        // getNextScheduledAlarm already removed the alarm, so an empty peek shows that only one
        // was set.
        assertNull(alarms().peekNextScheduledAlarm());

        alarm.operation.send();
        // Sending the pending intent queues its broadcast, and idling the main looper delivers it
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTomorrowAfternoon(alarms().getNextScheduledAlarm());
        assertEquals(InvitationService.class.getName(), nextStartedService());
    }

    @Test
    public void afterBootTheAlarmIsSetAgainAndTheOffersAreFetched() throws Exception {
        // Limited to the app's package, so only the app's own receivers get the boot broadcast.
        TestGuide.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(TestGuide.app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTomorrowAfternoon(alarms().getNextScheduledAlarm());
        assertEquals(InvitationService.class.getName(), nextStartedService());
    }
}
