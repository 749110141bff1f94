/*
 * Exercises the easy map's directions drawer in two cases. In the first, a route from the user's
 * location to a searched point is computed on the offline map, on foot and by car. In the second,
 * there is no offline map on storage, and the drawer downloads it while showing progress, then
 * completion. generate clicks the mode and generate buttons and waits for the offline fragment's
 * length label to change, which is why each call passes in the previous length. BlockingSleep
 * replaces SystemClock.sleep so that code calling it really waits during the download test.
 */
package com.beldario.cityguides204.easymap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.MapOsmForgeFragment;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.File;

import static com.beldario.cityguides204.easymap.EasyMapCatalogTest.openEasyMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EasyMapDrawerTest {

    private HttpServer server;

    @After
    public void tearDown() {
        // server is only set by the download test; for the other test it is still null here.
        TestGuide.stopServer(server);
    }

    /** Picks the travel mode, presses "generate" and returns the new route's length the offline map shows. */
    static String generate(EasyMapActivity easy, int mode, String before) throws Exception {
        easy.findViewById(mode).performClick();
        easy.findViewById(R.id.get_directions_drawer_generate).performClick();
        assertTrue(easy.mapOsmForgeFragment instanceof MapOsmForgeFragment);
        TextView length = easy.findViewById(R.id.map_osm_fragment_vector_routing_size);
        // The label must end in km and differ from before. Passing an empty string for the first
        // route accepts any length, while passing the walking length makes the car call wait for
        // the new route.
        assertTrue(TestGuide.waitFor(() -> length.getText().toString().endsWith(" km") && !length.getText().toString().equals(before)));
        return length.getText().toString();
    }

    @Test
    public void fromMyLocationToASearchedPointGenerateDrawsTheOfflineRouteOnFootOrByCar() throws Exception {
        LocationManager lm = (LocationManager) TestGuide.app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The fix is set before the easy map opens, so it is in place as the last known GPS
        // location when the drawer reads it.
        here.setLatitude(50.0040);
        here.setLongitude(10.0050);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TestGuide.firstRun(false);
        EasyMapActivity easy = openEasyMap();
        assertEquals(View.VISIBLE, easy.findViewById(R.id.get_directions_drawer_have_map).getVisibility());

        Button from = easy.findViewById(R.id.get_directions_drawer_from);
        from.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The picker's first item takes the location; 50.0040 and 10.0050 print as 50.004 and
        // 10.005 because trailing zeros are dropped.
        assertEquals("50.004, 10.005", from.getText().toString());

        Button to = easy.findViewById(R.id.get_directions_drawer_to);
        to.performClick();
        // The second item opens the point search as a new activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity search = TestGuide.startNext();
        ((EditText) search.findViewById(R.id.search_poi_edit_text)).setText("fountain");
        ListView points = search.findViewById(R.id.search_poi_listview);
        assertTrue(TestGuide.waitFor(() -> points.getAdapter() != null && points.getAdapter().getCount() == 1));
        points.getAdapter().getView(0, null, points).performClick();
        ShadowActivity.IntentForResult request;
        // Other activities may have been started for a result before the search; the loop skips
        // them until it reaches the search screen's request.
        do {
            request = shadowOf(easy).getNextStartedActivityForResult();
        } while (!request.intent.getComponent().getClassName().equals(search.getClass().getName()));
        // The search result is delivered by hand, since Robolectric does not return it to the
        // starting activity on its own.
        shadowOf(easy).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("Market Fountain", to.getText().toString());

        String onFoot = generate(easy, R.id.get_directions_drawer_walk, "");
        assertEquals("1.05 km", onFoot);
        // The car route between the same two points is longer than the walking one: 1.45 km
        // against 1.05 km.
        assertEquals("1.45 km", generate(easy, R.id.get_directions_drawer_car, onFoot));
    }

    /** A phone's SystemClock.sleep blocks its thread (Robolectric's only moves its clock on). */
    @Implements(SystemClock.class)
    public static class BlockingSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the sleeping caller can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    @Config(shadows = BlockingSleep.class)
    public void withoutTheOfflineMapTheDrawerDownloadsItShowingItsProgress() throws Exception {
        server = TestGuide.startServer();
        TestGuide.firstRun(false);
        File graph = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap204-gh");
        // The folder's files are deleted first because File.delete does not remove a folder that
        // still holds files.
        for (File file : graph.listFiles()) {
            file.delete();
        }
        graph.delete();
        EasyMapActivity easy = openEasyMap();
        easy.findViewById(R.id.super_map_switcher_offline).performClick();
        View downloadBar = easy.findViewById(R.id.get_directions_drawer_toolbar);
        assertEquals(View.VISIBLE, downloadBar.getVisibility());
        assertEquals(View.GONE, easy.findViewById(R.id.get_directions_drawer_have_map).getVisibility());

        Button download = easy.findViewById(R.id.get_directions_drawer_toolbar_download);
        assertEquals(easy.getString(R.string.default_download), download.getText().toString());
        download.performClick();
        // The download asks for confirmation first; the positive button is what leads to a request
        // on the system DownloadManager.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowDownloadManager manager = shadowOf((DownloadManager) easy.getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(TestGuide.waitFor(() -> manager.getRequestCount() == 1));
        // The enqueue id is kept in preferences under download_helper_enqueue_vector, which is how
        // the test finds the shadow request.
        long id = new MyPreferencesManager(easy).loadLongPreferences("download_helper_enqueue_vector");
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
        assertTrue(request.getUri().toString().endsWith("/offlineMap204-v2.zip"));
        // 400 of 1000 bytes is 40%. That figure appears both in the progress label and after the
        // cancel text on the button.
        request.setTotalSize(1000);
        request.setBytesSoFar(400);
        TextView percent = easy.findViewById(R.id.get_directions_drawer_toolbar_value);
        assertTrue(TestGuide.waitFor(() -> "40%".contentEquals(percent.getText())));
        assertEquals(easy.getString(R.string.default_cancel) + " (40%)", download.getText().toString());

        // The condition is checked repeatedly until completeDownloads returns 1 and the download
        // bar has gone.
        assertTrue(TestGuide.waitFor(() -> TestGuide.completeDownloads(easy) == 1 && downloadBar.getVisibility() == View.GONE));
        // The finished download leaves the map file in the graph folder, and the drawer switches
        // back to its have-map view.
        assertTrue(new File(graph, "offlineMap204.map").exists());
        assertEquals(View.VISIBLE, easy.findViewById(R.id.get_directions_drawer_have_map).getVisibility());
    }
}
