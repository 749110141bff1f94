/*
 * Robolectric tests of the add-your-company form: a valid post, refusals before sending, network
 * failures, and leaving the form before the answer. send() clears Robolectric's dialog record,
 * fills name and email, presses Send, and asserts that a dialog appears. Only tests that need the
 * network start a server, and tearDown stops whatever the server field holds. firstRunAt and
 * pressMenu are shared from SearchActivityTest.
 */
package com.beldario.cityguides204.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.map_module.AddYourCompanyActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.beldario.cityguides204.search.SearchActivityTest.firstRunAt;
import static com.beldario.cityguides204.search.SearchActivityTest.pressMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddYourCompanyTest {

    private HttpServer server;

    @After
    public void tearDown() {
        TestGuide.stopServer(server);
    }

    /** Fills the form and presses Send; returns the dialog that shows. */
    static AlertDialog send(Activity form, String name, String email) throws Exception {
        // After the reset the latest dialog is null, so the wait can only end on a dialog this
        // send produced.
        ShadowAlertDialog.reset();
        ((EditText) form.findViewById(R.id.addyourcompany_name_et)).setText(name);
        ((EditText) form.findViewById(R.id.addyourcompany_edittext)).setText(email);
        form.findViewById(R.id.addyourcompany_send).performClick();
        // Unlike some helpers, the wait is asserted: a form that shows no dialog fails here.
        assertTrue(TestGuide.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aValidFormIsPostedAndTheSuccessDialogClosesTheForm() throws Exception {
        server = TestGuide.startServer();
        Activity main = firstRunAt(50.0140, 10.0200);
        // The form is reached as a user would: All categories, then the categories screen's add
        // item.
        pressMenu(main, "All categories");
        Activity categories = TestGuide.startNext();
        shadowOf(categories).clickMenuItem(R.id.categories_add);
        Activity form = TestGuide.startNext();
        AlertDialog dialog = send(form, "Cafe am Tor", "owner@cafe-am-tor.example");
        assertEquals(form.getString(R.string.you_are_registered_check_your_email), message(dialog));
        // The main looper is idled after the positive click, so the form's finishing has run
        // before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void emptyFieldsAndAnEmailWithoutAtAreRefusedBeforeSending() throws Exception {
        // No server is started: each refusal must come before any request. Text without "@" gets
        // "Invalid email".
        firstRunAt(50.0140, 10.0200);
        Activity form = Robolectric.buildActivity(AddYourCompanyActivity.class).setup().get();
        assertEquals(form.getString(R.string.all_fields_required), message(send(form, "", "owner@cafe.example")));
        assertEquals(form.getString(R.string.all_fields_required), message(send(form, "Cafe am Tor", "")));
        assertEquals("Invalid email", message(send(form, "Cafe am Tor", "owner.cafe.example")));
    }

    @Test
    public void aFormTheServerRejectsOrCannotReceiveShowsTheNetworkError() throws Exception {
        server = TestGuide.startServer();
        firstRunAt(50.0140, 10.0200);
        Activity form = Robolectric.buildActivity(AddYourCompanyActivity.class).setup().get();
        // With the server running, its answer to this address still ends in the network error
        // dialog.
        assertEquals(form.getString(R.string.network_error), message(send(form, "Cafe am Tor", "owner@localhost")));

        TestGuide.stopServer(server);
        server = null;
        int closedPort;
        // The port is taken from a socket that closes when the try ends, so a free port with
        // nothing listening is reused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The proxy properties send the form's HTTP request to that closed port, so the connection
        // fails.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        assertEquals(form.getString(R.string.network_error), message(send(form, "Cafe am Tor", "owner@cafe.example")));
        // After a network error the form stays open.
        assertTrue(!form.isFinishing());
    }

    @Test
    public void aFormLeftBeforeTheAnswerShowsNoDialog() throws Exception {
        server = TestGuide.startServer();
        firstRunAt(50.0140, 10.0200);
        Activity form = Robolectric.buildActivity(AddYourCompanyActivity.class).setup().get();
        ShadowAlertDialog.reset();
        ((EditText) form.findViewById(R.id.addyourcompany_name_et)).setText("Cafe am Tor");
        ((EditText) form.findViewById(R.id.addyourcompany_edittext)).setText("owner@cafe-am-tor.example");
        form.findViewById(R.id.addyourcompany_send).performClick();
        // Back is pressed right after Send, before the request's answer is handled.
        form.onBackPressed();
        // the form's request runs on the serial executor: this runs once its answer is posted
        AtomicBoolean answered = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        // Here waitFor's result is asserted. Idling the main looper next runs the posted answer on
        // a form that is already finishing, and no dialog appears.
        assertTrue(TestGuide.waitFor(answered::get));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
