package com.beldario.cityguides204.map_module.easymap;

import android.view.View;

class EasyMapActivityClosure5 implements View.OnClickListener {

    final EasyMapActivity activity;

    EasyMapActivityClosure5(EasyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.allocateFoot();
    }
}
