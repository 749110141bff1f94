/*
 * Binds the "markers" table of a named database file at version 1; only the name and both
 * coordinates are required, and several columns are untyped.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

public class MarkersDb extends DbManager {
    public MarkersDb(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public String getTableName() {
        return "markers";
    }

    @Override
    public String getCreateTableSql() {
        // This statement has no app_id column; onUpgrade adds it in the user database when
        // upgrading from version 4.
        return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL)";
    }
}
