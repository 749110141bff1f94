/*
 * Handles the try-for-free button of the free variant's purchase alert: it records the press and
 * clears the map fragment's isRequestToPaidMapsNeed flag, which the buy handlers set.
 */
package com.beldario.cityguides204.map_module;

import android.content.DialogInterface;

class FreeTryDialogListener implements DialogInterface.OnClickListener {
    final SuperMapActivity activity;

    FreeTryDialogListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sendEvent("buy alert", "free", "press try for free");

        if (activity.mapOsmForgeFragment != null) activity.mapOsmForgeFragment.isRequestToPaidMapsNeed = false;
    }
}
