/*
 * Binds the "author" table of a named database file at version 1, with an auto-numbered id and
 * four untyped columns.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

public class AuthorDb extends DbManager {
    public AuthorDb(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public String getTableName() {
        return "author";
    }

    @Override
    public String getCreateTableSql() {
        return "CREATE TABLE author (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , authorId, author, authorUrl, license)";
    }
}
