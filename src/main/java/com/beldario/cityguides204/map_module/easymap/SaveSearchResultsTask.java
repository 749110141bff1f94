/*
 * Background task that writes each point in the helper's list to the search table inside one
 * transaction. On the UI thread it then continues with either the activity's keyboard-search
 * handler or the helper's searchFinished. The flag given at construction picks which of the two
 * runs.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;

import com.beldario.cityguides204.database.EasySearchDb;
import com.beldario.cityguides204.map_module.search.PointItem;

class SaveSearchResultsTask extends AsyncTask<Void, Void, Void> {

    final EasyMapSearchHelper helper;
    final boolean isSearchPressFromKeyboard;

    SaveSearchResultsTask(EasyMapSearchHelper helper, boolean isSearchPressFromKeyboard) {
        this.helper = helper;
        this.isSearchPressFromKeyboard = isSearchPressFromKeyboard;
    }

    protected Void doInBackground(Void... params) {
        EasySearchDb db = new EasySearchDb(helper.easyMapActivity);
        // The table is created if needed before the transaction starts, so the inserts have a
        // target.
        db.createTableIfMissing();
        try {
            // setTransactionSuccessful is reached only after every insert returns, and the finally
            // block ends the transaction even when an insert throws.
            db.beginTransaction();
            for (PointItem item : helper.pointItems) {
                ContentValues values = new ContentValues();

                // Null text fields are stored as empty strings rather than left out, so each row
                // sets every column.
                if (item.getName() != null)
                    values.put("name", item.getName());
                else
                    values.put("name", "");

                if (item.getAddress() != null)
                    values.put("address", item.getAddress());
                else
                    values.put("address", "");

                if (item.getServerId() != null) {
                    Log.d("EasyMapActivity", "");
                    values.put("server_id", item.getServerId());
                } else
                    values.put("server_id", "");

                // A 0 coordinate ends up stored as 0 in either branch, so the column always holds
                // a number.
                if (item.getLatitude() != 0)
                    values.put("latitude", item.getLatitude());
                else
                    values.put("latitude", 0);

                if (item.getLongitude() != 0)
                    values.put("longitude", item.getLongitude());
                else
                    values.put("longitude", 0);

                if (item.getMapId() != null)
                    values.put("map_id", item.getMapId());
                else
                    values.put("map_id", "");

                // Stores the history flag, which only the history loader among the shown tasks
                // sets to true.
                values.put("is_history", item.getHistory());

                db.insert(values);
                values.clear();
            }
            db.setTransactionSuccessful();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        db.closeDatabase();
        return null;
    }

    protected void onPostExecute(Void v) {
        // Both continuations run only after all rows have been written.
        if (isSearchPressFromKeyboard)
            helper.easyMapActivity.searchPressFromKeyboard();
        else
            helper.searchFinished();
    }
}
