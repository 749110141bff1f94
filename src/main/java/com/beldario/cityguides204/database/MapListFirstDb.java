/*
 * Binds the "map_list_first" table of a named database file; its create statement is an empty
 * string.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

public class MapListFirstDb extends DbManager {
    public MapListFirstDb(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public String getTableName() {
        return "map_list_first";
    }

    @Override
    public String getCreateTableSql() {
        return "";
    }
}
