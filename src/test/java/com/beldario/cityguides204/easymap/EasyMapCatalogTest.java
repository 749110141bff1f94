/*
 * Drives the easy map's catalogue: categories, sub-categories and their points on the list, and
 * the same points as markers on the online map. openEasyMap reaches the screen through the
 * invitation screen's Next button. rows and row read and tap list entries beneath the up-button
 * header. map and markersOnMap fetch the online map asynchronously and count its markers. The
 * helpers are static so the other easy-map tests can reuse them.
 */
package com.beldario.cityguides204.easymap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.invitation.NotificationSettingsActivity;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EasyMapCatalogTest {

    /**
     * The easy map as the app opens it: NotificationSettingsActivity's Next (the screen opened
     * without "from_settings", as on its first-run path) starts it with map_trigger online_map.
     */
    static EasyMapActivity openEasyMap() {
        Activity offers = Robolectric.buildActivity(NotificationSettingsActivity.class,
                new Intent(TestGuide.app(), NotificationSettingsActivity.class)).setup().get();
        offers.findViewById(R.id.invitation_next_button).performClick();
        return (EasyMapActivity) TestGuide.startNext();
    }

    /** The titles of the list's rows (categories or markers), without the up-button header. */
    static List<String> rows(ListView lv) {
        // The ListView's adapter wraps the real one because of the up-button header; unwrapping it
        // makes positions start at the first category or marker.
        ListAdapter adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, lv);
            TextView title = row.findViewById(R.id.search_poi_categories_item_title);
            // Category rows and marker rows use different title views, so the category title is
            // tried first and the contact title is the fallback.
            titles.add((title != null ? title : (TextView) row.findViewById(R.id.contacts_listview_title)).getText().toString());
        }
        return titles;
    }

    static View row(ListView lv, String title) {
        ListAdapter adapter = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        // A title that is missing from the list gives indexOf -1, which is passed straight to
        // getView.
        return adapter.getView(rows(lv).indexOf(title), null, lv);
    }

    /** The markers the online map holds. */
    static List<GoogleMap> map(Activity activity) throws Exception {
        List<GoogleMap> map = new ArrayList<>();
        ((MapView) activity.findViewById(R.id.map_fragment_mymap)).getMapAsync(map::add);
        TestGuide.waitFor(() -> !map.isEmpty());
        return map;
    }

    static int markersOnMap(Activity activity) throws Exception {
        // Only the first delivered map is read.
        return map(activity).get(0).markers.size();
    }

    @Test
    public void catalogOpensSubCategoriesThenMarkersOnListAndMapAndUpGoesBackALevel() throws Exception {
        TestGuide.firstRun(false);
        EasyMapActivity easy = openEasyMap();
        easy.findViewById(R.id.super_map_switcher_list).performClick();
        assertEquals(Arrays.asList("Eat and drink", "See and visit"), rows(easy.lv));
        // The up button stays hidden at the top level and appears once a category is opened.
        assertEquals(View.GONE, easy.upButton.getVisibility());

        row(easy.lv, "See and visit").performClick();
        assertEquals(Arrays.asList("Museums", "Sights"), rows(easy.lv));
        assertEquals(View.VISIBLE, easy.upButton.getVisibility());
        row(easy.lv, "Sights").performClick();
        assertEquals(Arrays.asList("Old Town Hall", "Castle Hill Tower", "Market Fountain"), rows(easy.lv));

        // Switching to the circle view shows the three Sights points of the open sub-category as
        // markers.
        easy.findViewById(R.id.super_map_circle).performClick();
        assertEquals(3, markersOnMap(easy));

        easy.findViewById(R.id.super_map_switcher_list).performClick();
        // Each up press goes back one level: from markers to sub-categories, then to the top
        // categories.
        easy.upButton.performClick();
        assertEquals(Arrays.asList("Museums", "Sights"), rows(easy.lv));
        easy.upButton.performClick();
        assertEquals(Arrays.asList("Eat and drink", "See and visit"), rows(easy.lv));
    }

    @Test
    public void favouritesMenuShowsTheStarredPointsOrItsToastWhenThereAreNone() throws Exception {
        TestGuide.firstRun(false);
        EasyMapActivity easy = openEasyMap();
        shadowOf(easy).clickMenuItem(R.id.action_bar_favorites);
        // With no starred point, the favourites action shows only the empty-favourites toast.
        assertEquals(easy.getString(R.string.favorites_empty), ShadowToast.getTextOfLatestToast());

        easy.findViewById(R.id.super_map_switcher_list).performClick();
        row(easy.lv, "Eat and drink").performClick();
        row(easy.lv, "Cafes and restaurants").performClick();
        // The star on River Bistro's row marks it, so the favourites list and then the online map
        // show just that one point.
        row(easy.lv, "River Bistro").findViewById(R.id.contacts_listview_favorite_button).performClick();
        shadowOf(easy).clickMenuItem(R.id.action_bar_favorites);
        assertEquals(Arrays.asList("River Bistro"), rows(easy.lv));
        easy.findViewById(R.id.super_map_switcher_online).performClick();
        assertEquals(1, markersOnMap(easy));
    }
}
