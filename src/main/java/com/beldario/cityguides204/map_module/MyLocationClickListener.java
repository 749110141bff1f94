/*
 * Delegates a click to the activity's findMyLocation, keeping no state besides the activity
 * reference.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

class MyLocationClickListener implements View.OnClickListener {
    final SuperMapActivity activity;

    MyLocationClickListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.findMyLocation();
    }
}
