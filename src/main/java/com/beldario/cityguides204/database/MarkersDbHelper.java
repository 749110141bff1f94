/*
 * Describes the markers table of the shared user database user_db.sqlite to DbManager: its table
 * name, the SQL that creates it, and a column list. The id is autoincremented, and name, latitude
 * and longitude are required in every row.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

import com.beldario.cityguides204.helper.Settings;

public class MarkersDbHelper extends DbManager {
    /**
     * Lists every column of the create statement except id and app_id, in the same order.
     */
    public static final String[] columns = {"icon_url", "name", "latitude", "longitude", "more_info_url", "description", "favorite", "map_name",
            "map_id", "recommended", "user_point", "server_id", "country", "city", "address", "gallery", "gallery_author", "author", "updated"};

    public MarkersDbHelper(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    @Override
    public String getTableName() {
        return "markers";
    }

    @Override
    public String getCreateTableSql() {
        return "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , icon_url , name NOT NULL , latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description,favorite BOOL, map_name TEXT, map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country , city , address, gallery, gallery_author TEXT, author TEXT, updated BOOL, app_id TEXT)";
    }
}
