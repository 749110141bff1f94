/*
 * Exercises the settings screen opened from the home drawer: offline map size, delete, download
 * with progress, a download of unknown length, the Wi-Fi question, online map type and traffic,
 * the database update, and the offers link. Setup starts the server and a first run, drains the
 * activities already started, and opens settings. It then resets ShadowAlertDialog so
 * getLatestAlertDialog returns only dialogs raised by the test. Dialogs are answered through
 * answer(). Downloads go through the DownloadManager shadow, and each request is found by the id
 * DownloadHelper keeps in preferences.
 */
package com.beldario.cityguides204.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.easymap.EasyMapDrawerTest;
import com.beldario.cityguides204.favorites.FavoriteTest;
import com.beldario.cityguides204.helper.DownloadHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.MapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.beldario.cityguides204.invitation.NotificationSettingsActivity;
import com.beldario.cityguides204.preferences.SettingsActivity;
import com.beldario.cityguides204.start.StartActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.text.DecimalFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EasyMapDrawerTest.BlockingSleep.class) // the progress polls sleep in real time, as on a phone
public class SettingsTest {

    private HttpServer server;
    private Activity main;
    private Activity settings;
    private MyPreferencesManager prefs;

    @Before
    public void openSettingsFromTheDrawer() throws Exception {
        server = TestGuide.startServer();
        main = TestGuide.firstRun(true);
        while (shadowOf(TestGuide.app()).getNextStartedActivity() != null) {
            // the start pop-up is not part of these jobs
        }
        settings = open();
        // Reads the same preferences the screens write, so stored choices and download ids can be
        // checked directly.
        prefs = new MyPreferencesManager(settings);
        ShadowAlertDialog.reset();
    }

    /**
     * Opens settings through the drawer of the main activity and returns the started screen. It is
     * also used to reopen the screen after a download.
     */
    private Activity open() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        return TestGuide.startNext();
    }

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    private Button button() {
        return (Button) settings.findViewById(R.id.settings_vector_button);
    }

    /**
     * Where the offline map lives on external storage. Deleting removes its whole parent folder.
     */
    private static File mapFile() {
        return new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap204-gh/offlineMap204.map");
    }

    /**
     * Clicks the given button of the newest dialog, then forgets that dialog so a later lookup
     * cannot return it again. It then idles the main looper so the click's queued work has run
     * before the next assertion.
     */
    private static void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineMapShowsItsSizeIsDeletedAndDownloadedWithProgress() throws Exception {
        assertTrue(settings instanceof SettingsActivity);
        // The expected label is the bundled zip's size in megabytes, with at most two decimals: a
        // 1,572,864-byte file gives 1.5 Mb, and a 3,145,728-byte file gives 3 Mb.
        float size = new File("src/main/assets/offlineMap204-v2.zip").length();
        assertEquals(settings.getString(R.string.map_type_map_size) + ": " + new DecimalFormat("#.##").format(size / 1048576) + " Mb",
                ((TextView) settings.findViewById(R.id.setting_vector_map_size)).getText().toString());

        assertTrue(mapFile().exists());
        assertEquals(settings.getString(R.string.default_delete), button().getText().toString());
        button().performClick();
        // Confirms the deletion. Afterwards the same button must offer a download.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mapFile().getParentFile().exists());
        assertEquals(settings.getString(R.string.default_download), button().getText().toString());

        // Reports a connected Wi-Fi network, so the next click downloads without asking first.
        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // a user's pause: the checks onResume started end after a second and clear DownloadHelper's one
        // shared `downloading` flag, which would also end a check started before that
        Thread.sleep(1500);
        button().performClick();
        // The DownloadManager id stored under this key is what locates the shadow request.
        long id = prefs.loadLongPreferences("download_helper_enqueue_vector");
        ShadowDownloadManager.ShadowRequest request = shadowOf(
                shadowOf((DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        assertTrue(request.getUri().toString().endsWith("/offlineMap204-v2.zip"));
        // 500 of 2000 bytes is 25%. The polling must show that both on the progress bar and in the
        // cancel button's label.
        request.setTotalSize(2000);
        request.setBytesSoFar(500);
        ProgressBar loader = (ProgressBar) settings.findViewById(R.id.settings_vector_loader);
        assertTrue(TestGuide.waitFor(() -> loader.getProgress() == 25));
        assertEquals(settings.getString(R.string.default_cancel) + " (25%)", button().getText().toString());

        // Marks the downloads complete and runs the started services. Those must leave a non-empty
        // map file, and a reopened screen must then offer delete again.
        TestGuide.completeDownloads(settings);
        TestGuide.waitFor(() -> TestGuide.runStartedServices() > 0);
        assertTrue(mapFile().length() > 0);
        settings = open();
        assertEquals(settings.getString(R.string.default_delete), button().getText().toString());
    }

    @Test
    public void aDownloadOfUnknownSizeShowsNoNegativePercentAndItsFailureEndsThePolling() throws Exception {
        // Deletes the map first so the button offers a download. No Wi-Fi is set, so the later
        // download click raises the question dialog.
        button().performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Thread.sleep(1500); // the checks onResume started end first, as above
        button().performClick();
        answer(DialogInterface.BUTTON_POSITIVE); // no Wi-Fi: download anyway
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(prefs.loadLongPreferences("download_helper_enqueue_vector")));
        request.setTotalSize(-1); // the server sent no length
        // With a total of -1, 500 bytes would give a negative ratio, so the label must read 0%.
        request.setBytesSoFar(500);
        // Leaves time for several progress polls before the label is read.
        Thread.sleep(2500);
        TestGuide.waitFor(() -> true);
        assertEquals(settings.getString(R.string.default_cancel) + " (0%)", button().getText().toString());

        // A failed status must make the helper clear its downloading flag, which is the end of the
        // polling.
        request.setStatus(DownloadManager.STATUS_FAILED);
        DownloadHelper helper = ((SettingsActivity) settings).downloadHelper;
        assertTrue(TestGuide.waitFor(() -> !helper.downloading));
    }

    @Test
    public void onlineMapTypeAndTrafficReachTheOnlineMap() throws Exception {
        ((Spinner) settings.findViewById(R.id.settings_online_type)).setSelection(2);
        // Spinner position 2 must be stored as map_type_online 2, and the online map must show it
        // as the satellite type.
        assertTrue(TestGuide.waitFor(() -> prefs.loadIntPreferences("map_type_online") == 2));
        // The traffic toggle is stored as 1 as soon as it is clicked.
        settings.findViewById(R.id.settings_online_traffic).performClick();
        assertEquals(1, prefs.loadIntPreferences("map_is_traffic_on"));

        FavoriteTest.pressMenu(main, "Sights");
        MapActivity map = (MapActivity) TestGuide.startNext();
        // Switches the map screen to its online map before reading the GoogleMap it hands out.
        map.findViewById(R.id.super_map_switcher_online).performClick();
        // A one-element array lets the callback lambda store the map it receives.
        GoogleMap[] shown = new GoogleMap[1];
        ((MapView) map.findViewById(R.id.map_fragment_mymap)).getMapAsync(googleMap -> shown[0] = googleMap);
        assertTrue(TestGuide.waitFor(() -> shown[0] != null && shown[0].mapType == GoogleMap.MAP_TYPE_SATELLITE));
        assertTrue(shown[0].trafficEnabled);
    }

    @Test
    public void withoutWifiTheDownloadAsksFirstAndCancelRemovesIt() throws Exception {
        button().performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE));
        // The count is taken after deleting, so the later checks measure only what this test
        // enqueues.
        int requests = downloads.getRequestCount();
        button().performClick();
        assertEquals(settings.getString(R.string.default_no_wifi),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Accepting the no-Wi-Fi question enqueues exactly one request. Clicking the button again
        // cancels it, so the shadow no longer has that id.
        answer(DialogInterface.BUTTON_POSITIVE);
        long id = prefs.loadLongPreferences("download_helper_enqueue_vector");
        assertEquals(requests + 1, downloads.getRequestCount());
        button().performClick();
        assertEquals(null, downloads.getRequest(id));
        assertEquals(settings.getString(R.string.default_download), button().getText().toString());

        button().performClick();
        // Declining the question must enqueue nothing, leaving the count where it started.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(requests, downloads.getRequestCount());
    }

    @Test
    public void updateDatabaseRunsTheFirstRunAgain() throws Exception {
        // Clears the stored database hash and starts the first run again through StartActivity.
        settings.findViewById(R.id.settings_update_db).performClick();
        assertEquals("", prefs.loadStringPreferences("sqlite_hash_204"));
        Activity start = TestGuide.startNext();
        assertTrue(start instanceof StartActivity);
        // The start screen asks before downloading, and accepting lets it go on.
        assertTrue(TestGuide.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Each poll completes pending downloads and runs the started services, then checks whether
        // the next activity has been queued.
        TestGuide.waitFor(() -> TestGuide.completeDownloads(start) >= 0 && TestGuide.runStartedServices() >= 0
                && shadowOf(TestGuide.app()).peekNextStartedActivity() != null);
        assertTrue(TestGuide.startNext() instanceof MainActivity);
        // After the run the hash is filled again with 40 characters, and the update flag is 0.
        assertEquals(40, prefs.loadStringPreferences("sqlite_hash_204").length());
        assertEquals(0, prefs.loadIntPreferences("is_db_need_update"));
    }

    @Test
    public void offersButtonOpensTheOffersSettings() {
        settings.findViewById(R.id.settings_notifications).performClick();
        Activity offers = TestGuide.startNext();
        assertTrue(offers instanceof NotificationSettingsActivity);
        // The offers screen learns through the from_settings extra that settings opened it.
        assertTrue(offers.getIntent().getBooleanExtra("from_settings", false));
    }
}
