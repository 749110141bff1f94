/*
 * Handles the apply button in a route point's info window. In edit mode it swaps the point at
 * currentOrder with the one at newOrder in the helper's stack, writes the new order to the
 * database and recomputes distances on the RouteMapActivity. Outside edit mode it opens
 * RoutePointSaveHelper's day dialog to add the point to a route.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.route.RouteMapActivity;
import com.beldario.cityguides204.map_module.route.RoutePointSaveHelper;

class ReorderOrAddClickListener implements View.OnClickListener {
    final InfoWindowHelper infoWindowHelper;
    final int currentOrder;
    final View mapView;
    final GoogleMap googleMap;

    ReorderOrAddClickListener(InfoWindowHelper infoWindowHelper, int currentOrder, View mapView, GoogleMap googleMap) {
        this.infoWindowHelper = infoWindowHelper;
        this.currentOrder = currentOrder;
        this.mapView = mapView;
        this.googleMap = googleMap;
    }

    @Override
    public void onClick(View view) {
        // isChangeEditMode is set by the order up and order down handlers once newOrder has been
        // moved.
        if(infoWindowHelper.isChangeEditMode) {
            // Swap the point with the one at the newly chosen position
            String temp = infoWindowHelper.stack[infoWindowHelper.newOrder];
            infoWindowHelper.stack[infoWindowHelper.newOrder] = infoWindowHelper.stack[currentOrder];
            infoWindowHelper.stack[currentOrder] = temp;
            infoWindowHelper.updateDbForNewOrder(mapView, googleMap, true);

            ((RouteMapActivity) infoWindowHelper.superMapActivity).calcDistanceBtwMarkers();
        } else {
            String appId = new Settings().getAppId(infoWindowHelper.superMapActivity);
            String serverId = infoWindowHelper.item.get("server_id");
            RoutePointSaveHelper routePointSaveHelper = new RoutePointSaveHelper(infoWindowHelper.superMapActivity);

            if (!appId.equals("") && !serverId.isEmpty()) {
                routePointSaveHelper.showDialogWithDays(
                        appId, serverId, infoWindowHelper, mapView, googleMap);
            } else {
                Toast.makeText(infoWindowHelper.superMapActivity, "Error, empty app id", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
