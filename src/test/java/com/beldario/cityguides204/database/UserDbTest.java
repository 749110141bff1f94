/*
 * Checks that the route and route-point helpers can write and read rows when a different helper
 * opened the shared user database file first. A search-history helper is created and closed first.
 * A route row is then inserted and read back to get its generated id. That id links a route point,
 * whose row is read back ordered by my_order.
 */
package com.beldario.cityguides204.database;

import android.app.Activity;
import android.content.ContentValues;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserDbTest {

    @Test
    public void routeHelpersStoreAfterAnotherHelperCreatedTheUserDatabase() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // user_db.sqlite is created by a helper of another table
        new EasySearchHistoryDb(activity).closeDatabase();

        RouteDbHelper routes = new RouteDbHelper(activity);
        ContentValues route = new ContentValues();
        route.put("name", "Day 1");
        route.put("type", "user");
        route.put("app_id", "204");
        routes.insert(route);
        SparseArray<HashMap<String, String>> routeRows = routes.select(new String[]{"id", "name"}, "app_id=?", new String[]{"204"});
        routes.closeDatabase();
        assertEquals(1, routeRows.size());
        assertEquals("Day 1", routeRows.get(0).get("name"));
        // The id comes back as a string in the row map, so it can be put straight into the point's
        // map_id and route_id.
        String routeId = routeRows.get(0).get("id");

        RoutePointsDbHelper points = new RoutePointsDbHelper(activity);
        ContentValues point = new ContentValues();
        point.put("name", "Town hall");
        point.put("latitude", "52.5");
        point.put("longitude", "13.4");
        point.put("server_id", "77");
        point.put("map_id", routeId);
        point.put("route_id", routeId);
        point.put("my_order", 0);
        points.insert(point);
        assertEquals(1, points.getCount());
        // columns is the helper's own static column list, so the returned row carries server_id as
        // well as name.
        SparseArray<HashMap<String, String>> pointRows = points.select(RoutePointsDbHelper.columns, "map_id=?", new String[]{routeId}, "my_order ASC");
        points.closeDatabase();
        assertEquals(1, pointRows.size());
        assertEquals("Town hall", pointRows.get(0).get("name"));
        assertEquals("77", pointRows.get(0).get("server_id"));
    }
}
