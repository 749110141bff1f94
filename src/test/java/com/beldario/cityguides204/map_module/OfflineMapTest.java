/*
 * Robolectric tests of the offline map screen: its tile layer and point markers, selecting a
 * marker and the info window, a long press adding a point, deleting and downloading the map file,
 * download progress of unknown size, the map-type setting, the paid-map dialog, a stop and
 * restart, and a search hit without coordinates. The static helpers are also used by
 * OfflineRouteTest. touch waits for drawn before sending events, so pixel coordinates match the
 * frame the user would see, and tap gets its pixel from the marker's projection. tearDown undoes
 * the locale change of the paid-map test and stops the server that the download tests start.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.easymap.EasyMapDrawerTest;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    /**
     * Captured when the test instance is built, so tearDown can undo
     * Locale.setDefault(Locale.GERMANY); without it, later tests would format numbers and
     * lowercase strings in German.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Stays null in tests that start no server; tearDown passes it to TestGuide.stopServer either
     * way.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TestGuide.stopServer(server);
    }

    /** The category's screen from the main menu, switched to the offline map by its bar button. */
    static MapOsmForgeFragment offlineMap(Activity main, String category) throws Exception {
        // The Sights and Museums categories open a MapActivity, which is why this cast holds.
        MapActivity map = (MapActivity) MapActivityTest.openFromMenu(main, category);
        map.findViewById(R.id.super_map_switcher_offline).performClick();
        // The condition is true at once, so this call matters only for whatever work waitFor runs
        // before its first check; the fragment field is read after it.
        TestGuide.waitFor(() -> true);
        return map.mapOsmForgeFragment;
    }

    /**
     * Matches with == on doubles, so the arguments must be exactly the stored values, such as
     * 50.0098, 10.016. Returns the first match, or null if no marker stands there.
     */
    static Marker marker(MapOsmForgeFragment fragment, double latitude, double longitude) {
        for (Layer layer : fragment.mapView.getLayerManager().getLayers()) {
            if (layer instanceof Marker && layer.getPosition().latitude == latitude
                    && layer.getPosition().longitude == longitude) {
                return (Marker) layer;
            }
        }
        return null;
    }

    /**
     * Uses isInstance, so subclasses count too. For the Sights map, count(mapView, Marker.class)
     * gives 3.
     */
    static int count(MapView mapView, Class<?> type) {
        int n = 0;
        for (Layer layer : mapView.getLayerManager().getLayers()) {
            if (type.isInstance(layer)) n++;
        }
        return n;
    }

    /** Waits until the map view has drawn the map where it now stands, as the user sees it. */
    static void drawn(MapView mapView) throws Exception {
        // The two positions are equal once the frame buffer holds a render made at the current map
        // position. The assertion fails if waitFor gives up first.
        assertTrue(TestGuide.waitFor(() -> mapView.getModel().mapViewPosition.getMapPosition()
                .equals(mapView.getModel().frameBufferModel.getMapPosition())));
    }

    /** A finger on the drawn map view at (x, y), held for holdMillis. */
    static void touch(MapView mapView, double x, double y, long holdMillis) throws Exception {
        // Waiting first means x and y refer to the frame that is shown, not to a position still
        // being rendered.
        drawn(mapView);
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
        // Advances the main looper's clock by holdMillis between down and up. The tests use 50 ms
        // for a tap and 1000 ms for a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) x, (float) y, 0));
        // Gives delayed gesture handling half a second to run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A tap on the marker's icon, which stands above its point. */
    static void tap(MapOsmForgeFragment fragment, Marker marker) throws Exception {
        // The marker's point in view pixels; the touch is moved up by half the icon height. For
        // example, a point at (100, 200) with a 40 px icon is touched at (100, 180).
        Point p = new MapViewProjection(fragment.mapView).toPixels(marker.getLatLong());
        touch(fragment.mapView, p.x, p.y - marker.getBitmap().getHeight() / 2, 50);
    }

    /**
     * The info window container belongs to the activity's layout, so it is looked up there and not
     * in the fragment.
     */
    static View infoWindow(MapOsmForgeFragment fragment) {
        return fragment.superMapActivity.findViewById(R.id.super_map_info_window_container);
    }

    @Test
    public void offlineMapShowsThePointsAndATapSelectsOneUntilTheMapIsTapped() throws Exception {
        // With the map file installed, the download panel stays hidden and the Sights category
        // shows one tile layer and three markers.
        MapOsmForgeFragment fragment = offlineMap(TestGuide.firstRun(false), "Sights");
        assertEquals(View.GONE, fragment.downloadLayout.getVisibility());
        assertEquals(1, count(fragment.mapView, TileRendererLayer.class));
        assertEquals(3, count(fragment.mapView, Marker.class));

        Marker fountain = marker(fragment, 50.0098, 10.016);
        // Kept for an identity check: assertNotSame shows that the marker changed its bitmap
        // object when it was selected.
        Bitmap normal = fountain.getBitmap();
        tap(fragment, fountain);
        assertEquals(View.VISIBLE, infoWindow(fragment).getVisibility());
        assertEquals("Market Fountain", ((TextView) fragment.superMapActivity.findViewById(R.id.info_window_name)).getText().toString());
        Bitmap selected = fountain.getBitmap();
        assertNotSame(normal, selected);

        // Touches a corner away from every marker. This hides the info window and gives the marker
        // another bitmap again.
        touch(fragment.mapView, 20, 20, 50);
        assertEquals(View.GONE, infoWindow(fragment).getVisibility());
        assertNotSame(selected, fountain.getBitmap());
    }

    @Test
    public void longPressOnTheMapAddsTheUsersPoint() throws Exception {
        MapActivityTest.setMyLocation(50.0045, 10.0060);
        MapOsmForgeFragment fragment = offlineMap(TestGuide.firstRun(false), "Sights");
        // the offline map takes a point only once its routing graph is loaded: a route loads it
        tap(fragment, marker(fragment, 50.0105, 10.0148));
        fragment.superMapActivity.findViewById(R.id.info_window_routing).performClick();
        // Takes the first entry of the routing dialog. OfflineRouteTest shows that this entry
        // gives a foot route.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(TestGuide.waitFor(() -> fragment.routingInfo.getVisibility() == View.VISIBLE));

        drawn(fragment.mapView);
        // Read after drawn and before the press, so pressed is the point under pixel (40, 60) in
        // the frame shown.
        LatLong pressed = new MapViewProjection(fragment.mapView).fromPixels(40, 60);
        touch(fragment.mapView, 40, 60, 1000);
        SuperMapActivity map = fragment.superMapActivity;
        // After the long press, the screen's data holds only the user's point. Its name is both
        // coordinates at four decimals, so for example 50.00452 becomes "50.0045".
        assertEquals(1, map.data.size());
        assertEquals(String.format("%.4f", pressed.latitude) + ", " + String.format("%.4f", pressed.longitude),
                map.data.valueAt(0).get("name"));
        // Only the new point's marker is left; the three sight markers are gone.
        assertEquals(1, count(fragment.mapView, Marker.class));
    }

    @Test
    public void offlineMapIsDownloadedUnzippedAndShownAfterItWasDeleted() throws Exception {
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(true);
        // The graph directory in this path is also the one GraphHopper loads in OfflineRouteTest
        // and CalcRouteTest.
        File mapFile = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap204-gh/offlineMap204.map");
        assertTrue(mapFile.exists());

        // Settings: the offline map's delete button
        Activity settings = MapActivityTest.openFromMenu(main, "Settings");
        settings.findViewById(R.id.settings_vector_button).performClick();
        // Confirms the deletion. Idling the main looper runs the posted work before the file is
        // checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mapFile.exists());

        MapOsmForgeFragment fragment = offlineMap(main, "Sights");
        assertEquals(View.VISIBLE, fragment.downloadLayout.getVisibility());
        fragment.myDownloadButton.performClick();
        AlertDialog noWifi = ShadowAlertDialog.getLatestAlertDialog();
        // Handled only if a dialog is showing, so the test passes whether or not the app asks
        // about Wi-Fi.
        if (noWifi != null && noWifi.isShowing()) {
            noWifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Joining the calls with && makes each poll complete downloads and run started services.
        // The >= 0 checks only put those calls in the loop; the test ends when the file exists and
        // the panel is hidden.
        assertTrue(TestGuide.waitFor(() -> TestGuide.completeDownloads(fragment.superMapActivity) >= 0
                && TestGuide.runStartedServices() >= 0 && mapFile.exists()
                && fragment.downloadLayout.getVisibility() == View.GONE));
        // Once the map is unzipped, exactly one tile layer is shown.
        assertEquals(1, count(fragment.mapView, TileRendererLayer.class));
    }

    @Test
    @Config(shadows = EasyMapDrawerTest.BlockingSleep.class) // the progress polls sleep in real time, as on a phone
    public void aMapDownloadOfUnknownSizeShowsNoNegativePercentAndItsFailureEndsThePolling() throws Exception {
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(true);
        Activity settings = MapActivityTest.openFromMenu(main, "Settings");
        settings.findViewById(R.id.settings_vector_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MapOsmForgeFragment fragment = offlineMap(main, "Sights");
        fragment.myDownloadButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // no Wi-Fi
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the shadow request by the enqueue id that the app saved under
        // "download_helper_enqueue_vector".
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(new MyPreferencesManager(main).loadLongPreferences("download_helper_enqueue_vector")));
        request.setTotalSize(-1); // the server sent no length
        request.setBytesSoFar(500);
        // A real sleep, because BlockingSleep makes the progress polls wait in real time. 2.5
        // seconds lets some polls see the unknown total.
        Thread.sleep(2500);
        TestGuide.waitFor(() -> true);
        // With a total of -1, the text reads 0% and not a negative percentage.
        assertEquals("0%", fragment.percentText.getText().toString());
        request.setTotalSize(2000);
        // 500 of 2000 bytes gives 500 * 100 / 2000 = 25%.
        assertTrue(TestGuide.waitFor(() -> "25%".equals(fragment.percentText.getText().toString())));

        request.setStatus(DownloadManager.STATUS_FAILED);
        // A failed status must clear downloading, which ends the polling.
        assertTrue(TestGuide.waitFor(() -> !fragment.progressManager.downloading));
    }

    @Test
    public void mapSettingChoosesTheMapTheBigCircleOpens() throws Exception {
        Activity main = TestGuide.firstRun(false);
        // Built directly, not from the menu; firstRun above has already prepared the app's data.
        MapSettingsActivity settings = Robolectric.buildActivity(MapSettingsActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.map_settings_lv);
        // By default, the first row's subtitle names the vector map type.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(settings.getString(R.string.map_settings_type_vector),
                ((TextView) row.findViewById(R.id.map_settings_item_subtitle)).getText().toString());
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Chooses the first entry and confirms. The test expects this to store 1 under
        // "map_setting_type_user".
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new MyPreferencesManager(settings).loadIntPreferences("map_setting_type_user"));

        MapActivity map = (MapActivity) MapActivityTest.openFromMenu(main, "Sights");
        map.findViewById(R.id.super_map_circle).performClick();
        // With that setting, the big circle opens myMapFragment and never creates the offline
        // fragment.
        assertTrue(map.myMapFragment != null && map.mapOsmForgeFragment == null);
    }

    @Test
    public void paidOfflineMapAsksToBuyAndCancelGoesToTheOnlineMap() throws Exception {
        Activity main = TestGuide.firstRun(false);
        // The string "1" marks the offline map as paid, so opening it shows a dialog that asks the
        // user to buy it.
        new MyPreferencesManager(main).saveStringPreferences("is_offline_map_paid", "1");
        Locale.setDefault(Locale.GERMANY);
        MapOsmForgeFragment fragment = offlineMap(main, "Sights");
        SuperMapActivity map = fragment.superMapActivity;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // toLowerCase runs in the German default locale set above, and the message must contain
        // that lowercased map name.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(map.getString(R.string.map_offline_map).toLowerCase()));
        // Cancel switches to the online map and leaves "offline_map_access" at 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.myMapFragment != null && map.mapOsmForgeFragment == null);
        assertEquals(0, new MyPreferencesManager(main).loadIntPreferences("offline_map_access"));
    }

    @Test
    public void leavingAndReturningKeepsOneMapLayer() throws Exception {
        Activity main = TestGuide.firstRun(false);
        MapActivityTest.findText(main.findViewById(R.id.main_center_menu), "Sights").performClick();
        // The screen is built from the intent that the menu click started, through a controller,
        // so its lifecycle can be driven below.
        ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class,
                shadowOf(TestGuide.app()).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.super_map_switcher_offline).performClick();
        TestGuide.waitFor(() -> true);
        // A full stop and restart cycle. Exactly one tile layer and three markers afterwards shows
        // the return added no second copies.
        screen.pause().stop().restart().start().resume();
        TestGuide.waitFor(() -> true);
        MapView mapView = screen.get().mapOsmForgeFragment.mapView;
        assertEquals(1, count(mapView, TileRendererLayer.class));
        assertEquals(3, count(mapView, Marker.class));
    }

    @Test
    public void aSearchFindingOnlyAPointWithoutCoordinatesShowsNoMarker() throws Exception {
        Activity main = TestGuide.firstRun(false);
        MapOsmForgeFragment fragment = offlineMap(main, "Museums");
        // An empty latitude is stored for the point, so the point has no position to draw.
        ContentValues noLatitude = new ContentValues();
        noLatitude.put("latitude", "");
        MapActivityTest.storePoint(main, "20405", noLatitude);
        MapActivityTest.search(fragment.superMapActivity, "railway");
        // The search still lists the point, but no marker is added for it.
        assertEquals(1, fragment.superMapActivity.data.size());
        assertEquals(0, count(fragment.mapView, Marker.class));
    }
}
