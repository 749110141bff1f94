/*
 * Describes the single-column version table of a guide database whose file name the caller
 * supplies. Unlike the user tables, no version number is passed to DbManager.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

public class VersionDbHelper extends DbManager {
    public VersionDbHelper(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public String getTableName() {
        return "version";
    }

    @Override
    public String getCreateTableSql() {
        return "CREATE TABLE version (sqlite INTEGER)";
    }
}
