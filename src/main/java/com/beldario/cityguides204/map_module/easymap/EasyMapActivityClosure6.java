package com.beldario.cityguides204.map_module.easymap;

import android.view.View;

class EasyMapActivityClosure6 implements View.OnClickListener {

    final EasyMapActivity activity;

    EasyMapActivityClosure6(EasyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.data != null)
            activity.data.clear();

        // Restore the original first map id when returning to the catalog
        if (activity.mapIdFirst == null && activity.mapId != null) {
            activity.mapIdFirst = activity.mapIdFirstOld;
        }

        activity.clearParameters();
        activity.setCatalog();
    }
}
