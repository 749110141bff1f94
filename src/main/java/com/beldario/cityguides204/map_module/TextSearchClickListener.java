/*
 * Starts the activity's text search on a click, passing null where TextSearchDialogListener passes
 * typed text.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

class TextSearchClickListener implements View.OnClickListener {
    final SuperMapActivity activity;

    TextSearchClickListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.applyTextSearch(null);
    }
}
