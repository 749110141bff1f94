package com.beldario.cityguides204.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.widget.LinearLayout;

import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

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
        Robolectric.buildActivity(MainStart.class).setup();
        assertEquals(MainActivity.class.getName(),
                shadowOf(TestGuide.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void higherAccountVersionShowsTheUpdateDialog() throws Exception {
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
        int before = shadowOf(locations).getLocationUpdateListeners().size();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(before + 1, shadowOf(locations).getLocationUpdateListeners().size());
        home.pause();
        System.gc();
        home.resume();
        assertEquals(before + 1, shadowOf(locations).getLocationUpdateListeners().size());
    }
}
