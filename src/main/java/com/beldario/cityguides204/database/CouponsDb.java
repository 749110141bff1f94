/*
 * Binds the "coupons" table in the user database file at the shared user version, so its create
 * statement runs when the table is missing.
 */
package com.beldario.cityguides204.database;

import android.content.Context;

import com.beldario.cityguides204.helper.Settings;

public class CouponsDb extends DbManager {
    /**
     * Names every column of the table in create order, for passing to select so each row map holds
     * all fields.
     */
    public final String[] columns = {"_id", "text", "server_id", "pic_url", "phone", "name", "latitude", "longitude", "map_id", "icon_url",
            "code", "site", "coupon_id", "is_favorite", "coupon_add_date", "type", "pic_url_crop"};

    public CouponsDb(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    @Override
    public String getTableName() {
        return "coupons";
    }

    @Override
    public String getCreateTableSql() {
        // Eight columns after _id are NOT NULL, so inserts must supply each of them; the rest,
        // including the favorite flag and the add date, may be left empty.
        return "CREATE TABLE coupons (" +
                "_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "text TEXT NOT NULL , " +
                "server_id TEXT NOT NULL , " +
                "pic_url TEXT NOT NULL, " +
                "phone TEXT NOT NULL, " +
                "name TEXT NOT NULL, " +
                "latitude TEXT NOT NULL, " +
                "longitude TEXT NOT NULL, " +
                "map_id TEXT NOT NULL, " +
                "icon_url TEXT, " +
                "code TEXT, " +
                "site TEXT, " +
                "coupon_id TEXT, " +
                "is_favorite BOOL, " +
                "coupon_add_date INTEGER, " +
                "type TEXT, " +
                "pic_url_crop TEXT)";
    }
}
