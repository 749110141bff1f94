/*
 * Drives the drawer of a first-run main screen against a local test server and checks two screens
 * it opens. One is the about screen with the app's name and version. The other is a web screen
 * that loads a page URL and shows the menu entry's title. Each test gets a fresh server and first
 * run, and the server is stopped afterwards. A menu action only queues an activity start, so
 * TestGuide.startNext is what creates the launched screen for inspection.
 */
package com.beldario.cityguides204.home;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.beldario.cityguides204.AboutActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.easymap.EasyMapDrawerTest;
import com.beldario.cityguides204.favorites.FavoriteTest;
import com.beldario.cityguides204.web_module.WebActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EasyMapDrawerTest.BlockingSleep.class) // the progress polls sleep in real time, as on a phone
public class AboutWebTest {

    private HttpServer server;
    private Activity main;

    @Before
    public void start() throws Exception {
        server = TestGuide.startServer();
        main = TestGuide.firstRun(true);
    }

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /**
     * Both screens put their main view as the first child of drawer_layout: a TextView on the
     * about screen and a WebView on the web screen.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.drawer_layout)).getChildAt(0);
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        // Picks up the activity that the about menu action started.
        Activity about = TestGuide.startNext();
        assertTrue(about instanceof AboutActivity);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The name and the version share one TextView, separated by a newline.
        assertEquals(about.getString(R.string.app_name) + "\n" + version, ((TextView) content(about)).getText().toString());
        assertEquals(about.getString(R.string.drawer_about), ((AboutActivity) about).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void webviewMenuButtonShowsItsPageUnderItsTitle() throws Exception {
        FavoriteTest.pressMenu(main, "About Aldenburg");
        Activity web = TestGuide.startNext();
        assertTrue(web instanceof WebActivity);
        assertEquals("About Aldenburg", ((WebActivity) web).getSupportActionBar().getTitle().toString());
        // The WebView shadow records the last URL passed to it, so this checks the requested
        // address built for the guide's language.
        assertEquals("http://www.guides.example/guides/204/en/about.html",
                shadowOf((WebView) content(web)).getLastLoadedUrl());
    }
}
