/*
 * Checks the offers and coupons screen, whose offers come from a daily alarm that starts the
 * offers service. offersArrive ticks categories in settings, fires the alarm, runs the service,
 * and waits until more offers are stored. openCoupons does this for food and then for cinema, so
 * the cinema offer is the newest. The tests read the list through row and shownNames, which first
 * make the ListView build its row views. They check ordering, saving, deletion after confirmation,
 * reused row views for an offer that lacks fields, and the picture, phone, point page and site
 * that each row opens.
 */
package com.beldario.cityguides204.invitation;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.images.ImageActivity;
import com.beldario.cityguides204.map_module.contact_page.NormalContactPageActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvitationMapTest {

    /**
     * Started by openCoupons and stopped after each test.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /** The visitor ticks these categories in Settings, then the daily alarm fetches their offers. */
    static void offersArrive(Activity main, int... categories) throws Exception {
        NotificationSettingsTest.choose(NotificationSettingsTest.openOfferSettings(main), categories);
        // Count taken before the alarm fires; the wait below ends only once new offers are in
        // storage.
        int before = InvitationServiceTest.storedOffers(null).size();
        // Fires the alarm that choosing the categories set, as the phone would at its time.
        shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        // Delivers the alarm's broadcast before the service is run.
        shadowOf(Looper.getMainLooper()).idle();
        InvitationServiceTest.runServiceUntilItStops();
        assertTrue(TestGuide.waitFor(() -> InvitationServiceTest.storedOffers(null).size() > before));
    }

    /** After the first run, a day with food offers and a later day with cinema offers: the coupons screen from the main menu. */
    private InvitationMapActivity openCoupons() throws Exception {
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(false);
        offersArrive(main, R.id.invitation_food);
        offersArrive(main, R.id.invitation_cinema);
        NotificationSettingsTest.pressMenu(main, "Offers and coupons");
        return (InvitationMapActivity) TestGuide.startNext();
    }

    /** The list's row for the offer of that name, as the list shows it. */
    private static View row(ListView list, String name) {
        // populateItems makes the ListView create child views for its adapter's items, so the rows
        // exist as children to search.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares the shown CharSequence with the name, whatever its concrete
            // type.
            if (name.contentEquals(((TextView) row.findViewById(R.id.invitation_adapter_name)).getText())) {
                return row;
            }
        }
        // No shown row has that name, so the test fails here.
        throw new AssertionError("no row " + name);
    }

    private static List<String> shownNames(ListView list) {
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Names are collected in the list's shown order, top row first.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.invitation_adapter_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void theOffersShowNewestFirstAndTheSavedOnesHaveTheirOwnScreen() throws Exception {
        InvitationMapActivity coupons = openCoupons();
        List<String> names = shownNames(coupons.lv);
        // The cinema offers arrived last, so the newest-first list starts with them.
        assertEquals("Aldenburg Cinema", names.get(0));
        // The two food offers arrived together, so their order between themselves is not checked.
        assertEquals(Set.of("River Bistro", "Cafe Linden"), new HashSet<>(names.subList(1, 3)));
        View cinema = row(coupons.lv, "Aldenburg Cinema");
        assertEquals("Two tickets for the price of one on Tuesdays.",
                ((TextView) cinema.findViewById(R.id.invitation_adapter_text)).getText().toString());
        assertEquals("CODE: TUE2FOR1", ((TextView) cinema.findViewById(R.id.invitation_adapter_code)).getText().toString());
        assertEquals("Cafes and restaurants",
                ((TextView) row(coupons.lv, "Cafe Linden").findViewById(R.id.invitation_adapter_type)).getText().toString());

        row(coupons.lv, "Cafe Linden").findViewById(R.id.invitation_adapter_save).performClick();
        row(coupons.lv, "River Bistro").findViewById(R.id.invitation_adapter_save).performClick();
        // A second press on the same save button undoes the first, so only one stored offer is a
        // favourite.
        row(coupons.lv, "River Bistro").findViewById(R.id.invitation_adapter_save).performClick();
        assertEquals(List.of("2041001"), InvitationServiceTest.storedOffers("is_favorite = 1"));

        shadowOf(coupons).clickMenuItem(R.id.coupons_favorite);
        InvitationMapActivity saved = (InvitationMapActivity) TestGuide.startNext();
        assertEquals(List.of("Cafe Linden"), shownNames(saved.lv));
        // The saved-offers screen is the same activity, titled with the default favourite string.
        assertEquals(saved.getString(R.string.default_favorite), saved.getSupportActionBar().getTitle().toString());

        shadowOf(coupons).clickMenuItem(R.id.coupons_settings);
        Activity settings = TestGuide.startNext();
        assertTrue(settings instanceof NotificationSettingsActivity);
        // The food category ticked by offersArrive is still ticked when settings open from the
        // coupons menu.
        assertTrue(((CheckBox) settings.findViewById(R.id.invitation_food)).isChecked());
        // Confirming settings without new ticks finishes the screen.
        NotificationSettingsTest.choose(settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void anOfferIsDeletedOnlyAfterConfirmation() throws Exception {
        InvitationMapActivity coupons = openCoupons();
        row(coupons.lv, "River Bistro").performLongClick();
        // The negative button cancels; idling lets any pending list update run before the rows are
        // counted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shownNames(coupons.lv).size());

        row(coupons.lv, "River Bistro").performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(coupons.getString(R.string.delete_question), shadowOf(confirm).getMessage().toString());
        // Only the positive button deletes, and only after this confirmation question.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Aldenburg Cinema", "Cafe Linden"), shownNames(coupons.lv));
        // The deleted offer is also gone from storage, leaving two stored offers.
        assertEquals(List.of("2041001", "2041007"), InvitationServiceTest.storedOffers(null));
    }

    @Test
    public void anOfferWithoutIdShownInAReusedRowKeepsNoneOfTheOtherOffersButtons() throws Exception {
        InvitationMapActivity coupons = openCoupons();
        // Writes straight to the app's user database; try-with-resources closes it before the list
        // is read.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(coupons.getDatabasePath("user_db.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE)) {
            // An offer with an empty server id, picture, phone and map id, but with a name and a
            // position.
            db.execSQL("INSERT INTO coupons (text, server_id, pic_url, phone, name, latitude, longitude, map_id,"
                    + " is_favorite, coupon_add_date, type) VALUES ('Fresh plums every morning.', '', '', '',"
                    + " 'Market Stall', '50.01', '10.01', '', 0, 1, 'food')");
        }
        // Deleting the cinema offer after confirming makes the list redraw with one row fewer.
        row(coupons.lv, "Aldenburg Cinema").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the stall moves up into the row view of an offer with picture, phone and save buttons
        View stall = row(coupons.lv, "Market Stall");
        // The stall has no values for the picture, phone and save buttons, so its row must hide
        // all three.
        assertEquals(View.GONE, stall.findViewById(R.id.invitation_adapter_image).getVisibility());
        assertEquals(View.GONE, stall.findViewById(R.id.invitation_adapter_phone).getVisibility());
        assertEquals(View.GONE, stall.findViewById(R.id.invitation_adapter_save).getVisibility());
        stall.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the stall is deleted, these two are the only stored offers with a coupon id.
        assertEquals(List.of("2041001", "2041006"), InvitationServiceTest.storedOffers("coupon_id IS NOT NULL"));
    }

    @Test
    public void anOffersPictureSitePhoneAndPointPageOpen() throws Exception {
        InvitationMapActivity coupons = openCoupons();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers a handler for viewing the cinema's site, so its view intent resolves in the
        // test package manager.
        shadowOf(coupons.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://cinema.aldenburg.example")), browser);
        View bistro = row(coupons.lv, "River Bistro");

        bistro.findViewById(R.id.invitation_adapter_image).performClick();
        Intent picture = shadowOf(coupons).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), picture.getComponent().getClassName());
        // The picture opens in ImageActivity, with its url and the offer's site passed as
        // click_url.
        assertEquals("http://www.guides.example/guides/204/banner.png", picture.getStringExtra("url"));
        assertEquals("http://river-bistro.aldenburg.example", picture.getStringExtra("click_url"));

        bistro.findViewById(R.id.invitation_adapter_phone).performClick();
        Intent dial = shadowOf(coupons).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Uri.decode turns the encoded data string back into the plain number for the comparison.
        assertEquals("tel:+99 555 0108", Uri.decode(dial.getDataString()));

        bistro.findViewById(R.id.invitation_adapter_about_top).performClick();
        Activity page = TestGuide.startNext();
        assertTrue(page instanceof NormalContactPageActivity);
        // The point page receives the offer's point as its server id extra.
        assertEquals("20408", page.getIntent().getStringExtra("server_id"));

        // The enlarge button on the cinema row opens the cinema's site through a view intent.
        row(coupons.lv, "Aldenburg Cinema").findViewById(R.id.invitation_adapter_enlarge).performClick();
        Intent site = shadowOf(coupons).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://cinema.aldenburg.example", site.getDataString());
    }
}
