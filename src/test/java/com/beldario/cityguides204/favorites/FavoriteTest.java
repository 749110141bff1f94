/*
 * Tests favourites end to end and holds the helpers that the point-page tests share. The helpers
 * walk the main menu, place the user for distances and read list rows. They open Sights, Favorites
 * and a point page, drop tip screens and create a day route for a favourite. They also read a
 * point's row from the user database or its favourite flag from the guide database. The tests star
 * and unstar points from the page and from the list with confirmation, share, edit and open
 * favourites, and show them as map markers. They also put a favourite into a new day and pick one
 * through the picker screen.
 */
package com.beldario.cityguides204.favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.AddUserPointActivity;
import com.beldario.cityguides204.map_module.FavoriteListActivity;
import com.beldario.cityguides204.map_module.FavoriteMapActivity;
import com.beldario.cityguides204.map_module.SuperMapActivity;
import com.beldario.cityguides204.map_module.contact_page.ContactPageActivity;
import com.beldario.cityguides204.map_module.contact_page.FavoriteContactPageActivity;
import com.beldario.cityguides204.map_module.route.RouteActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    private HttpServer server;

    @After
    public void tearDown() {
        // server stays null in tests that do not start one.
        TestGuide.stopServer(server);
    }

    /** Presses the main menu's row with this title. */
    public static void pressMenu(Activity main, String title) {
        // Each menu child is searched for the type-one title view; rows without it are skipped,
        // and a title matching none of them fails the test.
        LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_center_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = (TextView) menu.getChildAt(i).findViewById(R.id.main_menu_item_type1_title);
            if (text != null && title.contentEquals(text.getText())) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    public static void placeUser(double latitude, double longitude) {
        // Enabling GPS and setting its last fix, stamped with the current time, gives screens
        // opened afterwards this position.
        LocationManager lm = (LocationManager) TestGuide.app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The list row at position, as the screen's adapter draws it. */
    public static View row(SuperMapActivity map, int position) {
        // Positions are those of the ListView's own adapter, without the header unwrapping that
        // EasyMapCatalogTest.rows does.
        ListView list = map.lv;
        return list.getAdapter().getView(position, null, list);
    }

    /** The main menu's "Favorites"; the tip it opens over the list is left unread. */
    public static FavoriteMapActivity openFavourites(Activity main) {
        pressMenu(main, "Favorites");
        FavoriteMapActivity favourites = (FavoriteMapActivity) TestGuide.startNext();
        // This is called right after the favourites screen starts, so any tip it opened is
        // consumed before anything else reads the next started activity.
        skipTip();
        return favourites;
    }

    /** Leaves unread the tip screen a screen opens over itself on first use. */
    public static void skipTip() {
        // peekNextStartedActivity looks without consuming; only an intent whose class name
        // contains .Tip is then taken off, which leaves any other screen for startNext.
        Intent next = shadowOf(TestGuide.app()).peekNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getClassName().contains(".Tip")) {
            shadowOf(TestGuide.app()).getNextStartedActivity();
        }
    }

    /**
     * The favourite's "no route" opens the days to pick one for it; there the user creates one day
     * (menu, then OK in the number dialog) and picks it. Returns the days screen.
     */
    public static RouteActivity putIntoNewDay(FavoriteMapActivity favourites, int position) {
        // The open button on a favourite without a day opens the days screen.
        row(favourites, position).findViewById(R.id.favorite_markers_adapter_open).performClick();
        RouteActivity days = (RouteActivity) TestGuide.startNext();
        shadowOf(days).clickMenuItem(R.id.route_edit);
        // OK in the number dialog creates the day, which becomes row 0 of the days list.
        ShadowDialog.getLatestDialog().findViewById(R.id.route_dialog_ok).performClick();
        ((ListView) days.findViewById(R.id.route_listview)).performItemClick(null, 0, 0);
        return days;
    }

    public static String text(View parent, int id) {
        // The view must be a TextView; any other type fails with a cast error.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The category list's row of the point with this name. */
    public static View row(SuperMapActivity map, String name) {
        // Rows are compared by their contact title, and the first row with an equal name is
        // returned.
        for (int i = 0; i < map.lv.getAdapter().getCount(); i++) {
            View row = row(map, i);
            if (name.equals(text(row, R.id.contacts_listview_title))) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The main menu's "Sights": the category list, recommended points first, then nearest first. */
    public static SuperMapActivity openSights(Activity main) {
        pressMenu(main, "Sights");
        return (SuperMapActivity) TestGuide.startNext();
    }

    /** A tap on the list row of this point opens the point page; returned once its page is drawn. */
    public static ContactPageActivity openPage(SuperMapActivity map, String name) throws Exception {
        row(map, name).performClick();
        ContactPageActivity page = (ContactPageActivity) TestGuide.startNext();
        skipTip();
        // The wait lets the page's content fragment and its view exist before callers read them;
        // its result is not asserted.
        TestGuide.waitFor(() -> page.cpf != null && page.cpf.getView() != null);
        return page;
    }

    public static View pageView(ContactPageActivity page) {
        // The fragment for the pager's current item is looked up among those the page has
        // registered.
        int current = ((ViewPager) page.findViewById(R.id.contact_page_pager)).getCurrentItem();
        return page.getRegisteredFragment(current).getView();
    }

    /** The user database's row of this point, or null. */
    public static HashMap<String, String> favourite(Activity activity, String serverId) {
        String[] cols = {"name", "description", "latitude", "longitude", "favorite", "app_id"};
        // MarkersDbHelper reads the user database, and the point is looked up by its server id.
        SparseArray<HashMap<String, String>> rows = new MarkersDbHelper(activity).select(cols, "server_id=?", new String[]{serverId});
        // An empty result gives null, which the tests use to show that a favourite has been
        // removed.
        return rows.size() == 0 ? null : rows.get(0);
    }

    /** The guide database's favorite flag of this point. */
    public static String guideFlag(Activity activity, String serverId) {
        // The guide database file name comes from Settings for test, and get(0) expects the point
        // to exist there.
        return new MarkersDb(activity, new Settings().getDbFileName(activity, "test"))
                .select(new String[]{"favorite"}, "server_id=?", new String[]{serverId}).get(0).get("favorite");
    }

    public static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs any work the button posted before the caller checks the
        // databases.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void starOnThePointPageStoresTheFavouriteAndTakesItBackAfterConfirmation() throws Exception {
        placeUser(50.0105, 10.0148);
        server = TestGuide.startServer();
        ContactPageActivity page = openPage(openSights(TestGuide.firstRun(true)), "Old Town Hall");
        View star = pageView(page).findViewById(R.id.contact_page_fragment_favorite);
        String serverId = "20401";

        // The first star press stores the point in the user database with app id 204 and sets its
        // flag in the guide database to 1.
        star.performClick();
        HashMap<String, String> row = favourite(page, serverId);
        assertEquals("Old Town Hall", row.get("name"));
        assertEquals("50.0105", row.get("latitude"));
        assertEquals("1", row.get("favorite"));
        assertEquals("204", row.get("app_id"));
        assertEquals("1", guideFlag(page, serverId));

        // A second press asks first; the positive answer deletes the row and sets the guide flag
        // back to 0.
        star.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, favourite(page, serverId));
        assertEquals("0", guideFlag(page, serverId));
    }

    @Test
    public void listStarAsksBeforeTakingTheFavouriteBack() throws Exception {
        placeUser(50.0105, 10.0148);
        SuperMapActivity map = openSights(TestGuide.firstRun(false));
        View star = row(map, "Old Town Hall").findViewById(R.id.contacts_listview_favorite_button);
        star.performClick();
        assertEquals("Old Town Hall", favourite(map, "20401").get("name"));

        star.performClick();
        // A negative answer leaves the favourite stored, with its flag still 1.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", favourite(map, "20401").get("favorite"));
        star.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, favourite(map, "20401"));
        assertEquals("0", guideFlag(map, "20401"));
    }

    @Test
    public void favouritesListSharesEditsAndOpensEachFavourite() throws Exception {
        placeUser(50.0165, 10.0062);
        Activity main = TestGuide.firstRun(false);
        SuperMapActivity sights = openSights(main);
        row(sights, "Old Town Hall").findViewById(R.id.contacts_listview_favorite_button).performClick();
        row(sights, "Castle Hill Tower").findViewById(R.id.contacts_listview_favorite_button).performClick();

        FavoriteMapActivity favourites = openFavourites(main);
        // Both starred points are listed; with the user at this position, Old Town Hall is row 1.
        assertEquals(2, favourites.lv.getAdapter().getCount());
        View first = row(favourites, 1);
        assertEquals("Old Town Hall", text(first, R.id.favorite_markers_adapter_title));
        assertEquals("Sights", text(first, R.id.favorite_markers_adapter_type));
        // The distance line ends with the default_mills unit string.
        assertTrue(text(first, R.id.favorite_markers_adapter_cite).endsWith(main.getString(R.string.default_mills)));
        // A favourite that is not yet in any day shows the no_route text in upper case on its open
        // button.
        assertEquals(main.getString(R.string.no_route).toUpperCase(), text(first, R.id.favorite_markers_adapter_open));

        first.findViewById(R.id.favorite_markers_adapter_share).performClick();
        Intent share = shadowOf(favourites).getNextStartedActivity();
        assertEquals("Old Town Hall (50.0105, 10.0148)", share.getStringExtra(Intent.EXTRA_TEXT));

        first.findViewById(R.id.favorite_markers_adapter_edit).performClick();
        AddUserPointActivity edit = (AddUserPointActivity) TestGuide.startNext();
        EditText name = (EditText) edit.findViewById(R.id.map_add_user_point_name_edittext);
        assertEquals("Old Town Hall", name.getText().toString());
        name.setText("Town Hall with the clock");
        ((EditText) edit.findViewById(R.id.map_add_user_point_description_edittext)).setText("Meet here at noon");
        edit.findViewById(R.id.map_add_user_point_add).performClick();
        // Saving finishes the edit screen and writes the new name and description to the user
        // database row.
        assertTrue(edit.isFinishing());
        assertEquals("Town Hall with the clock", favourite(favourites, "20401").get("name"));
        assertEquals("Meet here at noon", favourite(favourites, "20401").get("description"));

        first.performClick();
        Activity page = TestGuide.startNext();
        assertTrue(page instanceof FavoriteContactPageActivity);
        // The favourite's page also opens on pager item 1.
        assertEquals(1, ((ViewPager) page.findViewById(R.id.contact_page_pager)).getCurrentItem());
    }

    @Test
    public void myMapShowsTheFavouritesAsMarkers() throws Exception {
        Activity main = TestGuide.firstRun(false);
        SuperMapActivity sights = openSights(main);
        row(sights, "Old Town Hall").findViewById(R.id.contacts_listview_favorite_button).performClick();
        row(sights, "Castle Hill Tower").findViewById(R.id.contacts_listview_favorite_button).performClick();
        pressMenu(main, "My map");
        FavoriteMapActivity map = (FavoriteMapActivity) TestGuide.startNext();
        GoogleMap[] google = new GoogleMap[1];
        ((MapView) map.findViewById(R.id.map_fragment_mymap)).getMapAsync(m -> google[0] = m);
        // The map arrives through the callback, so the wait covers both its delivery and both
        // markers being added.
        assertTrue(TestGuide.waitFor(() -> google[0] != null && google[0].markers.size() == 2));
        // Marker 0 has Old Town Hall's latitude 50.0105 and marker 1 has 50.0165; the 1e-6 delta
        // absorbs floating-point rounding.
        assertEquals(50.0105, google[0].markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(50.0165, google[0].markers.get(1).getPosition().latitude, 1e-6);
    }

    @Test
    public void aFavouriteWithoutDayIsSavedWithItsFieldsIntoTheDayPicked() throws Exception {
        placeUser(50.0105, 10.0148);
        Activity main = TestGuide.firstRun(false);
        row(openSights(main), "Old Town Hall").findViewById(R.id.contacts_listview_favorite_button).performClick();
        FavoriteMapActivity favourites = openFavourites(main);
        RouteActivity days = putIntoNewDay(favourites, 0);
        // The days screen was started with the favourite's server id, and it ends with RESULT_OK
        // once a day is picked.
        assertEquals("20401", days.getIntent().getStringExtra("server_id"));
        assertEquals(Activity.RESULT_OK, shadowOf(days).getResultCode());
        HashMap<String, String> point = new RoutePointsDbHelper(days).select(
                new String[]{"name", "latitude", "address", "map_id", "route_id", "my_order"}, "server_id=?", new String[]{"20401"}).get(0);
        assertEquals("Old Town Hall", point.get("name"));
        assertEquals("50.0105", point.get("latitude"));
        assertEquals("Market Square 1", point.get("address"));
        // A point put into a new day has equal map_id and route_id and my_order 0, the first place
        // in that day.
        assertEquals(point.get("map_id"), point.get("route_id"));
        assertEquals("0", point.get("my_order"));

        // The result is delivered by hand; the favourite's open button then shows the day name in
        // upper case.
        shadowOf(favourites).receiveResult(days.getIntent(), Activity.RESULT_OK, null);
        assertEquals("DAY 1", text(row(favourites, 0), R.id.favorite_markers_adapter_open));
    }

    @Test
    public void favouritePickerReturnsTheTappedFavourite() throws Exception {
        placeUser(50.0105, 10.0148);
        Activity main = TestGuide.firstRun(false);
        row(openSights(main), "Market Fountain").findViewById(R.id.contacts_listview_favorite_button).performClick();
        // The picker is built directly rather than reached through the menu.
        FavoriteListActivity picker = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.map_listView);
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Market Fountain", result.getStringExtra("name"));
        // The server id comes back under the search_server_id key, not server_id.
        assertEquals("20402", result.getStringExtra("search_server_id"));
        // The coordinates come back as double extras and are compared within 1e-9.
        assertEquals(50.0098, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(10.0160, result.getDoubleExtra("longitude", 0), 1e-9);
    }
}
