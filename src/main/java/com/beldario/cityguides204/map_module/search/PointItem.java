/*
 * Mutable record for one search result or suggestion, built by the search tasks and written out by
 * the save task. String fields start null and coordinates start at 0. The save task stores null
 * strings as empty ones and writes the history flag to the is_history column.
 */
package com.beldario.cityguides204.map_module.search;

public class PointItem {

    String name;
    String address;
    String serverId;
    String mapId;
    /**
     * 0 stands for an unknown coordinate: parse failures and missing values both end up as 0.
     */
    double latitude;
    double longitude;
    /**
     * Set to true by the history loader; the other shown tasks leave it false.
     */
    boolean history;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean getHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }
}
