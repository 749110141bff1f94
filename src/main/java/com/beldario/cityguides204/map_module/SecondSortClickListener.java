/*
 * Delegates a click to the map activity's applySort; it behaves the same as SortClickListener.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

class SecondSortClickListener implements View.OnClickListener {
    final SuperMapActivity activity;

    SecondSortClickListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.applySort();
    }
}
