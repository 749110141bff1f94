/*
 * Switches the map activity to the offline map by setting mapTrigger to "offline_map" and
 * rebuilding the fragment; presses while that mode is already active are ignored.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

class OfflineMapClickListener implements View.OnClickListener {
    final SuperMapActivity activity;

    OfflineMapClickListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (! activity.mapTrigger.equals("offline_map")) {
            activity.mapTrigger = "offline_map";
            activity.replaceFragment();
        }
    }
}
