/*
 * One test of the coordinates tab: two invalid entries must each show a toast and neither finish
 * the screen nor save a point, then a valid entry finishes with the coordinates, saves them as a
 * named user point and reaches the map. The search helper fills the whole and fractional parts of
 * latitude and longitude and presses the search button.
 */
package com.beldario.cityguides204.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.map_module.MapActivity;
import com.beldario.cityguides204.map_module.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.beldario.cityguides204.search.AddressSearchTest.userPoints;
import static com.beldario.cityguides204.search.SearchActivityTest.firstRunAt;
import static com.beldario.cityguides204.search.SearchActivityTest.pressMenu;
import static com.beldario.cityguides204.search.SearchActivityTest.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchCoordinatesTest {

    /** Types the four parts of the coordinates tab and presses its search button. */
    static void search(Activity search, String lat, String latFraction, String lon, String lonFraction) {
        ((EditText) search.findViewById(R.id.search_coordinates_latitude_start1)).setText(lat);
        ((EditText) search.findViewById(R.id.search_coordinates_latitude_end1)).setText(latFraction);
        ((EditText) search.findViewById(R.id.search_coordinates_longitude_start1)).setText(lon);
        ((EditText) search.findViewById(R.id.search_coordinates_longitude_end1)).setText(lonFraction);
        // Whole and fractional parts sit in separate fields: "50" and "0115" mean 50.0115.
        search.findViewById(R.id.search_coordinates_search).performClick();
    }

    @Test
    public void coordinatesBecomeTheUsersPointShownOnTheMapAndInvalidOnesShowTheirToast() throws Exception {
        Activity main = firstRunAt(50.0140, 10.0200);
        pressMenu(main, "Search");
        MapActivity map = (MapActivity) TestGuide.startNext();
        SearchActivity search = (SearchActivity) TestGuide.startNext();
        search.findViewById(R.id.search_switch_to_coordinates).performClick();
        // Idling runs work the tab switch posted before the fields are filled.
        shadowOf(Looper.getMainLooper()).idle();

        // Empty latitude parts give the latitude toast.
        search(search, "", "", "10", "0125");
        assertEquals("Invalid latitude", ShadowToast.getTextOfLatestToast());
        // A bare "-" with an empty fraction is an invalid longitude.
        search(search, "50", "0115", "-", "");
        assertEquals("Invalid longitude", ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        // Neither bad entry saved a user point.
        assertEquals(0, userPoints(search).size());

        search(search, "50", "0115", "10", "0125");
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(50.0115, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(10.0125, result.getDoubleExtra("longitude", 0), 1e-9);
        // The saved point is named with both values joined by ", " and shares its server id with
        // the result.
        assertEquals("50.0115, 10.0125", userPoints(search).get(0).get("name"));
        assertEquals(result.getStringExtra("search_server_id"), userPoints(search).get(0).get("server_id"));

        returnResult(map, search);
        // After the result is passed on, the map holds exactly this one point under the same name.
        assertEquals(1, map.data.size());
        assertEquals("50.0115, 10.0125", map.data.get(0).get("name"));
    }
}
