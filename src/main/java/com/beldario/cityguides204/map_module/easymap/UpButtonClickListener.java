/*
 * Click handler that leaves an open category and returns to the catalog: it empties the activity's
 * data, resets its parameters and shows the catalog.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.view.View;

class UpButtonClickListener implements View.OnClickListener {

    final EasyMapActivity activity;

    UpButtonClickListener(EasyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.data != null)
            activity.data.clear();

        // Restore the original first map id when returning to the catalog
        boolean isCategoryOpen = activity.mapIdFirst == null && activity.mapId != null;
        activity.clearParameters();
        if (isCategoryOpen) {
            activity.mapIdFirst = activity.mapIdFirstOld;
        }

        activity.setCatalog();
    }
}
