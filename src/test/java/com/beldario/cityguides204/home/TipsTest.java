/*
 * Checks that each of three first-use tips (over the favourites map, over a point's page, and over
 * a day route) opens on top of its screen, closes when its button is pressed, and stays away on
 * the next visit. Every test starts from a fresh first run with the local test server up, and
 * empties the queue of started activities so that tip() sees only what the test itself starts.
 * Each test opens the screen, takes the tip as the next started activity, checks its class and
 * text, presses its button, then opens the screen again and expects no tip.
 */
package com.beldario.cityguides204.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.easymap.EasyMapDrawerTest;
import com.beldario.cityguides204.favorites.FavoriteTest;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.TipLeftRightActivity;
import com.beldario.cityguides204.helper.TipRightCornerActivity;
import com.beldario.cityguides204.helper.TipTabActivity;
import com.beldario.cityguides204.map_module.FavoriteMapActivity;
import com.beldario.cityguides204.map_module.SuperMapActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EasyMapDrawerTest.BlockingSleep.class) // the progress polls sleep in real time, as on a phone
public class TipsTest {

    /**
     * Local server for the guide's requests during a test; started before each test and stopped
     * after it.
     */
    private HttpServer server;
    private Activity main;

    @Before
    public void start() throws Exception {
        server = TestGuide.startServer();
        main = TestGuide.firstRun(true);
        // getNextStartedActivity removes what it returns, so the loop drains every activity the
        // first run started and leaves the queue empty.
        while (shadowOf(TestGuide.app()).getNextStartedActivity() != null) {
            // the start pop-up is not part of these jobs
        }
    }

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /** The tip the screen opened over itself, if any. */
    private static Intent tip() {
        // peek leaves the intent in the queue, so a later startNext can still take it.
        Intent next = shadowOf(TestGuide.app()).peekNextStartedActivity();
        // A class name containing ".Tip" marks a tip screen, such as TipTabActivity; an empty
        // queue or any other screen gives null.
        return next != null && next.getComponent().getClassName().contains(".Tip") ? next : null;
    }

    @Test
    public void mapTipShowsOverFavouritesUntilItsButtonIsPressed() {
        FavoriteTest.pressMenu(main, "Favorites");
        assertTrue(TestGuide.startNext() instanceof FavoriteMapActivity);
        Activity tip = TestGuide.startNext();
        assertTrue(tip instanceof TipTabActivity);
        assertEquals(tip.getString(R.string.tip_map), ((TextView) tip.findViewById(R.id.tip_three_tab_text)).getText().toString());
        tip.findViewById(R.id.tip_three_tab_button).performClick();
        assertTrue(tip.isFinishing());
        // Pressing the button stores 1 under this key, and the second visit depends on it.
        assertEquals(1, new MyPreferencesManager(tip).loadIntPreferences("tip_tab_key_map"));

        FavoriteTest.pressMenu(main, "Favorites");
        assertTrue(TestGuide.startNext() instanceof FavoriteMapActivity);
        // On the second visit the map opens again but no tip screen follows it.
        assertNull(tip());
    }

    @Test
    public void pointPageTipShowsUntilItsButtonIsPressed() {
        SuperMapActivity sights = FavoriteTest.openSights(main);
        FavoriteTest.row(sights, "Old Town Hall").performClick();
        // The first activity started is the point page itself; the tip comes after it.
        TestGuide.startNext();
        Activity tip = TestGuide.startNext();
        assertTrue(tip instanceof TipLeftRightActivity);
        assertEquals(tip.getString(R.string.tip_contact_page), ((TextView) tip.findViewById(R.id.tip_left_right_text)).getText().toString());
        tip.findViewById(R.id.tip_left_right_button).performClick();
        assertTrue(tip.isFinishing());

        FavoriteTest.row(sights, "Old Town Hall").performClick();
        TestGuide.startNext();
        assertNull(tip());
    }

    @Test
    public void dayRouteTipShowsUntilItsButtonIsPressed() {
        FavoriteTest.pressMenu(main, "Day routes");
        Activity routes = TestGuide.startNext();
        shadowOf(routes).clickMenuItem(R.id.route_edit);
        Dialog count = ShadowDialog.getLatestDialog();
        // Sets the route-count picker to 1 through NumberPicker's internal setter; true asks it to
        // notify its listener, as a user's scroll would.
        ReflectionHelpers.callInstanceMethod(count.findViewById(R.id.route_dialog_picker), "setValueInternal",
                ClassParameter.from(int.class, 1), ClassParameter.from(boolean.class, true));
        count.findViewById(R.id.route_dialog_ok).performClick();
        ListView days = (ListView) routes.findViewById(R.id.route_listview);
        // Taps the first day row; the view argument is null and both position and id are 0.
        days.performItemClick(null, 0, 0);
        TestGuide.startNext();
        Activity tip = TestGuide.startNext();
        assertTrue(tip instanceof TipRightCornerActivity);
        assertEquals(tip.getString(R.string.add_point_from_favorite), ((TextView) tip.findViewById(R.id.tip_right_coner_text)).getText().toString());
        tip.findViewById(R.id.tip_right_coner_button).performClick();
        assertTrue(tip.isFinishing());

        days.performItemClick(null, 0, 0);
        TestGuide.startNext();
        assertNull(tip());
    }
}
