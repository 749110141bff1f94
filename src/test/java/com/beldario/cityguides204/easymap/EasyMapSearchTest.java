/*
 * Tests the easy map's toolbar search. It covers local hits from categories, points and offline
 * addresses, coordinate input, online geocoding, the search history, and the keyboard search that
 * shows every hit. openSearch opens the search from the menu, with or without an active network,
 * and waits for the results container. type sets the box text, waits for the loader to hide, then
 * reads each result row's title. tap clicks the row with a given title. The bing.key system
 * property that the online test sets is cleared in tearDown, along with the server.
 */
package com.beldario.cityguides204.easymap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.database.EasySearchDb;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static com.beldario.cityguides204.easymap.EasyMapCatalogTest.map;
import static com.beldario.cityguides204.easymap.EasyMapCatalogTest.markersOnMap;
import static com.beldario.cityguides204.easymap.EasyMapCatalogTest.openEasyMap;
import static com.beldario.cityguides204.easymap.EasyMapCatalogTest.row;
import static com.beldario.cityguides204.easymap.EasyMapCatalogTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EasyMapSearchTest {

    private HttpServer server;

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
        System.clearProperty("bing.key");
    }

    /** The easy map with its toolbar search opened from the menu, the phone online or not. */
    static EasyMapActivity openSearch(boolean online) throws Exception {
        EasyMapActivity easy = openEasyMap();
        if (!online) {
            // A null active network is how these tests mark the phone as offline.
            shadowOf((ConnectivityManager) easy.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        shadowOf(easy).clickMenuItem(R.id.action_bar_search);
        // The wait holds until the results container shows, so type can read it straight away.
        assertTrue(TestGuide.waitFor(() -> results(easy).getVisibility() == View.VISIBLE));
        return easy;
    }

    static LinearLayout results(EasyMapActivity easy) {
        return easy.findViewById(R.id.easy_map_search_results_container);
    }

    /** Types the text into the search box and returns the suggestions shown once the search ends. */
    static List<String> type(EasyMapActivity easy, String text) throws Exception {
        ((EditText) easy.findViewById(R.id.easy_map_toolbar_search_view)).setText(text);
        View loader = easy.findViewById(R.id.easy_map_toolbar_loader);
        // Suggestions are read only after the loader hides, so they belong to the finished search
        // rather than an earlier one.
        assertTrue(TestGuide.waitFor(() -> loader.getVisibility() == View.GONE));
        List<String> hits = new ArrayList<>();
        for (int i = 0; i < results(easy).getChildCount(); i++) {
            hits.add(((TextView) results(easy).getChildAt(i).findViewById(R.id.action_bar_search_tv)).getText().toString());
        }
        return hits;
    }

    static void tap(EasyMapActivity easy, String hit) throws Exception {
        LinearLayout results = results(easy);
        for (int i = 0; i < results.getChildCount(); i++) {
            if (hit.contentEquals(((TextView) results.getChildAt(i).findViewById(R.id.action_bar_search_tv)).getText())) {
                results.getChildAt(i).performClick();
                return;
            }
        }
        // A title that is absent fails the test at once, instead of leaving the next step on the
        // wrong screen.
        throw new AssertionError("no hit " + hit);
    }

    @Test
    public void typedNamesAndOfflineAddressesAreHitsAndATappedOneOpensOnTheMapAndEntersTheHistory() throws Exception {
        TestGuide.firstRun(false);
        EasyMapActivity easy = openSearch(false);
        // Before any pick, an empty box and the short text li both give the same two categories.
        assertEquals(Arrays.asList("Sights", "Cafes and restaurants"), type(easy, ""));
        assertEquals(Arrays.asList("Sights", "Cafes and restaurants"), type(easy, "li"));

        assertEquals(Arrays.asList("Cafe Linden", "Linden Street", "Linden Street 5", "Linden Street 11"), type(easy, "linden"));
        // The four hits are also stored in the search table in the same order, so index 2 is the
        // third hit.
        SparseArray<HashMap<String, String>> kept = new EasySearchDb(easy).select(new String[]{"name", "latitude"});
        assertEquals(4, kept.size());
        assertEquals("Linden Street 5", kept.get(2).get("name"));

        tap(easy, "Linden Street 5");
        // A tap closes the search box and shows the picked address as the single marker.
        assertEquals(View.GONE, easy.findViewById(R.id.easy_map_toolbar_search_view).getVisibility());
        assertEquals(1, markersOnMap(easy));
        LatLng point = map(easy).get(0).markers.get(0).getPosition();
        // The coordinates are joined as doubles, so any change in precision or rounding breaks the
        // comparison.
        assertEquals("50.0082 10.0195", point.latitude + " " + point.longitude);

        shadowOf(easy).clickMenuItem(R.id.action_bar_search);
        // The tapped hit is now the only history entry shown for an empty box.
        assertEquals(Arrays.asList("Linden Street 5"), type(easy, ""));
    }

    @Test
    public void aLatLonPairACategoryAndAPointAreHitsEachTapOpensItAndTheHistoryKeepsTheLastTwo() throws Exception {
        TestGuide.firstRun(false);
        EasyMapActivity easy = openSearch(false);
        // A latitude and longitude separated by a space come back as one hit, written with a
        // comma.
        assertEquals(Arrays.asList("50.0105,10.0148"), type(easy, "50.0105 10.0148"));
        tap(easy, "50.0105,10.0148");
        LatLng point = map(easy).get(0).markers.get(0).getPosition();
        assertEquals("50.0105 10.0148", point.latitude + " " + point.longitude);

        shadowOf(easy).clickMenuItem(R.id.action_bar_search);
        assertEquals(Arrays.asList("Museums", "City Museum", "Railway Museum"), type(easy, "mus"));
        // Tapping the category hit puts its three points on the map.
        tap(easy, "Museums");
        assertEquals(3, markersOnMap(easy));

        shadowOf(easy).clickMenuItem(R.id.action_bar_search);
        type(easy, "mus");
        tap(easy, "City Museum");
        easy.findViewById(R.id.super_map_switcher_list).performClick();
        // Tapping a single point leaves only that point in the list view.
        assertEquals(Arrays.asList("City Museum"), rows(easy.lv));

        shadowOf(easy).clickMenuItem(R.id.action_bar_search);
        // The history lists the newest pick first and shows two entries here; the coordinate pick
        // is no longer among them.
        assertEquals(Arrays.asList("City Museum", "Museums"), type(easy, ""));
    }

    @Test
    public void onlineALongQueryAsksTheGeocoderTheGuidesLanguagePicksBingOrYandex() throws Exception {
        server = TestGuide.startServer();
        System.setProperty("bing.key", "test-key");
        TestGuide.firstRun(false);
        EasyMapActivity easy = openSearch(true);
        assertEquals(Arrays.asList("Cafe Linden", "Linden Street", "Linden Street 5", "Linden Street 11"), type(easy, "linden"));
        // Online, the short query still gives the four local hits, while the full address comes
        // back as a single hit in the geocoder's format.
        assertEquals(Arrays.asList("Linden Street 5, 20400 Aldenburg"), type(easy, "Linden Street 5"));
        // With the guide's language set to ru, the next answer comes back in a different address
        // format.
        new MyPreferencesManager(easy).saveStringPreferences("start_default_language", "ru");
        assertEquals(Arrays.asList("Examplia, Aldenburg, Linden Street, 11"), type(easy, "Linden Street 11"));
        tap(easy, "Examplia, Aldenburg, Linden Street, 11");
        LatLng point = map(easy).get(0).markers.get(0).getPosition();
        // The marker sits at the coordinates of the geocoded address.
        assertEquals("50.0089 10.0178", point.latitude + " " + point.longitude);
    }

    @Test
    public void keyboardSearchShowsEveryHitOnTheMapAndACategoryChosenAfterItShowsItsOwnMarkers() throws Exception {
        TestGuide.firstRun(false);
        EasyMapActivity easy = openSearch(false);
        type(easy, "linden");
        EditText box = easy.findViewById(R.id.easy_map_toolbar_search_view);
        // The editor's search action hides the box and puts all four hits on the map.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(TestGuide.waitFor(() -> box.getVisibility() == View.GONE));
        assertEquals(4, markersOnMap(easy));

        easy.findViewById(R.id.super_map_switcher_list).performClick();
        assertEquals(Arrays.asList("Cafe Linden", "Linden Street", "Linden Street 5", "Linden Street 11"), rows(easy.lv));
        // Choosing a category after the keyboard search replaces the four hits with that
        // category's own three points.
        easy.upButton.performClick();
        row(easy.lv, "Eat and drink").performClick();
        row(easy.lv, "Cafes and restaurants").performClick();
        assertEquals(Arrays.asList("Cafe Linden", "River Bistro", "Bakery at the Gate"), rows(easy.lv));
    }
}
