/*
 * Click handler that forwards every click to the activity's allocateFoot method, ignoring which
 * view was clicked.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.view.View;

class FootClickListener implements View.OnClickListener {

    final EasyMapActivity activity;

    FootClickListener(EasyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.allocateFoot();
    }
}
