/*
 * Click handler for one search result row: it holds that row's fields and, on every click, passes
 * them unchanged to the helper's savePointInDb.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.view.View;

class SearchResultClickListener implements View.OnClickListener {

    final EasyMapSearchHelper helper;
    final String serverId;
    final String name;
    final String address;
    /**
     * Coordinates are kept as the strings the row supplied; no parsing happens here.
     */
    final String latitude;
    final String longitude;
    final String mapId;

    SearchResultClickListener(EasyMapSearchHelper helper, String serverId, String name, String address, String latitude,
                              String longitude, String mapId) {
        this.helper = helper;
        this.serverId = serverId;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mapId = mapId;
    }

    @Override
    public void onClick(View v) {
        helper.savePointInDb(serverId, name, address, latitude, longitude, mapId);
    }
}
