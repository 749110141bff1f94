/*
 * Robolectric tests of one day's map screen: reordering and deleting its points, adding points
 * from favorites or an attraction map, and route calculation. setUp starts the server and opens
 * the routes screen. openFirstDay clicks the day at position 0, builds the started day screen, and
 * switches it to list mode so rows can be read. The routes controller is reused later to bring the
 * day list back and read point counts.
 */
package com.beldario.cityguides204.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.route.AttractionsRouteMapActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {

    private HttpServer server;
    private ActivityController<Activity> routes;

    @Before
    public void setUp() throws Exception {
        server = TestGuide.startServer();
        routes = RouteScreens.openRoutes();
    }

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /** Day 1 of the routes screen opened, as the list. */
    private Activity openFirstDay() {
        ((ListView) routes.get().findViewById(R.id.route_listview)).performItemClick(null, 0, 0);
        // Builds and resumes the day screen from the intent the row click started.
        Activity day = RouteScreens.next().get();
        // The switcher shows the list, so map_listView has rows to read.
        day.findViewById(R.id.super_map_switcher_list).performClick();
        return day;
    }

    @Test
    public void aDayListsItsPointsInOrderAndUpDownAndLongPressChangeThem() throws Exception {
        RouteScreens.downloadPlan(routes, 0);
        ListView list = openFirstDay().findViewById(R.id.map_listView);
        assertEquals(Arrays.asList("Old Town Hall", "Market Fountain", "Castle Hill Tower"), RouteScreens.column(list, R.id.route_day_name));

        // Down on row 0 swaps Old Town Hall with Market Fountain. The main looper is advanced a
        // second so work the click posted has run before the rows are rebuilt.
        RouteScreens.rows(list).get(0).findViewById(R.id.route_day_order_down).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Market Fountain", "Old Town Hall", "Castle Hill Tower"), RouteScreens.column(list, R.id.route_day_name));
        // Up on row 2 moves Castle Hill Tower above Old Town Hall.
        RouteScreens.rows(list).get(2).findViewById(R.id.route_day_order_up).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Market Fountain", "Castle Hill Tower", "Old Town Hall"), RouteScreens.column(list, R.id.route_day_name));

        // A confirmed long press on the first row's main view deletes Market Fountain. The order
        // column then reads 1 and 2, so the remaining points are renumbered.
        RouteScreens.rows(list).get(0).findViewById(R.id.route_day_order_main).performLongClick();
        RouteScreens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Castle Hill Tower", "Old Town Hall"), RouteScreens.column(list, R.id.route_day_name));
        assertEquals(Arrays.asList("1", "2"), RouteScreens.column(list, R.id.route_day_order));
    }

    @Test
    public void addOffersFavoritesAndTheAttractionMapsWhoseRowsAddThePoint() throws Exception {
        RouteScreens.pickDays(routes.get(), 1);
        Activity day = openFirstDay();
        shadowOf(day).clickMenuItem(R.id.route_add);
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        // The add dialog lists Favorites followed by each attraction map in the test data.
        assertEquals(Arrays.asList("Favorites", "Sights", "Museums"), Arrays.asList(shadowOf(source).getItems()));
        // With no favorites yet, choosing Favorites shows a message instead of opening a screen.
        shadowOf(source).clickOnItem(0);
        assertEquals(day.getString(R.string.add_at_least_one_point_to_favorites),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(day).clickMenuItem(R.id.route_add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity sights = RouteScreens.next().get();
        assertTrue(sights instanceof AttractionsRouteMapActivity);
        sights.findViewById(R.id.super_map_switcher_list).performClick();
        ListView list = sights.findViewById(R.id.map_listView);
        // The row is found by its title rather than a fixed position in the attraction list.
        int row = RouteScreens.column(list, R.id.favorite_route_adapter_title).indexOf("Castle Hill Tower");
        View castle = RouteScreens.rows(list).get(row);
        // The first click adds the point to Day 1 and relabels the row "DAY 1". A second click is
        // refused with a message.
        castle.performClick();
        assertEquals("DAY 1", ((TextView) castle.findViewById(R.id.favorite_route_adapter_add)).getText().toString());
        castle.performClick();
        assertEquals(day.getString(R.string.point_already_added_to_route),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Back on the routes screen, Day 1 now counts the one added point.
        Activity days = RouteScreens.returnTo(routes);
        assertEquals(Arrays.asList("1"), RouteScreens.column(days.findViewById(R.id.route_listview), R.id.route_item_points_counter));

        // a third attraction map: its row opens with its own type
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(day.getDatabasePath(
                new Settings().getDbFileName(day, "test")).getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The row goes straight into map_list in the database file that Settings names for
            // "test". The add dialog, opened again, lists it fourth, and choosing index 3 passes
            // its type_id as the string "3".
            db.execSQL("INSERT INTO map_list (map_id, map_name, type_id, map_id_first) VALUES (4, 'Galleries', 3, 10)");
        }
        shadowOf(day).clickMenuItem(R.id.route_add);
        source = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Favorites", "Sights", "Museums", "Galleries"), Arrays.asList(shadowOf(source).getItems()));
        shadowOf(source).clickOnItem(3);
        assertEquals("3", RouteScreens.next().get().getIntent().getStringExtra("type_id"));
    }

    @Test
    public void calcRouteMenuDrawsEachLegAndTheTotal() throws Exception {
        RouteScreens.downloadPlan(routes, 0);
        Activity day = openFirstDay();
        // The offline switcher is chosen before the calc-route menu item is pressed.
        day.findViewById(R.id.super_map_switcher_offline).performClick();
        shadowOf(day).clickMenuItem(R.id.map_guide_calc_route);
        View loader = day.findViewById(R.id.map_osm_fragment_vector_routing_loader);
        TextView total = day.findViewById(R.id.map_osm_fragment_vector_routing_size);
        // Here waitFor's result is asserted. The loader must hide and the total must have text
        // before the format check.
        assertTrue(TestGuide.waitFor(() -> loader.getVisibility() == View.GONE && total.getText().length() > 0));
        // The total accepts a dot or a comma and two decimals: "0.45 km" passes the first branch,
        // "3,20 km" the second. A "0.05 km" or "0 km" total fails, and the failure shows the text.
        assertTrue(total.getText().toString(), total.getText().toString().matches("0[.,][1-9]\\d km|[1-9]\\d*[.,]\\d\\d km"));
    }
}
