/*
 * Handles the buy button of the purchase alert in the free variant: it records a "press buy"
 * event, calls the billing helper's buyPressed(false), and then sets isRequestToPaidMapsNeed on
 * the map fragment.
 */
package com.beldario.cityguides204.map_module;

import android.content.DialogInterface;

class FreeBuyDialogListener implements DialogInterface.OnClickListener {
    final SuperMapActivity activity;

    FreeBuyDialogListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sendEvent("buy alert", "free", "press buy");
        activity.billingHelper.buyPressed(false);

        // The flag is set only when a map fragment exists; with none showing, the purchase still
        // starts.
        if (activity.mapOsmForgeFragment != null) activity.mapOsmForgeFragment.isRequestToPaidMapsNeed = true;
    }
}
