/*
 * Handles the buy button of the purchase alert in the paid-only case: it records a "press buy"
 * event, calls the billing helper's buyPressed(false), and sets isRequestToPaidMapsNeed on the map
 * fragment if one exists.
 */
package com.beldario.cityguides204.map_module;

import android.content.DialogInterface;

class PaidBuyDialogListener implements DialogInterface.OnClickListener {
    final SuperMapActivity activity;

    PaidBuyDialogListener(SuperMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sendEvent("buy alert", "only paid", "press buy");
        activity.billingHelper.buyPressed(false);

        if (activity.mapOsmForgeFragment != null) activity.mapOsmForgeFragment.isRequestToPaidMapsNeed = true;
    }
}
