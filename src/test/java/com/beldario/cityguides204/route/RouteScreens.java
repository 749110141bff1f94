package com.beldario.cityguides204.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the day-route tests share: the user's way to the routes screen and the taps on its views. */
final class RouteScreens {

    private RouteScreens() {
    }

    /** The app's first run with the server, then the main menu's "Day routes" row. */
    static ActivityController<Activity> openRoutes() throws Exception {
        Activity main = TestGuide.firstRun(true);
        LinearLayout menu = main.findViewById(R.id.main_center_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (withText(menu.getChildAt(i), "Day routes") != null) {
                menu.getChildAt(i).performClick();
                return next();
            }
        }
        throw new AssertionError("no Day routes row");
    }

    /** The next activity the app started, created and resumed as the system would; its controller. */
    static ActivityController<Activity> next() {
        Intent intent = shadowOf(TestGuide.app()).getNextStartedActivity();
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user comes back to a screen another one covered. */
    static Activity returnTo(ActivityController<Activity> screen) {
        return screen.pause().stop().restart().start().resume().get();
    }

    /** The routes screen's download button or menu, then the ready plan at index opened (confirmed). */
    static void downloadPlan(ActivityController<Activity> routes, int index) throws Exception {
        View button = routes.get().findViewById(R.id.route_download);
        if (button.getVisibility() == View.VISIBLE) {
            button.performClick();
        } else {
            shadowOf(routes.get()).clickMenuItem(R.id.route_download);
        }
        Activity download = next().get();
        ListView list = download.findViewById(R.id.route_download_list);
        TestGuide.waitFor(() -> list.getAdapter() != null);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        rows(list).get(index).findViewById(R.id.route_download_item_open).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != before) {
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        returnTo(routes);
    }

    /** The days dialog of the routes screen: the user turns the picker to n and presses OK. */
    static void pickDays(Activity routes, int n) {
        shadowOf(routes).clickMenuItem(R.id.route_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.route_dialog_picker);
        // what a turn of the wheel calls: the value set with its change listener told
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, n), ClassParameter.from(boolean.class, true));
        dialog.findViewById(R.id.route_dialog_ok).performClick();
    }

    /**
     * The system's part: runs each service the app started (a bind request to another app is none)
     * and then the main looper; the names of the services run.
     */
    static List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(TestGuide.app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                names.add(intent.getComponent().getClassName());
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, intent).create().startCommand(0, names.size());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    /** The user presses a button of the dialog on screen. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row views a list shows, header rows left out. */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        if (list.getAdapter() != null) {
            for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                rows.add(list.getAdapter().getView(i, null, list));
            }
        }
        return rows;
    }

    /** The text of view id in each row. */
    static List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
