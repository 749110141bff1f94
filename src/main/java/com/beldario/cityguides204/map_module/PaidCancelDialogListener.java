/*
 * Handles cancel in the paid-only purchase alert: it records the press, falls back to the online
 * map, clears the fragment's isRequestToPaidMapsNeed flag and rebuilds the fragment.
 */
package com.beldario.cityguides204.map_module;

import android.content.DialogInterface;

class PaidCancelDialogListener implements DialogInterface.OnClickListener {
    final SuperMapActivity activity;

    PaidCancelDialogListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sendEvent("buy alert", "only paid", "press cancel");
        // Unlike the map-mode buttons, there is no check of the current mapTrigger here, so the
        // fragment is rebuilt on every cancel.
        activity.mapTrigger = "online_map";

        if (activity.mapOsmForgeFragment != null) activity.mapOsmForgeFragment.isRequestToPaidMapsNeed = false;

        activity.replaceFragment();
    }
}
