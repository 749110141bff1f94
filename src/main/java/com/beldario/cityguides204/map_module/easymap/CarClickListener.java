/*
 * Click handler that forwards every click, whatever view it came from, to the activity's
 * allocateCar method.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.view.View;

class CarClickListener implements View.OnClickListener {

    final EasyMapActivity activity;

    CarClickListener(EasyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.allocateCar();
    }
}
