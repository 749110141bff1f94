/*
 * Robolectric tests for the daily offers run: an alarm broadcast reaches AlarmReceiver, the offers
 * service it starts works with the test server from TestGuide running, stores offers in the app's
 * user database and posts one notification. Each test starts the server and tearDown stops it.
 * Helpers turn on categories in preferences, fire the alarm, run started services, and read back
 * the notification and the coupons table. The service's work finishes off the test thread, so
 * results are polled with TestGuide.waitFor rather than checked at once. The other test classes in
 * this package reuse notifications, storedOffers and runServiceUntilItStops.
 */
package com.beldario.cityguides204.invitation;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.database.CouponsDb;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.notifications.AlarmReceiver;
import com.beldario.cityguides204.notifications.AlarmScheduler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvitationServiceTest {

    /**
     * Set inside each test that needs it and left null in tests that never start it; tearDown
     * passes it to TestGuide.stopServer either way.
     */
    private HttpServer server;

    /**
     * Runs after every test, also after a failed assertion, so a server started by one test is not
     * left running into the next.
     */
    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /**
     * Robolectric's view of the system notification service, fetched on every call so polling
     * lambdas see notifications posted later.
     */
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) TestGuide.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The coupon ids the app stored (read straight from its user database), sorted. */
    static List<String> storedOffers(String where, String... args) {
        List<String> ids = new ArrayList<>();
        // Returns an empty list when the app never created its database, so tests can assert that
        // nothing was stored without the open failing.
        if (!TestGuide.app().getDatabasePath("user_db.sqlite").exists()) {
            return ids;
        }
        // The where text is spliced into the SQL and args bind its ? placeholders, e.g.
        // storedOffers("is_favorite = ?", "1"); ORDER BY coupon_id sorts as text, which is the
        // order the expected lists are written in.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(TestGuide.app().getDatabasePath("user_db.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT coupon_id FROM coupons" + (where == null ? "" : " WHERE " + where)
                     + " ORDER BY coupon_id", args)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    @Test
    public void theDailyAlarmStoresTheChosenOffersAndNotifiesThem() throws Exception {
        server = TestGuide.startServer();
        Activity offers = NotificationSettingsTest.openOfferSettings(TestGuide.firstRun(false));
        NotificationSettingsTest.choose(offers, R.id.invitation_food, R.id.invitation_cinema);
        // Fires the alarm that Next scheduled as the system would, by sending its pending intent;
        // idling the main looper delivers the broadcast, and runStartedServices runs the service
        // the receiver started.
        shadowOf((AlarmManager) offers.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        TestGuide.runStartedServices();
        // The service finishes asynchronously, so the test polls until a notification appears.
        assertTrue(TestGuide.waitFor(() -> notifications().size() > 0));

        // All offers share one notification, looked up under id 46411; its title counts the new
        // offers, 3 for the food and cinema choice.
        Notification notification = notifications().getNotification(46411);
        assertEquals("New offers (3)", shadowOf(notification).getContentTitle().toString());
        assertEquals(" Food and drinks Cinema", shadowOf(notification).getContentText().toString());
        assertEquals(List.of("2041001", "2041006", "2041007"), storedOffers(null));
        // Tapping the notification must lead to the offers map.
        notification.contentIntent.send();
        assertTrue(TestGuide.startNext() instanceof InvitationMapActivity);
    }

    /** The visitor's offer settings, as the offers settings screen stores them. */
    private static MyPreferencesManager offersOn(String... categories) {
        MyPreferencesManager prefs = new MyPreferencesManager(TestGuide.app());
        prefs.saveBooleanPreferences("invitation_switch", true);
        // Writes the keys the settings screen writes: one invitation_<category> flag per argument,
        // e.g. "food" sets invitation_food. Flags set by earlier calls are never cleared, so a
        // second call only adds categories.
        for (String category : categories) {
            prefs.saveBooleanPreferences("invitation_" + category, true);
        }
        return prefs;
    }

    /** The daily alarm arrives and the system runs the service it starts. */
    private static void alarm() throws Exception {
        // Sends the alarm broadcast straight to AlarmReceiver with an explicit class, bypassing
        // AlarmManager, so tests need not open the settings screens first.
        TestGuide.app().sendBroadcast(new Intent(AlarmScheduler.alarmAction).setClass(TestGuide.app(), AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        TestGuide.runStartedServices();
    }

    /**
     * Checks the title and not only a count: the notification keeps the same id across runs, so
     * after a second alarm a count above zero would already hold from the first.
     */
    private static boolean notified(String title) throws Exception {
        return TestGuide.waitFor(() -> notifications().size() > 0
                && title.equals(shadowOf(notifications().getNotification(46411)).getContentTitle().toString()));
    }

    @Test
    public void switchedOffCategoriesAndOffersAlreadyStoredAreDropped() throws Exception {
        server = TestGuide.startServer();
        // First run with only food on: two offers are stored and both are counted in the title.
        offersOn("food");
        alarm();
        assertTrue(notified("New offers (2)"));
        assertEquals(List.of("2041001", "2041006"), storedOffers(null));

        // Adds cinema while food stays on; the title counts only the one offer not yet stored, so
        // the food offers from the first run are not notified again.
        offersOn("cinema");
        alarm();
        assertTrue(notified("New offers (1)"));
        assertEquals(List.of("2041001", "2041006", "2041007"), storedOffers(null));
    }

    @Test
    public void atMostThirtyOffersAreKeptTheOldestGoFavouritesStay() throws Exception {
        server = TestGuide.startServer();
        // Opening and closing the app's CouponsDb makes it create user_db.sqlite with its coupons
        // table, so the read-write open below finds an existing file.
        new CouponsDb(TestGuide.app()).closeDatabase();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(TestGuide.app().getDatabasePath("user_db.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE)) {
            // Inserts 31 old offers, old100 to old130, with add dates 1000 to 1030; only old100,
            // the oldest, is a favourite, leaving 30 non-favourites.
            for (int i = 0; i <= 30; i++) {
                db.execSQL("INSERT INTO coupons (text, server_id, pic_url, phone, name, latitude, longitude, map_id,"
                        + " coupon_id, is_favorite, coupon_add_date, type) VALUES ('old', '', '', '', 'Shop', '50.01',"
                        + " '10.01', '', ?, ?, ?, 'food')", new Object[]{"old" + (100 + i), i == 0 ? 1 : 0, 1000 + i});
            }
        }
        offersOn("food", "cinema");
        alarm();
        assertTrue(notified("New offers (3)"));

        // With 3 new offers there are 33 non-favourites; keeping 30 drops the three oldest, old101
        // to old103, while old104 survives and the even older favourite old100 stays.
        assertEquals(30, storedOffers("is_favorite = 0").size());
        assertEquals(List.of("old100"), storedOffers("is_favorite = 1"));
        assertEquals(List.of(), storedOffers("coupon_id IN ('old101', 'old102', 'old103')"));
        assertEquals(List.of("old104"), storedOffers("coupon_id = 'old104'"));
        assertEquals(List.of("2041001", "2041006", "2041007"), storedOffers("coupon_id LIKE '204%'"));
    }

    @Test
    public void aTouristWithTravelDatesGetsTheOffersForTouristsInThoseDays() throws Exception {
        server = TestGuide.startServer();
        MyPreferencesManager prefs = offersOn("cars", "events", "tourism", "food", "beauty", "cinema");
        // All six categories, status 4 and a three-day trip; the five expected ids include 2041002
        // and 2041003, which the runs above without a status never store.
        prefs.saveIntPreferences("user_status_tourist_or_not", 4);
        prefs.saveStringPreferences("tourist_with_date_start_date", "2025-07-10");
        prefs.saveStringPreferences("tourist_with_date_end_date", "2025-07-12");
        alarm();
        assertTrue(notified("New offers (5)"));
        assertEquals(List.of("2041001", "2041002", "2041003", "2041006", "2041007"), storedOffers(null));
    }

    /**
     * The system's part for the offers service the app started, as TestGuide.runStartedServices does it, until the
     * service stops itself; the main looper is not run meanwhile.
     */
    static void runServiceUntilItStops() throws Exception {
        // Takes the next started service intent, asserts it targets InvitationService, then
        // creates the service and delivers one start command with start id 1.
        Intent started = shadowOf(TestGuide.app()).getNextStartedService();
        assertEquals(InvitationService.class.getName(), started.getComponent().getClassName());
        InvitationService service = Robolectric.buildService(InvitationService.class, started).create().startCommand(0, 1).get();
        // Polls every 20 ms for at most 20 seconds until the service calls stopSelf; a timeout
        // falls through to the failing assertion below.
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theServiceStopsOnlyAfterTheOffersAreStoredAndNotified() throws Exception {
        server = TestGuide.startServer();
        offersOn("food");
        // Fires the alarm like alarm() does, but runs the service through runServiceUntilItStops
        // instead of runStartedServices.
        TestGuide.app().sendBroadcast(new Intent(AlarmScheduler.alarmAction).setClass(TestGuide.app(), AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        runServiceUntilItStops();
        // No waitFor here: the offers and the notification must already exist once the service has
        // stopped itself.
        assertEquals(List.of("2041001", "2041006"), storedOffers(null));
        assertEquals("New offers (2)", shadowOf(notifications().getNotification(46411)).getContentTitle().toString());
    }

    @Test
    public void withoutANetworkNothingRunsWithoutACategoryNothingIsAsked() throws Exception {
        server = TestGuide.startServer();
        MyPreferencesManager prefs = offersOn("food");
        // A null active network means no connection; the alarm must then not launch a run, so
        // launch_for_notifications stays 0.
        shadowOf((ConnectivityManager) TestGuide.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        alarm();
        // The sleep gives any background work time to show up before asserting that it did not
        // happen.
        Thread.sleep(500);
        assertEquals(0, prefs.loadIntPreferences("launch_for_notifications"));

        // Back on Wi-Fi but with food, the only category, turned off.
        shadowOf((ConnectivityManager) TestGuide.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        prefs.saveBooleanPreferences("invitation_food", false);
        alarm();
        // launch_for_notifications reaching 1 shows the run started; the following sleep and idle
        // let any notification or database write appear before checking there is none.
        assertTrue(TestGuide.waitFor(() -> prefs.loadIntPreferences("launch_for_notifications") == 1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
        // Nothing was stored, so the user database file was never created.
        assertFalse(TestGuide.app().getDatabasePath("user_db.sqlite").exists());
    }
}
