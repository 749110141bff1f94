/*
 * Tests the point page reached four ways: from the Sights list, from a bare server id, from a day
 * route and from the favourites list. The helpers come from FavoriteTest. placeUser fixes the GPS
 * location used for distances, openSights and openPage reach the page and wait for its fragment,
 * and pageView returns the view of the pager's current fragment, which text reads by id. The first
 * test also checks that the point's pictures and ratings arrive while the test server runs, and
 * that share and show-on-map start the expected intents.
 */
package com.beldario.cityguides204.favorites;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.AddUserPointActivity;
import com.beldario.cityguides204.map_module.MapActivity;
import com.beldario.cityguides204.map_module.SuperMapActivity;
import com.beldario.cityguides204.map_module.contact_page.ContactPageActivity;
import com.beldario.cityguides204.map_module.contact_page.NormalContactPageActivity;
import com.beldario.cityguides204.map_module.contact_page.RouteContactActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.beldario.cityguides204.favorites.FavoriteTest.openFavourites;
import static com.beldario.cityguides204.favorites.FavoriteTest.openPage;
import static com.beldario.cityguides204.favorites.FavoriteTest.openSights;
import static com.beldario.cityguides204.favorites.FavoriteTest.pageView;
import static com.beldario.cityguides204.favorites.FavoriteTest.placeUser;
import static com.beldario.cityguides204.favorites.FavoriteTest.pressMenu;
import static com.beldario.cityguides204.favorites.FavoriteTest.putIntoNewDay;
import static com.beldario.cityguides204.favorites.FavoriteTest.row;
import static com.beldario.cityguides204.favorites.FavoriteTest.skipTip;
import static com.beldario.cityguides204.favorites.FavoriteTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactPageTest {

    private HttpServer server;

    @After
    public void tearDown() {
        // server stays null in tests that do not start one.
        TestGuide.stopServer(server);
    }

    @Test
    public void pointPageShowsThePointWithItsPicturesAndRatingsAndSharesIt() throws Exception {
        // The user position is set before any screen opens, since the distance line on the page is
        // computed from it.
        placeUser(50.0165, 10.0062);
        server = TestGuide.startServer();
        ContactPageActivity page = openPage(openSights(TestGuide.firstRun(true)), "Old Town Hall");
        View view = pageView(page);
        assertEquals("Old Town Hall", text(view, R.id.contact_page_title));
        // The page opens on the pager's second item, index 1.
        assertEquals(1, ((ViewPager) page.findViewById(R.id.contact_page_pager)).getCurrentItem());
        assertEquals("Sights", text(view, R.id.contact_page_type));
        assertEquals("Market Square 1", text(view, R.id.contact_page_address));
        assertEquals("50.0105, 10.0148", text(view, R.id.contact_page_coordinates));
        float[] metres = new float[1];
        Location.distanceBetween(50.0165, 10.0062, 50.0105, 10.0148, metres);
        // Location.distanceBetween gives straight-line metres, which are then turned into miles.
        // About 907 m here, divided by 1000 and by 1.609344, gives about 0.56 mi to two decimals.
        assertEquals(String.format("%.2f", metres[0] / 1000 / 1.609344) + " mi", text(view, R.id.contact_page_location));
        assertEquals("+99 555 0101", text(view, R.id.contact_page_fragment_telephone_data));
        assertEquals("info@townhall.aldenburg.example", text(view, R.id.contact_page_fragment_email_data));
        assertEquals("http://townhall.aldenburg.example", text(view, R.id.contact_page_fragment_site_data));
        assertEquals("Mon-Fri 9:00-17:00\nSat 10:00-14:00", text(view, R.id.contact_page_fragment_opening_hours_data));
        assertTrue(text(view, R.id.contact_page_fragment_description).startsWith("The stepped-gable town hall"));
        assertEquals("Aldenburg Tourist Office", text(view, R.id.contact_page_fragment_description_author));
        assertEquals("CC BY-SA 4.0", text(view, R.id.contact_page_fragment_description_license));

        // The photo count is waited on rather than read at once, since it only appears once the
        // page has loaded with the server running.
        assertTrue(TestGuide.waitFor(() -> "2".equals(text(view, R.id.license_imageview_photo_amount))));
        // The rating for server id 20401 is checked in the guide database file that Settings names
        // for test.
        assertEquals("14", new MarkersDb(page, new Settings().getDbFileName(page, "test"))
                .select(new String[]{"ratingPlus"}, "server_id=?", new String[]{"20401"}).get(0).get("ratingPlus"));

        view.findViewById(R.id.contact_page_fragment_share).performClick();
        // The share text is the title followed by the coordinates in brackets.
        assertEquals("Old Town Hall (50.0105, 10.0148)",
                shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        view.findViewById(R.id.contact_page_fragment_show_on_map).performClick();
        Intent map = shadowOf(page).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("20401", map.getStringExtra("server_id"));
        // The map intent carries the point's server id and a url extra of 1.
        assertEquals("1", map.getStringExtra("url"));
    }

    @Test
    public void pageOpenedByServerIdAloneShowsThatPointWithItsContacts() throws Exception {
        TestGuide.firstRun(false);
        ContactPageActivity page = Robolectric.buildActivity(NormalContactPageActivity.class,
                new Intent(TestGuide.app(), NormalContactPageActivity.class).putExtra("server_id", "20404")).setup().get();
        // The page is built with only a server_id extra; the wait lets its fragment and view exist
        // before they are read.
        TestGuide.waitFor(() -> page.cpf != null && page.cpf.getView() != null);
        assertEquals("City Museum", text(pageView(page), R.id.contact_page_title));
        assertEquals("+99 555 0104", text(pageView(page), R.id.contact_page_fragment_telephone_data));
        assertEquals("Tue-Sun 10:00-17:00", text(pageView(page), R.id.contact_page_fragment_opening_hours_data));
    }

    @Test
    public void routePageOpensFromTheDaysList() throws Exception {
        placeUser(50.0105, 10.0148);
        Activity main = TestGuide.firstRun(false);
        // Starring Market Fountain makes it the only favourite, so row 0 of the favourites list is
        // that point.
        row(openSights(main), "Market Fountain").findViewById(R.id.contacts_listview_favorite_button).performClick();
        putIntoNewDay(openFavourites(main), 0);
        pressMenu(main, "Day routes");
        Activity days = TestGuide.startNext();
        ((ListView) days.findViewById(R.id.route_listview)).performItemClick(null, 0, 0);
        SuperMapActivity day = (SuperMapActivity) TestGuide.startNext();
        // The tip is skipped right after the day screen opens, so it does not become the next
        // started activity.
        skipTip();
        day.findViewById(R.id.super_map_switcher_list).performClick();
        ListAdapter points = ((HeaderViewListAdapter) day.lv.getAdapter()).getWrappedAdapter();
        // The order control on the day's first point opens the route version of the point page.
        points.getView(0, null, day.lv).findViewById(R.id.route_day_order_main).performClick();
        ContactPageActivity page = (ContactPageActivity) TestGuide.startNext();
        assertTrue(page instanceof RouteContactActivity);
        TestGuide.waitFor(() -> page.cpf != null && page.cpf.getView() != null);
        assertEquals("Market Fountain", text(pageView(page), R.id.contact_page_title));
    }

    @Test
    public void aFavouriteEditedFromItsPageShowsItsNewName() throws Exception {
        placeUser(50.0165, 10.0062);
        Activity main = TestGuide.firstRun(false);
        SuperMapActivity sights = openSights(main);
        row(sights, "Old Town Hall").findViewById(R.id.contacts_listview_favorite_button).performClick();
        row(sights, "Castle Hill Tower").findViewById(R.id.contacts_listview_favorite_button).performClick();
        // With the user at this position, the favourites list puts Old Town Hall at row 1.
        row(openFavourites(main), 1).performClick();
        ContactPageActivity page = (ContactPageActivity) TestGuide.startNext();
        skipTip();
        TestGuide.waitFor(() -> page.cpf != null && page.cpf.getView() != null);
        assertEquals("Old Town Hall", text(pageView(page), R.id.contact_page_title));
        assertEquals(1, ((ViewPager) page.findViewById(R.id.contact_page_pager)).getCurrentItem());

        // clickMenuItem returns true only when the edit item was handled.
        assertTrue(shadowOf(page).clickMenuItem(R.id.map_action_edit_point));
        AddUserPointActivity edit = (AddUserPointActivity) TestGuide.startNext();
        ((EditText) edit.findViewById(R.id.map_add_user_point_name_edittext)).setText("Town Hall with the clock");
        edit.findViewById(R.id.map_add_user_point_add).performClick();
        // The edit screen's result is handed back by hand, so the page redraws with the new name.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Town Hall with the clock", text(pageView(page), R.id.contact_page_title));
    }
}
