/*
 * Robolectric tests of a route plan's day: walking distances between consecutive points, the order
 * of a day's points, and what happens when the offline graph is missing. setUp starts the local
 * server, opens the route list and downloads the first plan. openFirstDay opens day 0 and switches
 * it to the list view. calculate runs the service that the opening started and waits until its
 * completion receiver is gone. Expected distances are recomputed with GraphHopper on the same
 * installed graph and formatted as the screens format them.
 */
package com.beldario.cityguides204.route;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.map_module.route.CalcRouteService;
import com.beldario.cityguides204.map_module.route.RouteActivity;
import com.beldario.cityguides204.map_module.route.RouteCalcService;
import com.graphhopper.GHRequest;
import com.graphhopper.GraphHopper;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalcRouteTest {

    private HttpServer server;
    /**
     * Kept as a controller so RouteScreens.returnTo can bring the route list back after a day
     * screen.
     */
    private ActivityController<Activity> routes;

    @Before
    public void setUp() throws Exception {
        server = TestGuide.startServer();
        routes = RouteScreens.openRoutes();
        RouteScreens.downloadPlan(routes, 0);
    }

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    private Activity openFirstDay() {
        ((ListView) routes.get().findViewById(R.id.route_listview)).performItemClick(null, 0, 0);
        Activity day = RouteScreens.next().get();
        // Switches the day to its list, where the distance column is shown.
        day.findViewById(R.id.super_map_switcher_list).performClick();
        return day;
    }

    /** The day's walking distances: the service the opening started runs until its broadcast is handled. */
    private static void calculate() throws Exception {
        // Exactly one service must have started, and it must be CalcRouteService; the call runs
        // it.
        assertEquals(Arrays.asList(CalcRouteService.class.getName()), RouteScreens.runStartedServices());
        // Waits until no receiver for the completion action is left, which the test takes to mean
        // the result was handled. The wait's result is not asserted.
        TestGuide.waitFor(() -> shadowOf(TestGuide.app()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE")));
    }

    /** The foot distance GraphHopper gives on the installed graph, in metres. */
    private static double walk(GraphHopper graph, double[] from, double[] to) {
        // Only the vehicle is set, so the router's default algorithm and weighting apply.
        return graph.route(new GHRequest(from[0], from[1], to[0], to[1]).setVehicle("foot")).getDistance();
    }

    @Test
    public void walkingDistancesBetweenConsecutivePointsAreComputedStoredAndShown() throws Exception {
        Activity day = openFirstDay();
        calculate();

        GraphHopper graph = new GraphHopper().forMobile();
        graph.load(new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap204-gh").getPath());
        double[] hall = {50.0105, 10.0148}, fountain = {50.0098, 10.0160}, tower = {50.0165, 10.0062};
        // Three points give two legs, so the last row's distance below is empty.
        double first = walk(graph, hall, fountain), second = walk(graph, fountain, tower);
        // "#.##" keeps up to two decimals and drops trailing zeros: 123.456 becomes "123.46" and
        // 120.0 becomes "120".
        DecimalFormat df = new DecimalFormat("#.##");
        ListView list = day.findViewById(R.id.map_listView);
        assertEquals(Arrays.asList(df.format(first) + " m.", df.format(second) + " m.", ""), RouteScreens.column(list, R.id.route_day_distance));
        // The day's total is the sum of the legs in kilometres; for example, 420.5 + 800 m gives
        // "1.22". The day header adds "km." and the route list adds "km".
        String km = df.format((first + second) / 1000);
        assertEquals(km + " km.", ((TextView) day.findViewById(R.id.route_listview_header_distance)).getText().toString());

        List<String> days = RouteScreens.column(RouteScreens.returnTo(routes).findViewById(R.id.route_listview), R.id.route_item_distance);
        assertEquals(km + " km", days.get(0));
        // Once distances are known, the foot time is no longer the "-:--" placeholder.
        assertNotEquals("-:--", RouteScreens.column(routes.get().findViewById(R.id.route_listview), R.id.route_item_foot_time).get(0));
    }

    @Test
    public void theOrderServicePutsADaysPointsInTheirShortestWalkingOrder() throws Exception {
        // A second plan is downloaded, and its first item is picked in selectable mode for the
        // given server id.
        RouteScreens.downloadPlan(routes, 1);
        Intent pick = new Intent(TestGuide.app(), RouteActivity.class)
                .putExtra("is_selectable_action", true).putExtra("server_id", "20405");
        ((ListView) Robolectric.buildActivity(RouteActivity.class, pick).setup().get().findViewById(R.id.route_listview))
                .performItemClick(null, 0, 0);
        RouteScreens.returnTo(routes);
        Activity day = openFirstDay();
        calculate();
        // 3.07 km walked in this order
        assertEquals(Arrays.asList("City Museum", "Riverside Art Gallery", "River Bistro", "Railway Museum"),
                RouteScreens.column(day.findViewById(R.id.map_listView), R.id.route_day_name));

        // The ordering service gets its map id from the day's "url" extra.
        day.startService(new Intent(day, RouteCalcService.class).putExtra("mapId", day.getIntent().getStringExtra("url")));
        assertEquals(Arrays.asList(RouteCalcService.class.getName()), RouteScreens.runStartedServices());
        // The order is read only after the completion broadcast has been sent.
        assertTrue(TestGuide.waitFor(() -> shadowOf(TestGuide.app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.beldario.CALC_MARKERS_ORDER_COMPLETE".equals(i.getAction()))));
        RouteScreens.returnTo(routes);
        // the shortest of the 24 orders, 2.51 km
        assertEquals(Arrays.asList("Railway Museum", "City Museum", "Riverside Art Gallery", "River Bistro"),
                RouteScreens.column(openFirstDay().findViewById(R.id.map_listView), R.id.route_day_name));
    }

    @Test
    public void withoutTheOfflineMapDistancesStayEmptyAndAreTriedAgainOnTheNextOpening() throws Exception {
        // Without the graph directory, no walking distance can be computed.
        FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap204-gh"));
        Activity day = openFirstDay();
        calculate();
        // Missing distances show as 0 m, and the header total as 0 km.
        assertEquals(Arrays.asList("0 m.", "0 m.", ""), RouteScreens.column(day.findViewById(R.id.map_listView), R.id.route_day_distance));
        assertEquals("0 km.", ((TextView) day.findViewById(R.id.route_listview_header_distance)).getText().toString());

        RouteScreens.returnTo(routes);
        openFirstDay();
        // The next opening starts CalcRouteService again, so the distances are computed again.
        assertEquals(Arrays.asList(CalcRouteService.class.getName()), RouteScreens.runStartedServices());
    }
}
