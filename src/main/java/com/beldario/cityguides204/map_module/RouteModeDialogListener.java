/*
 * Reacts to a choice in the travel-mode dialog that RoutingClickListener shows, starting a route
 * through the shared InfoWindowHelper and then closing that dialog through the listener's stored
 * alertDialog.
 */
package com.beldario.cityguides204.map_module;

import android.content.DialogInterface;
import android.util.Log;

class RouteModeDialogListener implements DialogInterface.OnClickListener {
    final RoutingClickListener routingClickListener;

    RouteModeDialogListener(RoutingClickListener routingClickListener) {
        this.routingClickListener = routingClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        Log.d("InfoWindowHelper", "i= " + i);
        // Index 0 is the first item, the foot option; any other index builds a car route.
        if (i == 0) {
            routingClickListener.infoWindowHelper.startMakeRoute(routingClickListener.myPreferencesManager, "foot");
            routingClickListener.alertDialog.dismiss();
        } else {
            routingClickListener.infoWindowHelper.startMakeRoute(routingClickListener.myPreferencesManager, "car");
            routingClickListener.alertDialog.dismiss();
        }
    }
}
