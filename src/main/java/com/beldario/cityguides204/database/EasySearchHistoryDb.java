/*
 * Binds the "easy_search_history" table in the user database file at the shared user version; it
 * has the easy search table's columns without is_history.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

import com.beldario.cityguides204.helper.Settings;

public class EasySearchHistoryDb extends DbManager {
    public final String[] columns = {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id"};

    public EasySearchHistoryDb(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    @Override
    public String getTableName() {
        return "easy_search_history";
    }

    @Override
    public String getCreateTableSql() {
        // Every column is NOT NULL, so inserts must supply all but the auto-numbered _id.
        return "CREATE TABLE easy_search_history (" +
                "_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "name TEXT NOT NULL , " +
                "address TEXT NOT NULL, " +
                "server_id TEXT NOT NULL, " +
                "latitude TEXT NOT NULL, " +
                "longitude TEXT NOT NULL, " +
                "map_id TEXT NOT NULL)";
    }
}
