/*
 * Binds the "map_list" table of a named database file at version 1, holding an integer map id with
 * a name and an icon as text.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

public class MapListDb extends DbManager {
    public MapListDb(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public String getTableName() {
        return "map_list";
    }

    @Override
    public String getCreateTableSql() {
        return "CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , map_id INTEGER , map_name TEXT, map_icon TEXT)";
    }
}
