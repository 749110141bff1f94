/*
 * Background task that fills the search helper's point list with suggestions. Off the UI thread it
 * reads saved search history newest first. If there is none and the helper's version is at least
 * 7, it falls back to map-list rows of two type ids. On the UI thread it clears the helper's
 * points, turns up to two rows into history-flagged points, and always ends by calling
 * savePointsToDb(false).
 */
package com.beldario.cityguides204.map_module.easymap;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides204.database.EasySearchHistoryDb;
import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.map_module.search.PointItem;

import java.util.HashMap;

class LoadSearchHistoryTask extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {

    final EasyMapSearchHelper helper;

    LoadSearchHistoryTask(EasyMapSearchHelper helper) {
        this.helper = helper;
    }

    protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
        EasySearchHistoryDb db = new EasySearchHistoryDb(helper.easyMapActivity);
        db.createTableIfMissing();
        // Sorted by _id descending so the most recent entries come first, which matters because
        // only the first two rows are kept in onPostExecute.
        SparseArray<HashMap<String, String>> data = db.select(db.columns, "_id DESC");
        db.closeDatabase();

        // Without any history, fall back to the offline maps list
        if (data.size() == 0) {
            MapListDb mapListDb = new MapListDb(helper.easyMapActivity, helper.easyMapActivity.mainDbFileName);
            // Below version 7 the fallback query is skipped and data stays empty, so no
            // suggestions are produced.
            if (helper.currentVersion >= 7) {
                String typeId1 = "4";
                String typeId2 = "19";
                String[] columns = {"map_id", "map_name"};
                String where = "type_id=? OR type_id=?";
                data = mapListDb.select(columns, where, new String[]{typeId1, typeId2});
                // Rows are read by keys 0 to size-1, which relies on select keying rows by their
                // position.
                for (int i = 0; i < data.size(); i++) {
                    HashMap<String, String> map = data.get(i);
                    // Map-list rows carry map_name, but onPostExecute reads name, so the value is
                    // copied under that key; the map is changed in place and append stores it back
                    // at the same key.
                    map.put("name", map.get("map_name"));
                    data.append(i, map);
                }
            }
            mapListDb.closeDatabase();
        }
        return data;
    }

    protected void onPostExecute(SparseArray<HashMap<String, String>> data) {

        // Cleared first, so these suggestions replace whatever points the helper held before.
        helper.pointItems.clear();

        if (data != null && data.size() > 0) {
            // At most two suggestions: with five rows size becomes 2, with one row it stays 1.
            int size = data.size() < 2 ? data.size() : 2;
            for (int i = 0; i < size; i++) {
                PointItem item = new PointItem();
                HashMap<String, String> itemHm = data.get(i);
                Log.d("EasyMapActivity", "item= " + itemHm);
                item.setName(itemHm.get("name"));

                String latitudeStr = itemHm.get("latitude");
                if (latitudeStr != null) {
                    // An unparseable latitude becomes 0; a missing one leaves the point's default,
                    // which is also 0.
                    double latitude = 0;
                    try {
                        latitude = Double.parseDouble(latitudeStr);
                    } catch (NumberFormatException ignored) {
                    }
                    item.setLatitude(latitude);
                }
                if (itemHm.get("longitude") != null) {
                    double longitude = 0;
                    try {
                        longitude = Double.parseDouble(itemHm.get("longitude"));
                    } catch (NumberFormatException ignored) {
                    }
                    item.setLongitude(longitude);
                }
                if (itemHm.get("server_id") != null)
                    item.setServerId(itemHm.get("server_id"));
                if (itemHm.get("map_id") != null)
                    item.setMapId(itemHm.get("map_id"));
                if (itemHm.get("address") != null)
                    item.setAddress(itemHm.get("address"));
                // Every point built here is flagged as history, including map-list fallback
                // points, which carry only a name and a map id.
                item.setHistory(true);
                helper.pointItems.add(item);
            }
        }
        // Called even when no rows were loaded, so the save step always follows.
        helper.savePointsToDb(false);
    }
}
