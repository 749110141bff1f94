/*
 * One listener class serves two buttons, chosen by the type given at construction: type 1 sets
 * isNeedMapCenter and swaps back to the last map, and any other value opens the right-hand drawer.
 */
package com.beldario.cityguides204.map_module;

import android.view.Gravity;
import android.view.View;

class MapTypeClickListener implements View.OnClickListener {
    final SuperMapActivity activity;
    final int type; // 1 - last map, otherwise drawer

    MapTypeClickListener(SuperMapActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        if (type == 1) {
            activity.isNeedMapCenter = true;
            activity.replaceFragmentToLastMap();
        } else {
            activity.mDrawer.openDrawer(Gravity.RIGHT);
        }
    }
}
