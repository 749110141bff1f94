/*
 * Tracks the device location for the map screens. Updates from the enabled GPS and network
 * providers are stored in location. getLocation falls back to the newest last-known fix when no
 * update has come yet. SuperMapActivity starts updates in onResume and stops them in onPause.
 */
package com.beldario.cityguides204.map_module;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

public class MyLocationManager implements LocationListener {

    /**
     * Milliseconds and metres for requestLocationUpdates: at most one update per 10 s, and only
     * after moving 10 m.
     */
    final long UPDATE_INTERVAL = 10000;
    final float UPDATE_DISTANCE = 10;

    String LOG_TAG;
    LocationManager locationManager;
    Location location;

    public MyLocationManager(Context context, String tag) {
        LOG_TAG = tag == null || tag.isEmpty() ? "MyLocationManager" : tag;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The last location received, else the newest one a provider still knows; null if none.
     */
    public Location getLocation() {
        // Once any update has arrived, this stored fix is returned even after updates stop.
        // Providers are no longer consulted.
        if (location != null) {
            return location;
        }
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                // The newest fix by its getTime wins. Fixes at 1000 and 2000 ms give the one at
                // 2000; a missing permission leaves null.
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
        } catch (SecurityException e) {
            Log.d(LOG_TAG, "no location permission");
        }
        return best;
    }

    public void startPeriodicUpdates() {
        try {
            for (String provider : locationManager.getProviders(true)) {
                if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    // getProviders(true) lists only enabled providers, so a disabled GPS gets no
                    // request. Callbacks run on the main thread.
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.d(LOG_TAG, "no location permission");
        }
    }

    public void stopPeriodicUpdates() {
        locationManager.removeUpdates(this);
    }

    public void disconnectClient() {
        stopPeriodicUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
