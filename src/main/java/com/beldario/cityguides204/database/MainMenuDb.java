/*
 * Binds the "main_menu" table of a named database file at version 1; buttons_order and button_id
 * are integers, updated is a flag and the rest are untyped.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

public class MainMenuDb extends DbManager {
    public MainMenuDb(Context context, String dbName) {
        super(context, dbName);
    }

    @Override
    public String getTableName() {
        return "main_menu";
    }

    @Override
    public String getCreateTableSql() {
        return "CREATE TABLE main_menu (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url, title, type, url, buttons_order INTEGER, button_id INTEGER, updated BOOL)";
    }
}
