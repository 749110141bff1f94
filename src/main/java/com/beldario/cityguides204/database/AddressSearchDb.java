/*
 * Wraps the "addr_search" table of a named database file; it supplies no create statement, so the
 * table must already exist.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

public class AddressSearchDb extends DbManager {

    public AddressSearchDb(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public String getTableName() {
        return "addr_search";
    }

    @Override
    public String getCreateTableSql() {
        return null;
    }
}
