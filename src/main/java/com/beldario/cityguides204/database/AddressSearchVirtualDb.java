/*
 * Wraps the "addr_search_virtual" table of a named database file with no create statement, relying
 * on the table already being there.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

public class AddressSearchVirtualDb extends DbManager {

    public AddressSearchVirtualDb(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public String getTableName() {
        return "addr_search_virtual";
    }

    @Override
    public String getCreateTableSql() {
        return null;
    }
}
