/*
 * Switches the map activity to its list view, or resets that list when it is already showing in an
 * EasyMapActivity: loaded data and all filter parameters are cleared, then setCatalog reloads the
 * catalog.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;

class ListClickListener implements View.OnClickListener {
    final SuperMapActivity activity;

    ListClickListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // A press while mapTrigger is already "list" skips the rebuild; on any activity other than
        // an EasyMapActivity it then does nothing.
        if (! activity.mapTrigger.equals("list")) {
            activity.mapTrigger = "list";
            activity.replaceFragment();
        } else if (activity instanceof EasyMapActivity) {
            if (activity.data != null) activity.data.clear();
            ((EasyMapActivity) activity).clearParameters(); // clear all filter parameters
            ((EasyMapActivity) activity).setCatalog();
        }
    }
}
