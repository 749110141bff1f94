/*
 * Switches the map activity to the online map by setting mapTrigger to "online_map" and rebuilding
 * the fragment; presses while that mode is already active are ignored.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

class OnlineMapClickListener implements View.OnClickListener {
    final SuperMapActivity activity;

    OnlineMapClickListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (! activity.mapTrigger.equals("online_map")) {
            activity.mapTrigger = "online_map";
            activity.replaceFragment();
        }
    }
}
