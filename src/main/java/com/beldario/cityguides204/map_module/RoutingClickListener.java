/*
 * Starts routing to the point shown in the info window. It builds the offline routing folder path
 * from the stored offline map name. If that folder is absent it goes straight to a car route;
 * otherwise it asks for foot or car in a single-choice dialog, whose tap RouteModeDialogListener
 * handles.
 */
package com.beldario.cityguides204.map_module;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.MyPreferencesManager;

import java.io.File;

class RoutingClickListener implements View.OnClickListener {
    final InfoWindowHelper infoWindowHelper;
    final MyPreferencesManager myPreferencesManager;
    /**
     * Assigned only when the dialog is shown; RouteModeDialogListener dismisses it through this
     * field, and builder.show() returns it before any tap can happen.
     */
    AlertDialog alertDialog;

    RoutingClickListener(InfoWindowHelper infoWindowHelper, MyPreferencesManager myPreferencesManager) {
        this.infoWindowHelper = infoWindowHelper;
        this.myPreferencesManager = myPreferencesManager;
    }

    @Override
    public void onClick(View v) {
        infoWindowHelper.superMapActivity.sendEvent("map", "info window", "routing press");

        String mapFileNameOffline = myPreferencesManager.loadStringPreferences(
                "offline_map_name");
        // Strips the archive suffix, e.g. "city.zip" becomes "city", so the folder checked is
        // <external storage>/mobotex/city-gh/, the one the offline map loads its graph from.
        mapFileNameOffline = mapFileNameOffline.replace(".zip", "");
        File offlineRes = new File(Environment.getExternalStorageDirectory()
                , "/mobotex/" + mapFileNameOffline + "-gh/");

        // Without offline routing data only car routing is available
        if (!offlineRes.exists()) {
            infoWindowHelper.startMakeRoute(myPreferencesManager, "car");
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(infoWindowHelper.superMapActivity);
            // checkedItem -1 leaves nothing preselected, so the listener fires only on an explicit
            // tap; the item order must match the 0 = foot check in RouteModeDialogListener.
            builder.setSingleChoiceItems(new CharSequence[]{
                    infoWindowHelper.superMapActivity.getString(R.string.default_by_foot),
                    infoWindowHelper.superMapActivity.getString(R.string.default_by_car)}, -1, new RouteModeDialogListener(this));

            alertDialog = builder.show();
        }
    }
}
