package com.beldario.cityguides204;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldario.cityguides204.start.MainStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do (README): Robolectric is the phone, the JVM's proxy setting points at the
 * stand-in server. It launches start.MainStart, follows the activities the app starts, does the host's part
 * (downloads, started services), answers a dialog with its positive button, and prints each screen reached.
 * Run by name only (mvn test -Dtest=AppLauncher); the name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        TestGuide.preparePhone();
        Robolectric.buildActivity(MainStart.class).setup();
        for (Activity screen; (screen = TestGuide.startNext()) != null; ) {
            Activity current = screen;
            TestGuide.waitFor(() -> TestGuide.completeDownloads(current) >= 0 && TestGuide.runStartedServices() >= 0
                    && (shadowOf(TestGuide.app()).peekNextStartedActivity() != null || openDialog() != null));
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
            print(screen.getWindow().getDecorView(), "  ");
            AlertDialog dialog = openDialog();
            if (dialog != null && shadowOf(TestGuide.app()).peekNextStartedActivity() == null) {
                System.out.println("  [dialog] " + shadowOf(dialog).getMessage() + "  ["
                        + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                        + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                TestGuide.waitFor(() -> TestGuide.completeDownloads(current) >= 0 && TestGuide.runStartedServices() >= 0
                        && shadowOf(TestGuide.app()).peekNextStartedActivity() != null);
            }
        }
    }

    private static AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
