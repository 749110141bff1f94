/*
 * Delegates a click to refreshAllPossibleFragments on the map activity, holding no state besides
 * the activity reference.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final SuperMapActivity activity;

    RefreshClickListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.refreshAllPossibleFragments();
    }
}
