/*
 * Robolectric tests of offline routing: a foot route from a marker's info window, a car route
 * built in RoutingActivity from my location to a searched point, a start location outside the map,
 * and a route drawn when the stored map size is empty. The expected lengths come from routeKm,
 * which loads the same installed graph with GraphHopper and formats the distance as the panel
 * does, so the tests compare strings. A check against the other vehicle's length shows that the
 * chosen vehicle reached the router. Opening the map, tapping markers and counting layers use
 * OfflineMapTest's helpers.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.TipTabActivity;
import com.graphhopper.GHRequest;
import com.graphhopper.GraphHopper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineRouteTest {

    /** The route's length as the panel shows it, computed by GraphHopper on the installed graph. */
    static String routeKm(String vehicle, double fromLat, double fromLon, double toLat, double toLon) {
        // Loads the graph directory that the app installs on external storage, so the expected
        // route uses the same data as the app.
        GraphHopper hopper = new GraphHopper().forMobile();
        hopper.load(new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap204-gh").getAbsolutePath());
        // Bidirectional A* with the fastest weighting for the given vehicle; getDistance gives
        // metres.
        double metres = hopper.route(new GHRequest(fromLat, fromLon, toLat, toLon).setAlgorithm("astarbi")
                .setWeighting("fastest").setVehicle(vehicle).setLocale(Locale.US)).getDistance();
        // Metres to kilometres at two decimals, so for example 1234.5 m becomes "1.23 km".
        return String.format("%.2f", metres / 1000) + " km";
    }

    static String shownRoute(MapOsmForgeFragment fragment) throws Exception {
        // The route is computed asynchronously, so this waits until the panel is visible and holds
        // a length before reading it.
        assertTrue(TestGuide.waitFor(() -> fragment.routingInfo.getVisibility() == View.VISIBLE
                && fragment.routingSize.getText().length() > 0));
        return fragment.routingSize.getText().toString();
    }

    /**
     * Opens the button's choice dialog, clicks the entry at the given position, and idles the main
     * looper so the choice takes effect.
     */
    static void choose(View button, int item) {
        button.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void footRouteFromTheInfoWindowIsDrawnWithItsLengthAndDeleted() throws Exception {
        MapActivityTest.setMyLocation(50.0045, 10.0060);
        MapOsmForgeFragment fragment = OfflineMapTest.offlineMap(TestGuide.firstRun(false), "Sights");
        OfflineMapTest.tap(fragment, OfflineMapTest.marker(fragment, 50.0105, 10.0148));
        // Entry 0 gives the foot route; the two asserts below check this against both vehicles.
        choose(fragment.superMapActivity.findViewById(R.id.info_window_routing), 0);

        String shown = shownRoute(fragment);
        assertEquals(routeKm("foot", 50.0045, 10.0060, 50.0105, 10.0148), shown);
        assertNotEquals(routeKm("car", 50.0045, 10.0060, 50.0105, 10.0148), shown);
        // A route is drawn as one Polyline layer.
        assertEquals(1, OfflineMapTest.count(fragment.mapView, Polyline.class));

        // The delete icon removes the line and hides the routing panel.
        fragment.deleteIcon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, OfflineMapTest.count(fragment.mapView, Polyline.class));
        assertEquals(View.GONE, fragment.routingInfo.getVisibility());
    }

    @Test
    public void getDirectionsByCarFromMyLocationToASearchedPointDrawsTheCarRoute() throws Exception {
        MapActivityTest.setMyLocation(50.0045, 10.0060);
        // the main menu's "Directions": the favourites' offline map opens the directions for request 174
        FavoriteMapActivity favorites = (FavoriteMapActivity) MapActivityTest.openFromMenu(TestGuide.firstRun(false), "Directions");
        // The first started activity is TipTabActivity. Reading it here takes it off the queue, so
        // the next call returns RoutingActivity.
        assertEquals(TipTabActivity.class.getName(), shadowOf(favorites).getNextStartedActivityForResult().intent.getComponent().getClassName());
        ShadowActivity.IntentForResult started = shadowOf(favorites).getNextStartedActivityForResult();
        assertEquals(RoutingActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(174, started.requestCode);
        Intent directions = started.intent;
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, directions).setup().get();
        assertEquals("Directions", routing.getSupportActionBar().getTitle().toString());
        // backToMainMenu must be set, because this request came from the main menu.
        assertTrue(directions.getBooleanExtra("backToMainMenu", false));

        // Without a start point the screen stays open and shows a dialog saying that the From
        // field is required.
        routing.findViewById(R.id.routing_generate_route).performClick();
        assertFalse(routing.isFinishing());
        assertEquals("\"" + routing.getString(R.string.routing_from) + "\" - " + routing.getString(R.string.field_is_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Car is chosen before the points, and the final asserts compare against the car length.
        routing.findViewById(R.id.routing_car_radio).performClick();
        choose(routing.findViewById(R.id.routing_start_point), 0);
        // Entry 0 takes my location. The text drops the trailing zero, so 10.0060 is shown as
        // "10.006".
        assertEquals("50.0045, 10.006", ((Button) routing.findViewById(R.id.routing_start_point)).getText().toString());

        // Entry 1 starts SearchActivity for a result, which is built from that intent below.
        choose(routing.findViewById(R.id.routing_end_point), 1);
        Intent searchIntent = shadowOf(routing).getNextStartedActivityForResult().intent;
        Activity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.search_poi_edit_text)).setText("Town");
        ListView hits = (ListView) search.findViewById(R.id.search_poi_listview);
        assertTrue(TestGuide.waitFor(() -> hits.getAdapter() != null && hits.getAdapter().getCount() == 1));
        hits.getAdapter().getView(0, null, hits).performClick();
        // The search result is handed back by hand, because the shadow does not deliver results
        // between separately built activities.
        shadowOf(routing).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("Old Town Hall", ((Button) routing.findViewById(R.id.routing_end_point)).getText().toString());

        routing.findViewById(R.id.routing_generate_route).performClick();
        // With both points set, generating the route ends the screen. Its result goes to the
        // favourites map, which draws the route.
        assertTrue(routing.isFinishing());
        shadowOf(favorites).receiveResult(directions, Activity.RESULT_OK, shadowOf(routing).getResultIntent());
        String shown = shownRoute(favorites.mapOsmForgeFragment);
        assertEquals(routeKm("car", 50.0045, 10.0060, 50.0105, 10.0148), shown);
        assertNotEquals(routeKm("foot", 50.0045, 10.0060, 50.0105, 10.0148), shown);
    }

    @Test
    public void myLocationOutsideTheMapStartsAtTheCentreWithItsMessage() throws Exception {
        TestGuide.firstRun(false);
        // This location lies outside the offline map's area.
        MapActivityTest.setMyLocation(50.05, 10.05);
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class).setup().get();
        choose(routing.findViewById(R.id.routing_start_point), 0);
        assertEquals(routing.getString(R.string.location_outside_the_map), ShadowToast.getTextOfLatestToast());
        // The start point falls back to these fixed coordinates, and a toast explains why.
        assertEquals("50.01, 10.015", ((Button) routing.findViewById(R.id.routing_start_point)).getText().toString());
    }

    @Test
    public void aRouteIsDrawnWhenTheSettingsGaveNoMapSize() throws Exception {
        MapActivityTest.setMyLocation(50.0045, 10.0060);
        Activity main = TestGuide.firstRun(false);
        // An empty stored map size must still let the route be computed and drawn.
        new MyPreferencesManager(main).saveStringPreferences("offline_map_file_size_v2", "");
        MapOsmForgeFragment fragment = OfflineMapTest.offlineMap(main, "Sights");
        OfflineMapTest.tap(fragment, OfflineMapTest.marker(fragment, 50.0105, 10.0148));
        choose(fragment.superMapActivity.findViewById(R.id.info_window_routing), 0);
        String shown = shownRoute(fragment);
        assertEquals(routeKm("foot", 50.0045, 10.0060, 50.0105, 10.0148), shown);
    }
}
