/*
 * Robolectric tests of posting the user's day plan to the server and of the dialogs that answer
 * it. setUp starts the server and opens the routes screen. upload() brings that screen back, opens
 * the upload screen from its menu, fills title and description, sends them, waits for a new alert
 * dialog, and returns its message. It keeps the upload screen in uploadScreen for later checks.
 */
package com.beldario.cityguides204.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadRouteTest {

    private HttpServer server;
    private ActivityController<Activity> routes;
    /**
     * Set by each upload() call, so it always holds the most recent upload screen.
     */
    private Activity uploadScreen;

    @Before
    public void setUp() throws Exception {
        server = TestGuide.startServer();
        routes = RouteScreens.openRoutes();
    }

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /** The upload screen from the routes menu, filled in and sent; the message of the dialog that answers. */
    private String upload(String title, String description) throws Exception {
        // The routes screen may be covered by a download or upload screen, so it is resumed before
        // its menu is used.
        shadowOf(RouteScreens.returnTo(routes)).clickMenuItem(R.id.route_upload);
        uploadScreen = RouteScreens.next().get();
        ((EditText) uploadScreen.findViewById(R.id.route_upload_title)).setText(title);
        ((EditText) uploadScreen.findViewById(R.id.route_upload_description)).setText(description);
        // The latest dialog keeps returning the previous one. Waiting for a different object is
        // what tells the answer has come.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        uploadScreen.findViewById(R.id.route_upload).performClick();
        // waitFor's result is not asserted, so a timeout returns the old dialog's message and
        // fails the caller's assert.
        TestGuide.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void myPlanIsPostedThankedAndListedAmongTheReadyPlans() throws Exception {
        // Plan 1 gives one day with points, so the upload is not refused for empty days.
        RouteScreens.downloadPlan(routes, 1);
        assertEquals(routes.get().getString(R.string.default_thank_you), upload("My museum walk", "Three stops by the river"));

        // The download list is fetched again and must now contain the posted title, counted as one
        // day.
        shadowOf(RouteScreens.returnTo(routes)).clickMenuItem(R.id.route_download);
        ListView list = RouteScreens.next().get().findViewById(R.id.route_download_list);
        TestGuide.waitFor(() -> list.getAdapter() != null);
        int mine = RouteScreens.column(list, R.id.route_download_item_title).indexOf("My museum walk");
        assertTrue(mine >= 0);
        assertEquals("Total days: 1", RouteScreens.column(list, R.id.route_download_item_count).get(mine));
    }

    @Test
    public void anEmptyDayOrAnEmptyFieldIsRefusedAndAFailedPostSaysSo() throws Exception {
        // A single picked day has no points, so sending is refused before any request.
        RouteScreens.pickDays(routes.get(), 1);
        assertEquals(routes.get().getString(R.string.route_has_empty_days), upload("A title", "A description"));

        RouteScreens.downloadPlan(routes, 1);
        // An empty title is refused after plan 1 gave the day points.
        assertEquals(routes.get().getString(R.string.all_fields_required), upload("", "A description"));
        // Answering the refusal leaves the upload screen open for correction.
        RouteScreens.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(uploadScreen.isFinishing());

        // The field is cleared before stopping, so tearDown is passed null rather than the stopped
        // server. The next send then reaches no server.
        HttpServer gone = server;
        server = null;
        gone.stop(0);
        assertEquals(routes.get().getString(R.string.network_error), upload("A title", "A description"));
    }
}
