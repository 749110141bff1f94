/*
 * Start-up tests: a first run with or without the local server, the direct route to the home
 * screen on later starts, a re-requested database update whose downloaded file vanishes before
 * copying, the update dialog driven by the saved account version, and location listener counts
 * across pause and resume. TestGuide.firstRun(true) uses the server and leaves a downloaded
 * main204.sqlite, while firstRun(false) installs main.sqlite from assets. The server field is
 * shared with tearDown, which stops it.
 */
package com.beldario.cityguides204.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.LinearLayout;

import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.favorites.FavoriteTest;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Null in tests that never start the server.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    private static int menuRows(Activity main) {
        return ((LinearLayout) main.findViewById(R.id.main_center_menu)).getChildCount();
    }

    @Test
    public void firstRunWithServerDownloadsTheDatabaseAndBuildsTheMenu() throws Exception {
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(true);
        assertTrue("reached " + main, main instanceof MainActivity);
        assertTrue(main.getDatabasePath("main204.sqlite").exists());
        assertEquals(40, new MyPreferencesManager(main).loadStringPreferences("sqlite_hash_204").length());
        assertTrue("menu rows: " + menuRows(main), menuRows(main) > 10);
    }

    @Test
    public void firstRunWithoutServerInstallsTheAssetDatabase() throws Exception {
        Activity main = TestGuide.firstRun(false);
        assertTrue("reached " + main, main instanceof MainActivity);
        assertTrue(main.getDatabasePath("main.sqlite").exists());
        assertTrue(menuRows(main) > 10);
    }

    @Test
    public void laterStartOpensMainActivityDirectly() throws Exception {
        server = TestGuide.startServer();
        TestGuide.firstRun(true);
        // After a completed first run, MainStart must forward straight to MainActivity.
        Robolectric.buildActivity(MainStart.class).setup();
        assertEquals(MainActivity.class.getName(),
                shadowOf(TestGuide.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUpdateWhoseDownloadedFileIsGoneIsAskedForAgainOnTheNextStart() throws Exception {
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(true);
        while (shadowOf(TestGuide.app()).getNextStartedActivity() != null) {
            // the start pop-up is not part of this job
        }
        FavoriteTest.pressMenu(main, "Settings");
        TestGuide.startNext().findViewById(R.id.settings_update_db).performClick(); // the user asks for the database again
        // Clears earlier dialogs so the wait below sees only the one the start screen shows.
        ShadowAlertDialog.reset();
        Activity start = TestGuide.startNext();
        assertTrue(TestGuide.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog begins the download; the wait needs more than one completed
        // download from TestGuide.completeDownloads.
        assertTrue(TestGuide.waitFor(() -> TestGuide.completeDownloads(start) > 1));
        new File(Environment.getExternalStorageDirectory(), "mobotex/main.sqlite").delete(); // gone before the copy
        // the system's part for the copy service the receiver starts, kept to see when it stops
        Intent[] started = {null};
        // Started services are polled until the copy service shows up; its intent goes into a
        // one-element array because a lambda can only capture effectively final variables.
        assertTrue(TestGuide.waitFor(() -> (started[0] = shadowOf(TestGuide.app()).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(CopyDatabaseService.class.getName())));
        // Robolectric does not run started services by itself, so the copy service is built from
        // that intent and given one start command.
        Service copy = Robolectric.buildService(CopyDatabaseService.class, started[0]).create().startCommand(0, 1).get();
        // The service must stop itself although its source file is missing.
        assertTrue(TestGuide.waitFor(() -> shadowOf(copy).isStoppedBySelf()));

        assertTrue(TestGuide.startNext() instanceof MainActivity);
        // The flag must still read 1 after the failed copy, keeping the update pending.
        assertEquals(1, new MyPreferencesManager(main).loadIntPreferences("is_db_need_update"));
        while (shadowOf(TestGuide.app()).getNextStartedActivity() != null) {
            // the screens started before
        }
        // With the flag set, the next start must go to StartActivity rather than the home screen.
        Robolectric.buildActivity(MainStart.class).setup();
        assertEquals(StartActivity.class.getName(),
                shadowOf(TestGuide.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void higherAccountVersionShowsTheUpdateDialog() throws Exception {
        // An account version of 1 is saved before the first run; with the server up, the home
        // screen must then show the start_have_update message.
        new MyPreferencesManager(TestGuide.app()).saveIntPreferences("account_version", 1);
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.start_have_update), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void homeScreenListensForLocationsAgainWhenItComesBack() throws Exception {
        TestGuide.firstRun(false);
        LocationManager locations = (LocationManager) TestGuide.app().getSystemService(Context.LOCATION_SERVICE);
        // Count taken before the home screen under test exists; firstRun may already have
        // registered listeners.
        int before = shadowOf(locations).getLocationUpdateListeners().size();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The new home screen adds exactly one listener.
        assertEquals(before + 1, shadowOf(locations).getLocationUpdateListeners().size());
        home.pause();
        System.gc();
        home.resume();
        // After pause, a garbage collection and resume, there must still be exactly one more
        // listener than before: none lost and none doubled.
        assertEquals(before + 1, shadowOf(locations).getLocationUpdateListeners().size());
    }
}
