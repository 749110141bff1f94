/*
 * Background thread that polls the map fragment for readiness once a second, at most six times,
 * then asks it to route from the user's position to the selected item.
 */
package com.beldario.cityguides204.map_module;

import android.util.Log;

class MapReadyRouteThread extends Thread {
    final InfoWindowHelper infoWindowHelper;
    /**
     * Count of one-second waits done so far; the loop stops at 6, about six seconds in all.
     */
    int x;

    MapReadyRouteThread(InfoWindowHelper infoWindowHelper) {
        this.infoWindowHelper = infoWindowHelper;
        x = 0;
    }

    public void run() {
        // Wait up to six seconds for the map fragment to become ready
        while ((!infoWindowHelper.superMapActivity.mapOsmForgeFragment.isReady()) && x < 6) {
            x++;
            try {
                this.sleep(1000);
            } catch (InterruptedException e) {
            }
            Log.d("InfoWindowHelper", "x= " + x);
        }

        // Runs whether or not the fragment became ready; called on this background thread, and the
        // item coordinates are parsed from strings, throwing if missing or not numeric.
        infoWindowHelper.superMapActivity.mapOsmForgeFragment.readyToRoute(infoWindowHelper.myLatitude, infoWindowHelper.myLongitude
                , Double.valueOf(infoWindowHelper.item.get("latitude")), Double.valueOf(infoWindowHelper.item.get("longitude")));
    }
}
