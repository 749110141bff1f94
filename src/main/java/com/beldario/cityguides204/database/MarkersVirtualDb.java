/*
 * Binds "markers_virtual", a full-text search table over marker names and coordinates in a named
 * database file.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

public class MarkersVirtualDb extends DbManager {
    public MarkersVirtualDb(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public String getTableName() {
        return "markers_virtual";
    }

    @Override
    public String getCreateTableSql() {
        // IF NOT EXISTS makes a repeated run harmless, and the unicode61 tokenizer splits words by
        // Unicode rules.
        return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual " +
                "USING fts4 " +
                "(" +
                "name NOT NULL, " +
                "latitude FLOAT NOT NULL, " +
                "longitude FLOAT NOT NULL, " +
                "server_id INTEGER, " +
                "tokenize=unicode61" +
                ")";
    }
}
