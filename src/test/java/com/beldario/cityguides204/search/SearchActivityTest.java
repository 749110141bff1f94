/*
 * Tests of the search screen's points tab, plus helpers other search tests import: pressing a home
 * menu row, a first run at a fixed GPS spot, reading a row's text, formatting a distance as the
 * list shows it, and handing a result back to its caller. A test typically runs firstRunAt,
 * presses Search, takes the map and search screens with TestGuide.startNext, types with typeQuery
 * and waits for a new adapter, then taps a row and passes the result on with returnResult. Cases
 * cover nearest-first order, categories on an empty query, routing mode, searches finishing out of
 * order and a missing category table.
 */
package com.beldario.cityguides204.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.MapActivity;
import com.beldario.cityguides204.map_module.RoutingActivity;
import com.beldario.cityguides204.map_module.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Presses the main menu's row with this title. */
    static void pressMenu(Activity main, String title) {
        LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_center_menu);
        // Every menu child is checked; rows without the title view give null and are skipped, and
        // the first row whose text equals title is clicked.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = (TextView) menu.getChildAt(i).findViewById(R.id.main_menu_item_type1_title);
            if (text != null && title.contentEquals(text.getText())) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        // No row matched, so the test fails naming the missing title.
        throw new AssertionError("no menu row " + title);
    }

    /** The first run, the user standing at latitude, longitude; the screens it opened besides the home screen are dropped. */
    static Activity firstRunAt(double latitude, double longitude) throws Exception {
        LocationManager lm = (LocationManager) TestGuide.app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled and reports this spot as its last known location before the app starts,
        // so the first run can read it.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // false runs without the server, so the database comes from the app's assets, as
        // FirstRunTest shows.
        Activity main = TestGuide.firstRun(false);
        // Empties the queue of started activities, so later reads of it see only screens the test
        // itself opens.
        while (shadowOf(TestGuide.app()).getNextStartedActivity() != null) {
        }
        return main;
    }

    static String text(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row to read from.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ListView typeQuery(Activity search, String query, int count) throws Exception {
        ListView list = (ListView) search.findViewById(R.id.search_poi_listview);
        // The old adapter is kept so the wait passes only on a new one holding count rows.
        ListAdapter before = list.getAdapter();
        ((EditText) search.findViewById(R.id.search_poi_edit_text)).setText(query);
        assertTrue(TestGuide.waitFor(() -> list.getAdapter() != before && list.getAdapter().getCount() == count));
        return list;
    }

    static String miles(double fromLat, double fromLon, double toLat, double toLon) {
        float[] metres = new float[1];
        // Metres between the points; /1000 gives km and /1.609344 miles, printed with two decimals
        // in the default locale, then the unit string. Example: 3218.688 m gives 3.218688 km, then
        // "2.00".
        Location.distanceBetween(fromLat, fromLon, toLat, toLon, metres);
        return String.format("%.2f", metres[0] / 1000 / 1.609344) + " " + TestGuide.app().getString(R.string.default_mills);
    }

    /** Hands the finished screen's result to the one that started it for a result. */
    static void returnResult(Activity caller, Activity finished) {
        ShadowActivity.IntentForResult request;
        do {
            // Requests for other screens are skipped until one started the finished screen's
            // class; that request's intent is what the caller receives back.
            request = shadowOf(caller).getNextStartedActivityForResult();
        } while (!request.intent.getComponent().getClassName().equals(finished.getClass().getName()));
        // The caller's onActivityResult gets the finished screen's code and intent.
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void mainMenuSearchListsMatchingPointsNearestFirstAndTheMapShowsThePicked() throws Exception {
        Activity main = firstRunAt(50.0140, 10.0200);
        pressMenu(main, "Search");
        MapActivity map = (MapActivity) TestGuide.startNext();
        Activity search = TestGuide.startNext();
        assertTrue(search instanceof SearchActivity);

        // "river" matches two points, nearest first: River Bistro at 50.0135, 10.0210 before the
        // gallery.
        ListView list = typeQuery(search, "river", 2);
        assertEquals("River Bistro", text(list, 0, R.id.search_poi_title));
        assertEquals(miles(50.0140, 10.0200, 50.0135, 10.0210), text(list, 0, R.id.search_poi_cite));
        assertEquals("Cafes and restaurants", text(list, 0, R.id.search_poi_type));
        assertEquals("Riverside Art Gallery", text(list, 1, R.id.search_poi_title));

        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(search.isFinishing());
        returnResult(map, search);
        // The map must now list just the picked point, server id 20408.
        assertEquals(1, map.lv.getAdapter().getCount());
        assertEquals("20408", map.data.get(0).get("server_id"));
    }

    @Test
    public void emptyQueryListsCategoriesExceptForRoutingWhereCategoriesNeverShow() throws Exception {
        Activity main = firstRunAt(50.0140, 10.0200);
        pressMenu(main, "Search");
        TestGuide.startNext();
        Activity search = TestGuide.startNext();
        ListView list = (ListView) search.findViewById(R.id.search_poi_listview);
        // An empty query shows the three categories instead of points.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Cafes and restaurants", text(list, 0, R.id.search_poi_categories_item_title));
        // Row 1, Museums, must open the map with url "2" and its title.
        list.getAdapter().getView(1, null, list).performClick();
        Intent category = shadowOf(TestGuide.app()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("2", category.getStringExtra("url"));
        assertEquals("Museums", category.getStringExtra("title"));
        assertEquals("Museums", text(typeQuery(search, "museum", 3), 0, R.id.search_poi_title));

        Intent routing = new Intent(search, SearchActivity.class).putExtra("master_type", "routing");
        // In routing mode the list never holds categories: the empty query waits for all nine
        // points, and "museum" gives two points, not three rows.
        Activity routingSearch = Robolectric.buildActivity(SearchActivity.class, routing).setup().get();
        ListView points = (ListView) routingSearch.findViewById(R.id.search_poi_listview);
        assertTrue(TestGuide.waitFor(() -> points.getAdapter() != null && points.getAdapter().getCount() == 9));
        assertEquals("River Bistro", text(points, 0, R.id.search_poi_title));
        assertEquals("City Museum", text(typeQuery(routingSearch, "museum", 2), 0, R.id.search_poi_title));
    }

    @Test
    public void routingStartPointBySearchTakesThePickedPoint() throws Exception {
        firstRunAt(50.0140, 10.0200);
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class).setup().get();
        Button start = (Button) routing.findViewById(R.id.routing_start_point);
        start.performClick();
        // The start button shows a choice dialog; item 1 opens the search screen, and the picked
        // museum's name must land on the button.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        Activity search = TestGuide.startNext();
        ListView list = typeQuery(search, "museum", 2);
        list.getAdapter().getView(0, null, list).performClick();
        returnResult(routing, search);
        assertEquals("City Museum", start.getText().toString());
    }

    @Test
    public void aSlowerSearchForAnEarlierKeystrokeLeavesTheListToTheLatestQuery() throws Exception {
        Activity main = firstRunAt(50.0140, 10.0200);
        pressMenu(main, "Search");
        TestGuide.startNext();
        Activity search = TestGuide.startNext();
        List<Runnable> searches = new ArrayList<>();
        // AsyncTasks are queued in this list instead of running, so the test decides the order in
        // which searches finish.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        EditText edit = (EditText) search.findViewById(R.id.search_poi_edit_text);
        // setText and append each set off a search: "r" first, then "river".
        edit.setText("r");
        edit.append("iver");
        // Runs them newest first, so the search for "r" finishes last.
        for (int i = searches.size() - 1; i >= 0; i--) {
            searches.get(i).run();
        }
        // Delivers their results on the main thread; the list must still hold the two "river"
        // rows, not those for "r".
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) search.findViewById(R.id.search_poi_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("River Bistro", text(list, 0, R.id.search_poi_title));
    }

    @Test
    public void withoutTheCategoryTableAMenuCategoryWithoutTitleStillOpensItsMap() throws Exception {
        Activity main = firstRunAt(50.0140, 10.0200);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath(
                new Settings().getDbFileName(main, "test")).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Drops map_list and blanks the title of menu button 2.
        db.execSQL("DROP TABLE map_list");
        db.execSQL("UPDATE main_menu SET title=NULL WHERE button_id=2");
        db.close();
        // Built without extras, the screen still lists three categories; the first row must open
        // the map with url "2" despite the missing title.
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView list = (ListView) search.findViewById(R.id.search_poi_listview);
        assertEquals(3, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        Intent category = shadowOf(TestGuide.app()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("2", category.getStringExtra("url"));
    }
}
