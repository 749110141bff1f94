/*
 * Holds a latitude, a longitude and an int altitude given at construction. They are exposed
 * through getters, and nothing in the class changes them afterwards.
 */
package com.beldario.cityguides204.helper;

public class GeoPoint {

    double latitude;
    double longitude;
    int altitude;

    // altitude carries the zoom level
    public GeoPoint(double latitude, double longitude, int altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getAltitude() {
        return altitude;
    }
}
