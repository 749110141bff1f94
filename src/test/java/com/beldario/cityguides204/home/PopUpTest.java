/*
 * Checks the pop-up that a first run opens after the main screen: its rows, where each button
 * leads, and that ticking don't-show-again keeps it away on a later start. Before each test, the
 * static MainActivity.popUpShown is cleared, since static fields survive between tests in one JVM.
 * The server and the first run then start, and startNext picks up the pop-up. Both tests work on
 * that one popUp field.
 */
package com.beldario.cityguides204.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.easymap.EasyMapDrawerTest;
import com.beldario.cityguides204.billing.BillingActivity;
import com.beldario.cityguides204.start.MainStart;
import com.beldario.cityguides204.start.PopUpActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EasyMapDrawerTest.BlockingSleep.class) // the progress polls sleep in real time, as on a phone
public class PopUpTest {

    private HttpServer server;
    private Activity popUp;

    @Before
    public void startTheAppOnline() throws Exception {
        MainActivity.popUpShown = false; // a new process
        server = TestGuide.startServer();
        TestGuide.firstRun(true);
        popUp = TestGuide.startNext();
    }

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /**
     * Rows are the children of pop_up_main in order. Index 0 is the premium offer and indexes 1 to
     * 3 are the apps.
     */
    private View row(int index) {
        return ((LinearLayout) popUp.findViewById(R.id.pop_up_main)).getChildAt(index);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.pop_up_item_title)).getText().toString();
    }

    @Test
    public void popUpOffersPremiumFirstThenThreeAppsEachOpeningItsStorePage() {
        assertTrue(popUp instanceof PopUpActivity);
        LinearLayout rows = (LinearLayout) popUp.findViewById(R.id.pop_up_main);
        assertEquals(4, rows.getChildCount());
        assertEquals(popUp.getString(R.string.disable_advertising), title(row(0)));
        List<String> apps = Arrays.asList(popUp.getString(R.string.offline_navigator),
                popUp.getString(R.string.cheap_flights), popUp.getString(R.string.trip_planner));
        // The app rows are checked as a set, not by position, so the three may come in any order.
        // The row's own title is the failure message.
        for (int i = 1; i < 4; i++) {
            assertTrue(title(row(i)), apps.contains(title(row(i))));
        }

        row(1).findViewById(R.id.pop_up_item_button).performClick();
        Intent store = shadowOf(popUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the store scheme and path prefix are checked, because the app in row 1 depends on
        // the order.
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));

        // The premium row must start BillingActivity with from=popup and finish the pop-up.
        row(0).findViewById(R.id.pop_up_item_button).performClick();
        Intent buy = shadowOf(popUp).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("popup", buy.getStringExtra("from"));
        assertTrue(popUp.isFinishing());
    }

    @Test
    public void dontShowAgainKeepsItClosedOnTheNextStart() {
        ((CheckBox) popUp.findViewById(R.id.pop_up_dont_show)).performClick();
        // The checkbox is ticked before closing, so the choice is stored by the time the pop-up
        // finishes.
        popUp.findViewById(R.id.pop_up_close).performClick();
        assertTrue(popUp.isFinishing());

        // Drains every pending start, so the later null check sees only what the second launch
        // started.
        while (shadowOf(TestGuide.app()).getNextStartedActivity() != null) {
            // the screens started before
        }
        MainActivity.popUpShown = false; // the app is started again
        // Launches MainStart again through create, start and resume, as a fresh app start would.
        Robolectric.buildActivity(MainStart.class).setup();
        Activity main = TestGuide.startNext();
        assertTrue(main instanceof MainActivity);
        // No activity is queued after MainActivity, so the pop-up was not started again.
        assertNull(shadowOf(TestGuide.app()).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
