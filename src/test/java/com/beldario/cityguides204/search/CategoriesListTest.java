/*
 * One flow from the home menu's All categories row: the list screen must show the three categories
 * ordered by name, tapping a row must open that category's map, and the add menu item must start
 * the company form.
 */
package com.beldario.cityguides204.search;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.map_module.AddYourCompanyActivity;
import com.beldario.cityguides204.map_module.CategoriesListActivity;
import com.beldario.cityguides204.map_module.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.beldario.cityguides204.search.SearchActivityTest.firstRunAt;
import static com.beldario.cityguides204.search.SearchActivityTest.pressMenu;
import static com.beldario.cityguides204.search.SearchActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoriesListTest {

    @Test
    public void mainMenuCategoriesListsThemByNameOpensTheMapAndTheAddCompanyForm() throws Exception {
        Activity main = firstRunAt(50.0140, 10.0200);
        pressMenu(main, "All categories");
        // startNext takes the screen the menu row started.
        Activity categories = TestGuide.startNext();
        assertTrue(categories instanceof CategoriesListActivity);
        ListView list = (ListView) categories.findViewById(R.id.categories_list_listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Cafes and restaurants", text(list, 0, R.id.search_poi_categories_item_title));
        assertEquals("Museums", text(list, 1, R.id.search_poi_categories_item_title));
        assertEquals("Sights", text(list, 2, R.id.search_poi_categories_item_title));

        // Row 2 is Sights; its map must open with map id "1" and three points.
        list.getAdapter().getView(2, null, list).performClick();
        MapActivity map = (MapActivity) TestGuide.startNext();
        assertEquals("1", map.mapId);
        assertEquals(3, map.data.size());

        // clickMenuItem returns true only if the screen handled the item; the form is then the
        // next started activity.
        assertTrue(shadowOf(categories).clickMenuItem(R.id.categories_add));
        Intent form = shadowOf(TestGuide.app()).getNextStartedActivity();
        assertEquals(AddYourCompanyActivity.class.getName(), form.getComponent().getClassName());
    }
}
