/*
 * Robolectric tests of the ready-plan download screen, which is reached from the day-routes
 * screen. Before each test a test server starts and the routes screen opens through the main menu.
 * Its controller stays in routes, so days() can bring that screen back to the front after the
 * download screen covered it. plans() must only be called after the click that starts the download
 * screen, because it builds whatever activity was started next.
 */
package com.beldario.cityguides204.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadRouteTest {

    /**
     * Started before each test and stopped in tearDown; the app's requests during a test go to it.
     */
    private HttpServer server;
    /**
     * Kept as a controller, not an Activity, so days() can run the routes screen through its
     * pause-to-resume cycle again.
     */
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

    private ListView plans() throws Exception {
        // Builds and resumes the activity from the app's next started intent. Called before any
        // click, it would pick up a stale or missing intent.
        Activity download = RouteScreens.next().get();
        ListView list = download.findViewById(R.id.route_download_list);
        // The adapter is only checked for being set, and waitFor's result is ignored here. A list
        // that never fills then shows up as failed asserts on its rows.
        TestGuide.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private ListView days() {
        // Every call runs the lifecycle cycle again, so each read sees what the download screen
        // saved. Rows are rebuilt from the adapter each time.
        return RouteScreens.returnTo(routes).findViewById(R.id.route_listview);
    }

    @Test
    public void readyPlansAreListedAndOpeningOneMakesItsDaysAndPoints() throws Exception {
        routes.get().findViewById(R.id.route_download).performClick();
        ListView list = plans();
        assertEquals(Arrays.asList("Aldenburg in two days", "A museum day"), RouteScreens.column(list, R.id.route_download_item_title));
        assertEquals(Arrays.asList("Total days: 2", "Total days: 1"), RouteScreens.column(list, R.id.route_download_item_count));

        // No days exist yet, so opening row 0 shows no confirmation and the download screen
        // finishes at once. Its two days each get 3 points.
        RouteScreens.rows(list).get(0).findViewById(R.id.route_download_item_open).performClick();
        assertTrue(((Activity) list.getContext()).isFinishing());
        assertEquals(Arrays.asList("Day 1", "Day 2"), RouteScreens.column(days(), R.id.route_item_name));
        assertEquals(Arrays.asList("3", "3"), RouteScreens.column(days(), R.id.route_item_points_counter));
    }

    @Test
    public void openingAPlanOverExistingDaysReplacesThemOnlyAfterConfirmation() throws Exception {
        // Three empty days are created first, and the menu item stands in for the button. Opening
        // a plan now has something to overwrite, so a confirmation must appear.
        RouteScreens.pickDays(routes.get(), 3);
        shadowOf(routes.get()).clickMenuItem(R.id.route_download);
        ListView list = plans();
        RouteScreens.rows(list).get(1).findViewById(R.id.route_download_item_open).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getContext().getString(R.string.your_route_will_deleted), shadowOf(confirm).getMessage().toString());
        // Negative keeps the download screen open and the three empty days, each at "0".
        RouteScreens.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((Activity) list.getContext()).isFinishing());
        assertEquals(Arrays.asList("0", "0", "0"), RouteScreens.column(days(), R.id.route_item_points_counter));

        // The same row is clicked on the still-open download screen. Positive replaces the three
        // days with plan 1's single day of 3 points.
        RouteScreens.rows(list).get(1).findViewById(R.id.route_download_item_open).performClick();
        RouteScreens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Day 1"), RouteScreens.column(days(), R.id.route_item_name));
        assertEquals(Arrays.asList("3"), RouteScreens.column(days(), R.id.route_item_points_counter));
    }
}
