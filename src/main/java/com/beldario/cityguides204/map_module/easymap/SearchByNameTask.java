/*
 * Background task that searches point names in the local database, choosing among three helper
 * searches. Two of them use the virtual table and are picked by device language; the third uses
 * the plain markers table when no virtual table exists. On the UI thread the matching rows are
 * appended to the helper's points. searchByCoordinates(query) is then called with the same query.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersVirtualDb;
import com.beldario.cityguides204.map_module.search.PointItem;

import java.util.HashMap;
import java.util.Locale;

class SearchByNameTask extends AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> {

    final EasyMapSearchHelper helper;
    final String query;

    SearchByNameTask(EasyMapSearchHelper helper, String query) {
        this.helper = helper;
        this.query = query;
    }

    protected SparseArray<HashMap<String, String>> doInBackground(Void... params) {
        SparseArray<HashMap<String, String>> data;

        MarkersVirtualDb vtDb = new MarkersVirtualDb(helper.easyMapActivity,
                helper.easyMapActivity.mainDbFileName);

        if (vtDb.hasTable()) {
            // The default locale picks the method: a device set to de gets the AngloSaks variant,
            // one set to ru gets the other one.
            String lang = Locale.getDefault().getLanguage();

            if (lang.equals("en") || lang.equals("de") ||
                    lang.equals("es") || lang.equals("fr") ||
                    lang.equals("pt") || lang.equals("it")) {
                data = helper.searchByNameWithVirtualTableAngloSaks(query, vtDb);
            } else {
                data = helper.searchByNameWithVirtualTable(query, vtDb);
            }
        } else {
            // The plain markers table is opened only on this path and closed right after its
            // search.
            MarkersDb db = new MarkersDb(helper.easyMapActivity, helper.easyMapActivity.mainDbFileName);
            data = helper.searchByNameNoVirtualTable(query, db);
            db.closeDatabase();
        }
        // The virtual-table wrapper is closed on both paths, after whichever search ran.
        vtDb.closeDatabase();

        return data;
    }

    @Override
    protected void onPostExecute(SparseArray<HashMap<String, String>> data) {
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                PointItem item = new PointItem();
                HashMap<String, String> itemMapData = data.get(i);
                // Unlike the address task, the name has no fallback here, and no address or map id
                // is set.
                item.setName(itemMapData.get("name"));
                double latitude = 0;
                try {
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
                helper.pointItems.add(item);
            }
        }
        // Called whether or not any name matched, so the chain goes on with the same query.
        helper.searchByCoordinates(query);
    }
}
