/*
 * Background task that looks up an address query in the local database. It uses the helper's
 * virtual-table search when that table exists and its plain search otherwise. On the UI thread
 * each row becomes a point appended to the helper's list. savePointsToDb(false) follows even when
 * nothing matched.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.beldario.cityguides204.database.AddressSearchVirtualDb;
import com.beldario.cityguides204.map_module.search.PointItem;

import java.util.HashMap;

class SearchAddressOfflineTask extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {

    final EasyMapSearchHelper helper;
    final String query;

    SearchAddressOfflineTask(EasyMapSearchHelper helper, String query) {
        this.helper = helper;
        this.query = query;
    }

    protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
        SparseArray<HashMap<String, String>> data;

        // The virtual-table wrapper is opened on both paths so hasTable can be checked, and it is
        // closed after either search.
        AddressSearchVirtualDb vtDb = new AddressSearchVirtualDb(helper.easyMapActivity,
                helper.easyMapActivity.mainDbFileName);

        if (vtDb.hasTable()) {
            data = helper.searchByAddressOfflineVirtualTableExisting(query, vtDb);
        } else {
            data = helper.searchAddressOfflineWithoutVirtualTable(query);
        }

        vtDb.closeDatabase();
        return data;
    }

    protected void onPostExecute(SparseArray<HashMap<String, String>> data) {

        if (data != null && data.size() > 0) {
            // Rows are read by keys 0 to size-1, so both search methods must key rows by position.
            for (int i = 0; i < data.size(); i++) {
                PointItem item = new PointItem();
                HashMap<String, String> itemMapData = data.get(i);
                // Use the address as name when the point has no name
                if (itemMapData.get("name") != null
                        && !itemMapData.get("name").equals("")) {
                    item.setName(itemMapData.get("name"));
                } else {
                    // For example, name "" with msa_address "A" gives the point the name "A".
                    item.setName(itemMapData.get("msa_address"));
                }
                double latitude = 0;
                try {
                    // Unparseable text is caught and leaves the latitude at 0; the same holds for
                    // the longitude below.
                    latitude = Double.parseDouble(itemMapData.get("latitude"));
                } catch (NumberFormatException ignored) {
                }
                item.setLatitude(latitude);
                double longitude = 0;
                try {
                    longitude = Double.parseDouble(itemMapData.get("longitude"));
                } catch (NumberFormatException ignored) {
                }
                item.setLongitude(longitude);
                item.setServerId(itemMapData.get("server_id"));
                // The raw address is stored even when it also served as the name.
                item.setAddress(itemMapData.get("msa_address"));
                helper.pointItems.add(item);
            }
        }
        helper.savePointsToDb(false);
    }
}
