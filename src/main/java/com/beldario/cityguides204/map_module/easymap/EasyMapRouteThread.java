/*
 * Background thread that polls the activity's map fragment once a second until it reports ready,
 * then asks it to route between the stored start and end coordinates.
 */
package com.beldario.cityguides204.map_module.easymap;

class EasyMapRouteThread extends Thread {

    final double startLat, startLng, endLat, endLng;
    final EasyMapActivity activity;
    /**
     * Counts completed one-second sleeps only; an interrupted sleep skips the increment, so
     * interruptions lengthen the wait beyond seven seconds.
     */
    int secondsWaited = 0;

    EasyMapRouteThread(EasyMapActivity activity, double startLat, double startLng, double endLat, double endLng) {
        this.activity = activity;
        this.startLat = startLat;
        this.startLng = startLng;
        this.endLat = endLat;
        this.endLng = endLng;
    }

    public void run() {
        // Wait up to 7 seconds for the map fragment to become ready
        while (!activity.mapOsmForgeFragment.isReady() && secondsWaited < 7) {
            try {
                sleep(1000);
                secondsWaited++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs on this background thread, not the UI thread, and is reached after seven counted
        // sleeps whether or not the fragment became ready.
        activity.mapOsmForgeFragment.readyToRoute(startLat, startLng, endLat, endLng);
    }
}
