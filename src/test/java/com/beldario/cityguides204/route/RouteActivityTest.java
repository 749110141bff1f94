/*
 * Robolectric tests of the routes screen itself: creating days with the picker, deleting and
 * renumbering them, opening a day's map, saving a point into a chosen day, and the empty screen. A
 * server runs around each test. Most tests reach RouteActivity through the main menu; some build
 * it directly. A RouteActivity built with is_selectable_action and server_id is the day-picking
 * mode: a row click there saves a point into that day and finishes with RESULT_OK.
 */
package com.beldario.cityguides204.route;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.route.AllPointsMapActivity;
import com.beldario.cityguides204.map_module.route.RouteActivity;
import com.beldario.cityguides204.map_module.route.RouteMapActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestGuide.startServer();
    }

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    @Test
    public void daysAreCreatedListedAndADeletedDayRenumbersTheRest() throws Exception {
        Activity routes = RouteScreens.openRoutes().get();
        // With the test server's ready plans the download button is shown; the empty-screen test
        // sets things up so it is gone.
        assertEquals(View.VISIBLE, routes.findViewById(R.id.route_download).getVisibility());

        RouteScreens.pickDays(routes, 3);
        ListView list = routes.findViewById(R.id.route_listview);
        assertEquals(Arrays.asList("Day 1", "Day 2", "Day 3"), RouteScreens.column(list, R.id.route_item_name));
        assertEquals(Arrays.asList("0", "0", "0"), RouteScreens.column(list, R.id.route_item_points_counter));
        // A day with no points shows "-:--" for its walking time.
        assertEquals("-:--", RouteScreens.column(list, R.id.route_item_foot_time).get(0));

        // Long-pressing position 1 (Day 2 of three) asks first. After positive, the remaining two
        // are named Day 1 and Day 2, not Day 1 and Day 3.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        RouteScreens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Day 1", "Day 2"), RouteScreens.column(list, R.id.route_item_name));

        // After the renumbering, position 1 is the old Day 3. The started RouteMapActivity gets
        // the new name "Day 2" as its title.
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(routes).getNextStartedActivity();
        assertEquals(RouteMapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Day 2", open.getStringExtra("title"));

        // ten days, a point in the last: deleting the first keeps that point in the last day
        RouteScreens.pickDays(routes, 10);
        // Going from two days to ten appends eight without a dialog. The picking screen then puts
        // its point into row 9, the tenth day.
        Intent pick = new Intent(TestGuide.app(), RouteActivity.class)
                .putExtra("is_selectable_action", true).putExtra("server_id", "20403");
        ((ListView) Robolectric.buildActivity(RouteActivity.class, pick).setup().get().findViewById(R.id.route_listview))
                .performItemClick(null, 9, 0);
        // Deleting position 0 leaves nine days. The point that was in the tenth is counted in the
        // new ninth: eight "0" and a final "1".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        RouteScreens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Day 1", "Day 2", "Day 3", "Day 4", "Day 5", "Day 6", "Day 7", "Day 8", "Day 9"),
                RouteScreens.column(list, R.id.route_item_name));
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "0", "0", "1"), RouteScreens.column(list, R.id.route_item_points_counter));
    }

    @Test
    public void fewerDaysRemoveTheLastOnlyAfterConfirmationAndMoreDaysAreAppended() throws Exception {
        ActivityController<Activity> screen = RouteScreens.openRoutes();
        // Plan 0 gives two days of 3 points each.
        RouteScreens.downloadPlan(screen, 0);
        Activity routes = screen.get();
        ListView list = routes.findViewById(R.id.route_listview);
        assertEquals(Arrays.asList("3", "3"), RouteScreens.column(list, R.id.route_item_points_counter));

        RouteScreens.pickDays(routes, 1);
        // Fewer days ask before dropping the last. Negative leaves both days, so the same pick is
        // repeated for the positive case.
        RouteScreens.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Day 1", "Day 2"), RouteScreens.column(list, R.id.route_item_name));
        RouteScreens.pickDays(routes, 1);
        RouteScreens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("3"), RouteScreens.column(list, R.id.route_item_points_counter));

        // More days are appended empty after the kept one, giving counters 3, 0, 0 with no dialog.
        RouteScreens.pickDays(routes, 3);
        assertEquals(Arrays.asList("Day 1", "Day 2", "Day 3"), RouteScreens.column(list, R.id.route_item_name));
        assertEquals(Arrays.asList("3", "0", "0"), RouteScreens.column(list, R.id.route_item_points_counter));
    }

    @Test
    public void withoutReadyPlansTheEmptyScreenOffersToCreateDays() throws Exception {
        TestGuide.firstRun(true);
        // The preference is saved as 0 before the activity is built. The routes screen then hides
        // the download button and shows the tip layout.
        new MyPreferencesManager(TestGuide.app()).saveIntPreferences("is_have_guide", 0);
        Activity routes = Robolectric.buildActivity(RouteActivity.class).setup().get();
        assertEquals(View.GONE, routes.findViewById(R.id.route_download).getVisibility());
        assertEquals(View.VISIBLE, routes.findViewById(R.id.route_tip_layout).getVisibility());
        // The tip's create button shows a dialog, checked only for being on screen.
        routes.findViewById(R.id.route_tip_create).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPointIsSavedIntoThePickedDay() throws Exception {
        RouteScreens.pickDays(RouteScreens.openRoutes().get(), 2);
        // Two days exist first. The picking screen's click on row 1 saves into the second day and
        // closes with RESULT_OK.
        Intent pick = new Intent(TestGuide.app(), RouteActivity.class)
                .putExtra("is_selectable_action", true).putExtra("server_id", "20403");
        Activity routes = Robolectric.buildActivity(RouteActivity.class, pick).setup().get();
        ListView list = routes.findViewById(R.id.route_listview);
        list.performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(routes).getResultCode());
        assertTrue(routes.isFinishing());
        assertEquals(Arrays.asList("0", "1"), RouteScreens.column(list, R.id.route_item_points_counter));
    }

    @Test
    public void theMapCircleShowsEveryDaysPoints() throws Exception {
        ActivityController<Activity> screen = RouteScreens.openRoutes();
        RouteScreens.downloadPlan(screen, 0);
        screen.get().findViewById(R.id.route_map_circle).performClick();
        // The map circle opens AllPointsMapActivity. Its list view holds every point of both
        // plan-0 days, 2 × 3 = 6 rows.
        Activity map = RouteScreens.next().get();
        assertTrue(map instanceof AllPointsMapActivity);
        map.findViewById(R.id.super_map_switcher_list).performClick();
        ListView list = map.findViewById(R.id.map_listView);
        assertEquals(6, RouteScreens.rows(list).size());
    }
}
