/*
 * Robolectric tests for the map screen's list and online map, reached from the main menu after a
 * first run. Helpers set a GPS fix, open a menu entry, read each list row as "name | distance",
 * and compute the expected distance text the same way, with Location.distanceBetween and two
 * decimals in the default locale. Other helpers change a guide database row, search by text, and
 * read a circle's colour. Tests that change the default locale rely on the After method to put it
 * back.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.contact_page.NormalContactPageActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Captured when JUnit creates the instance, which it does for each test, so the locale from
     * before each test is the one restored.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Presses the main menu's row with this title and returns the screen it opens. */
    static Activity openFromMenu(Activity main, String title) {
        // Throws a NullPointerException when no row shows the title.
        findText(main.findViewById(R.id.main_center_menu), title).performClick();
        return TestGuide.startNext();
    }

    /** The parent of the TextView showing this text (a menu row, a list row). */
    static View findText(View view, String text) {
        // Unlike NotificationSettingsTest.find, this matches the exact string and always returns
        // the TextView's direct parent, clickable or not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The phone's GPS fix. */
    static void setMyLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) TestGuide.app().getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS, sets the last known fix for code that reads it at start, and pushes the
        // same fix to listeners already registered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(lm).simulateLocation(location);
    }

    /** Each list row's name and distance text, as the list shows them. */
    static List<String> rows(SuperMapActivity map) {
        ListView list = (ListView) map.findViewById(R.id.map_listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter with no recycled view, so rows off screen
            // are read too.
            View row = list.getAdapter().getView(i, null, list);
            // Joins the title and the cite line, which holds the distance text, with " | ".
            rows.add(((TextView) row.findViewById(R.id.contacts_listview_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.contacts_listview_cite)).getText());
        }
        return rows;
    }

    static List<String> names(SuperMapActivity map) {
        List<String> names = new ArrayList<>();
        for (String row : rows(map)) {
            // Keeps the text before the first " | ", the point's name.
            names.add(row.substring(0, row.indexOf(" | ")));
        }
        return names;
    }

    /** The guide database's point with this server id, stored with these values. */
    static void storePoint(Activity activity, String serverId, ContentValues values) {
        // Opens the guide database named by Settings.getDbFileName, updates the row whose
        // server_id matches, and closes it before any screen reads the row.
        MarkersDb db = new MarkersDb(activity, new Settings().getDbFileName(activity, "MapActivityTest"));
        db.update(values, "server_id=?", new String[]{serverId});
        db.closeDatabase();
    }

    static String km(double fromLat, double fromLon, double toLat, double toLon) {
        float[] metres = new float[1];
        // Casts only the destination to float, so the expected text carries that rounding; metres
        // become kilometres with two decimals, e.g. 37.6 m gives "0.04", and the decimal separator
        // follows the default locale.
        Location.distanceBetween(fromLat, fromLon, (float) toLat, (float) toLon, metres);
        return String.format("%.2f", metres[0] / 1000);
    }

    static void search(Activity map, String query) {
        // Opens the action bar search dialog, types the query, confirms, and idles the main looper
        // so the filtered list is in place before rows are read.
        shadowOf(map).clickMenuItem(R.id.map_favorite_list_action_bar_search);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(query);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void categoryListsItsPointsByDistance() throws Exception {
        Activity main = TestGuide.firstRun(false);
        // Set after firstRun and before the screen opens, so the list and km format numbers under
        // the same locale.
        Locale.setDefault(Locale.CANADA);
        setMyLocation(50.0080, 10.0190);
        MapActivity map = (MapActivity) openFromMenu(main, "Museums");
        // Rows are expected nearest first, each distance measured from the same fix to that
        // point's coordinates.
        assertEquals(Arrays.asList(
                "City Museum | " + km(50.0080, 10.0190, 50.0082, 10.0195) + " km",
                "Riverside Art Gallery | " + km(50.0080, 10.0190, 50.0121, 10.0225) + " km",
                "Railway Museum | " + km(50.0080, 10.0190, 50.0031, 10.024) + " km"), rows(map));
    }

    @Test
    public void sortByNameOrdersTheRowsByName() throws Exception {
        Activity main = TestGuide.firstRun(false);
        setMyLocation(50.0080, 10.0190);
        MapActivity map = (MapActivity) openFromMenu(main, "Museums");
        // Sorting by name puts Railway Museum ahead of Riverside Art Gallery, which is nearer.
        shadowOf(map).clickMenuItem(R.id.map_favorite_list_action_bar_sort_by_name);
        List<String> names = new ArrayList<>();
        for (String row : rows(map)) {
            names.add(row.substring(0, row.indexOf(" | ")));
        }
        assertEquals(Arrays.asList("City Museum", "Railway Museum", "Riverside Art Gallery"), names);
    }

    @Test
    public void usAndGbShowMiles() throws Exception {
        Activity main = TestGuide.firstRun(false);
        setMyLocation(50.0080, 10.0190);
        // Locale.UK makes the list show miles: kilometres divided by 1.609344 with the
        // default_mills unit, e.g. 1609.344 m shows 1.00.
        Locale.setDefault(Locale.UK);
        MapActivity map = (MapActivity) openFromMenu(main, "Museums");
        float[] metres = new float[1];
        Location.distanceBetween(50.0080, 10.0190, (float) 50.0082, (float) 10.0195, metres);
        assertEquals("City Museum | " + String.format("%.2f", metres[0] / 1000 / 1.609344) + " "
                + map.getString(R.string.default_mills), rows(map).get(0));
    }

    @Test
    public void onlineMapShowsThePointsAndATappedPointOpensItsPage() throws Exception {
        MapActivity map = (MapActivity) openFromMenu(TestGuide.firstRun(false), "Sights");
        // Switches the screen to the online map; the map arrives asynchronously, so the test waits
        // for myMapFragment.map.
        map.findViewById(R.id.super_map_switcher_online).performClick();
        TestGuide.waitFor(() -> map.myMapFragment.map != null);
        GoogleMap googleMap = map.myMapFragment.map;
        // All three Sights points become markers, and the camera target must lie inside the box
        // around them.
        assertEquals(3, googleMap.markers.size());
        LatLng target = googleMap.cameraPosition.target;
        assertTrue("camera " + target, target.latitude > 50.0098 && target.latitude < 50.0165
                && target.longitude > 10.0062 && target.longitude < 10.0160);

        com.google.android.gms.maps.model.Marker fountain = null;
        for (com.google.android.gms.maps.model.Marker m : googleMap.markers) {
            // Matches by exact double equality; fountain stays null if no marker has that
            // latitude.
            if (m.getPosition().latitude == 50.0098) fountain = m;
        }
        // Calls the map's marker click listener directly, as a tap would; the info window then
        // shows the point's name, and its details button opens the contact page with that point's
        // server id.
        googleMap.onMarkerClickListener.onMarkerClick(fountain);
        assertEquals(View.VISIBLE, map.findViewById(R.id.super_map_info_window_container).getVisibility());
        assertEquals("Market Fountain", ((TextView) map.findViewById(R.id.info_window_name)).getText().toString());

        map.findViewById(R.id.info_window_details).performClick();
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(NormalContactPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("20402", page.getStringExtra("server_id"));
    }

    @Test
    public void textSearchFiltersTheCategoryAndClearShowsItAll() throws Exception {
        MapActivity map = (MapActivity) openFromMenu(TestGuide.firstRun(false), "Sights");
        // The query town leaves only Old Town Hall and shows the query above the list; clearing it
        // restores all three Sights rows.
        search(map, "town");
        assertEquals(1, rows(map).size());
        assertTrue(rows(map).get(0).startsWith("Old Town Hall"));
        assertEquals("town", ((TextView) map.findViewById(R.id.super_map_text_query_tv)).getText().toString());
        map.findViewById(R.id.super_map_text_query_clear).performClick();
        assertEquals(3, rows(map).size());
    }

    @Test
    public void mainMenuSearchOpensTheSearchAndSearchesEveryCategory() throws Exception {
        // The Search entry opens the map screen, which goes on to start SearchActivity; a search
        // there covers every category and finds two rows.
        MapActivity map = (MapActivity) openFromMenu(TestGuide.firstRun(false), "Search");
        assertTrue(TestGuide.startNext() instanceof SearchActivity);
        search(map, "museum");
        assertEquals(2, rows(map).size());
    }

    @Test
    public void recommendedPointsComeFirstEachGroupNearestFirst() throws Exception {
        Activity main = TestGuide.firstRun(false);
        // From this fix the recommended points are expected first, and each group nearest first.
        setMyLocation(50.0160, 10.0065);
        MapActivity map = (MapActivity) openFromMenu(main, "Sights");
        assertEquals(Arrays.asList("Castle Hill Tower", "Old Town Hall", "Market Fountain"), names(map));
    }

    @Test
    public void aPointWithoutLatitudeIsListedAtTheEnd() throws Exception {
        Activity main = TestGuide.firstRun(false);
        ContentValues noLatitude = new ContentValues();
        // An empty latitude string, written straight into the guide database for server id 20405.
        noLatitude.put("latitude", "");
        storePoint(main, "20405", noLatitude);
        setMyLocation(50.0080, 10.0190);
        MapActivity map = (MapActivity) openFromMenu(main, "Museums");
        assertEquals(Arrays.asList("City Museum", "Riverside Art Gallery", "Railway Museum"), names(map));
    }

    @Test
    public void theCirclesKeepTheirOwnColours() throws Exception {
        MapActivity map = (MapActivity) openFromMenu(TestGuide.firstRun(false), "Sights");
        assertEquals(0xFF1565C0, colour(map.findViewById(R.id.super_map_circle)));
        assertEquals(0xFF00897B, colour(map.findViewById(R.id.super_map_circle_small_first)));
        assertEquals(0xFF8E24AA, colour(map.findViewById(R.id.super_map_circle_small_second)));
    }

    /** The colour a circle shows when it is not pressed. */
    static int colour(View circle) {
        // Both circle types keep the coloured view in a linearLayout field; any other view fails
        // the cast to CircleSmallView.
        View inner = circle instanceof CircleView ? ((CircleView) circle).linearLayout : ((CircleSmallView) circle).linearLayout;
        // getCurrent picks the drawable for the view's present state, unpressed since nothing
        // touches it, and getDefaultColor reads that colour list's default.
        return ((GradientDrawable) inner.getBackground().getCurrent()).getColor().getDefaultColor();
    }
}
