/*
 * Checks when the app shows advertising, judging only by what it records and displays under
 * Robolectric. Interstitial requests are counted through the guide tracker's hits, where each
 * unfilled request shows up as an error event; banners are judged by the content of a screen's ad
 * container. Each test runs the first run without the database download. Helpers that change
 * stored settings or install a store binding are called before TestGuide.firstRun, so the run sees
 * them.
 */
package com.beldario.cityguides204.billing;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides204.MyApplication;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.TrackerId;
import com.google.android.gms.ads.AdView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** The settings JSON the app keeps from an earlier fetch (files/main_json_204), saying is_show_ads "1". */
    static void settingsShowAds() throws Exception {
        // Starts from the bundled English settings asset, so the written copy differs from it only
        // in the one flag.
        try (InputStream in = TestGuide.app().getAssets().open("en/main_json.txt")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Fails early if the asset no longer holds the exact "0" text, because the replace
            // below would then write an unchanged copy.
            assertTrue(json.contains("\"is_show_ads\": \"0\""));
            FileUtils.writeStringToFile(new File(TestGuide.app().getFilesDir(), "main_json_204"),
                    json.replace("\"is_show_ads\": \"0\"", "\"is_show_ads\": \"1\""));
        }
    }

    /** Opens "About" from the drawer again and again; returns the numbers of the screens that asked for an interstitial. */
    static List<Integer> screensAskingForAnInterstitial(Activity main, int screens) {
        // The tracker's hits list keeps every hit sent during the test, including those from the
        // first run. It is read live, so hits from each new screen land in the same list.
        List<Map<String, String>> hits = ((MyApplication) TestGuide.app()).getTracker(TrackerId.ANALYTICS_FOR_SEPARATE_GUIDE).hits;
        List<Integer> asked = new ArrayList<Integer>();
        for (int screen = 1; screen <= screens; screen++) {
            // Screen 1 is the main activity already on display. Every later screen opens About
            // from the drawer and is finished at once, so each pass adds one screen.
            if (screen > 1) {
                ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
                TestGuide.startNext().finish();
            }
            // Runs the new screen's posted work, so its ad request and the resulting error event
            // are recorded before the scan.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (Map<String, String> hit : hits) {
                // the stand-in answers no fill (3); the app reports it as an error event
                if ("errors".equals(hit.get("&ec")) && "204: 3".equals(hit.get("&el")) && !asked.contains(screen)) {
                    asked.add(screen);
                }
            }
            // Removes the error hits after each pass, so the next screen is credited only for its
            // own requests; other hits stay in the list.
            hits.removeIf(hit -> "errors".equals(hit.get("&ec")));
        }
        return asked;
    }

    static Activity openFromMenu(Activity main, String title) {
        LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_center_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView row = (TextView) menu.getChildAt(i).findViewById(R.id.main_menu_item_type1_title);
            // Rows without the title view (null) are skipped, and every row whose title matches is
            // clicked.
            if (row != null && row.getText().toString().equals(title)) {
                menu.getChildAt(i).performClick();
            }
        }
        // Returns the activity the click queued, or null if nothing was started.
        return TestGuide.startNext();
    }

    static boolean bannerShown(Activity screen, int containerId) {
        ViewGroup container = (ViewGroup) screen.findViewById(containerId);
        // A banner counts as shown only when the container is visible and holds exactly one child,
        // an AdView.
        return container.getVisibility() == View.VISIBLE && container.getChildCount() == 1
                && container.getChildAt(0) instanceof AdView;
    }

    @Test
    public void withShowAdsTheInterstitialIsAskedForOnEveryNinthScreen() throws Exception {
        settingsShowAds();
        Activity main = TestGuide.firstRun(false);
        // Over 14 screens the expected requests fall on screens 5 and 14, nine apart.
        assertEquals(Arrays.asList(5, 14), screensAskingForAnInterstitial(main, 14));
    }

    @Test
    public void theGalleryAndTheRoutesShowABanner() throws Exception {
        Activity main = TestGuide.firstRun(false);
        // Drops activities queued during the first run, so startNext returns the screen the menu
        // click opens.
        shadowOf(TestGuide.app()).clearNextStartedActivities();
        assertTrue(bannerShown(openFromMenu(main, main.getString(R.string.photo_gallery)), R.id.gallery_adView));
        // Runs with the settings asset unchanged (settingsShowAds is not called), and both banners
        // are still expected.
        assertTrue(bannerShown(openFromMenu(main, "Day routes"), R.id.route_adView));
    }

    @Test
    public void premiumTurnsAdsOff() throws Exception {
        settingsShowAds();
        BillingActivityTest.PurchasingStore store = new BillingActivityTest.PurchasingStore();
        store.owned = "offline_map_access";
        // The store reports the product as owned, and opening Premium below restores it.
        BillingActivityTest.install(store);
        Activity main = TestGuide.firstRun(false);
        shadowOf(TestGuide.app()).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_premium, 0);
        Activity billing = TestGuide.startNext();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The restore has stored premium access (1) before any screens are counted.
        assertEquals(1, BillingActivityTest.access());
        billing.finish();
        // The same 14 screens as in the first test now produce no interstitial requests at all.
        assertEquals(Arrays.asList(), screensAskingForAnInterstitial(main, 14));
        assertFalse(bannerShown(openFromMenu(main, main.getString(R.string.photo_gallery)), R.id.gallery_adView));
        assertFalse(bannerShown(openFromMenu(main, "Day routes"), R.id.route_adView));
    }
}
