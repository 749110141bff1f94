/*
 * Adds the info-window point to a user route. It reads the app id and, when that id is non-empty,
 * passes it with the server id, map view and map to RoutePointSaveHelper's day-selection dialog;
 * an empty app id only shows an error toast.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.route.RoutePointSaveHelper;

class AddRouteClickListener implements View.OnClickListener {
    final InfoWindowHelper infoWindowHelper;
    final RoutePointSaveHelper routePointSaveHelper;
    final String serverId;
    final View mapView;
    final GoogleMap googleMap;

    AddRouteClickListener(InfoWindowHelper infoWindowHelper, RoutePointSaveHelper routePointSaveHelper, String serverId, View mapView, GoogleMap googleMap) {
        this.infoWindowHelper = infoWindowHelper;
        this.routePointSaveHelper = routePointSaveHelper;
        this.serverId = serverId;
        this.mapView = mapView;
        this.googleMap = googleMap;
    }

    @Override
    public void onClick(View view) {
        String appId = new Settings().getAppId(infoWindowHelper.superMapActivity);
        if (!appId.equals("")) {
            routePointSaveHelper.showDialogWithDays(
                    appId, serverId, infoWindowHelper, mapView, googleMap);
        } else {
            Toast.makeText(infoWindowHelper.superMapActivity, "Error, empty app id", Toast.LENGTH_SHORT).show();
        }
    }
}
