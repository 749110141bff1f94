/*
 * Handles the "details" press in a marker's info window, reading the selected point from the
 * shared InfoWindowHelper. When the host screen is a FavoriteRouteMapActivity the press picks the
 * point and returns it to the caller; on any other map screen it logs an analytics event and opens
 * the contact page for the point.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.beldario.cityguides204.map_module.route.FavoriteRouteMapActivity;

class DetailsClickListener implements View.OnClickListener {
    final InfoWindowHelper infoWindowHelper;

    DetailsClickListener(InfoWindowHelper infoWindowHelper) {
        this.infoWindowHelper = infoWindowHelper;
    }

    @Override
    public void onClick(View view) {
        // The result goes back with RESULT_OK before finish(), so the caller receives latitude,
        // longitude and search_server_id; item values are strings, and Float.valueOf throws if
        // either coordinate is missing or not numeric.
        if (infoWindowHelper.superMapActivity instanceof FavoriteRouteMapActivity) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("latitude", Float.valueOf(infoWindowHelper.item.get("latitude")));
            returnIntent.putExtra("longitude", Float.valueOf(infoWindowHelper.item.get("longitude")));
            returnIntent.putExtra("search_server_id", infoWindowHelper.item.get("server_id"));
            infoWindowHelper.superMapActivity.setResult(Activity.RESULT_OK, returnIntent);
            infoWindowHelper.superMapActivity.finish();
        } else {
            infoWindowHelper.superMapActivity.sendEvent("map", "info window", "open details press");
            infoWindowHelper.superMapActivity.openContactPageActivity(infoWindowHelper.item);
        }
    }
}
