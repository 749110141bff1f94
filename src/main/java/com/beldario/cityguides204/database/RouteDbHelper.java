/*
 * Describes the routes table for DbManager: an autoincremented id plus name, type and app_id text.
 * It lives in the same user_db.sqlite file and shares the Settings version with the other user
 * tables.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

import com.beldario.cityguides204.helper.Settings;

public class RouteDbHelper extends DbManager {
    public RouteDbHelper(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    @Override
    public String getTableName() {
        return "routes";
    }

    @Override
    public String getCreateTableSql() {
        return "CREATE TABLE routes (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , name TEXT, type TEXT, app_id TEXT)";
    }
}
