/*
 * Background task that finds up to two map-list entries whose name contains the query, either as
 * typed or with its first letter capitalised. On the UI thread it appends them as points that
 * carry only a map id and a name. It then calls searchByName(query), so the name search always
 * runs after this one.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.map_module.search.PointItem;

import java.util.HashMap;

class SearchCategoriesTask extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {

    final EasyMapSearchHelper helper;
    final String query;

    SearchCategoriesTask(EasyMapSearchHelper helper, String query) {
        this.helper = helper;
        this.query = query;
    }

    @Override
    protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
        String stringWithFirstCapitalLetter;
        if (!query.equals("")) {
            // Matching both forms lets "park" find names containing "Park" as well as "park"; the
            // empty check is needed because substring(0, 1) throws on an empty query.
            stringWithFirstCapitalLetter = query.substring(0, 1).toUpperCase() +
                    query.substring(1);
        } else {
            stringWithFirstCapitalLetter = "";
        }
        // Starts empty, so a missing table yields no results instead of null.
        SparseArray<HashMap<String, String>> data = new SparseArray<>();
        MapListDb db = new MapListDb(helper.easyMapActivity, helper.easyMapActivity.mainDbFileName);
        if (db.ensureTableExists()) {
            String[] columns = new String[]{"map_name", "map_id"};
            String selection = "map_name LIKE ? OR map_name LIKE ?";
            String[] selectionArgs = new String[]{"%" + stringWithFirstCapitalLetter + "%", "%" + query + "%"};
            // Caps the results at two rows, however many names match.
            String limit = "2";
            data = db.select(columns, selection, selectionArgs, null, null, null, limit);
        }
        db.closeDatabase();
        return data;
    }

    @Override
    protected void onPostExecute(SparseArray<HashMap<String, String>> data) {
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                PointItem item = new PointItem();
                HashMap<String, String> itemMapData = data.get(i);
                // These points get no coordinates; only the map id and the name are set.
                item.setMapId(itemMapData.get("map_id"));
                item.setName(itemMapData.get("map_name"));
                helper.pointItems.add(item);
            }
        }
        helper.searchByName(query);
    }
}
