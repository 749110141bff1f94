/*
 * Gives each subclass one table, which the subclass names along with its create statement; the
 * constructor opens the file writable and creates the table when the schema lacks it. Inserts,
 * updates, deletes and selects all run on the one shared handle, and selects turn rows into maps
 * keyed by column name while reporting query errors to analytics. Table creation and the schema
 * upgrade only happen for the user database file. The class can also copy a bundled,
 * language-specific main database from assets next to that file.
 */
package com.beldario.cityguides204.database;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.analytics.GuideTracker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper {

    String logTag = "DbManager";
    Context context;
    /**
     * The single handle every query uses; closeDatabase sets it to null and openDatabase or open
     * sets it again.
     */
    SQLiteDatabase database = null;
    String dbName = "";
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    public abstract String getTableName();

    public abstract String getCreateTableSql();

    public DbManager(Context context, String dbName) {
        this(context, dbName, 1);
    }

    public DbManager(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        // dbName is set before the database is opened below, because onCreate and onUpgrade, which
        // the open can trigger, read it.
        this.dbName = dbName;
        Log.d(logTag, "constructor called");
        this.context = context;
        // Opening here lets SQLiteOpenHelper run onCreate for a new file, or onUpgrade for an
        // older version, before any query.
        database = this.getWritableDatabase();
        // Needed because onCreate runs only once per new file, while several helpers share the
        // user file; each later helper adds its own table here.
        createTableIfMissing();
    }

    /**
     * Looks the table name up in sqlite_master; a null handle or no match gives false.
     */
    private boolean tableExists(SQLiteDatabase db) {
        boolean result = false;
        if (db != null) {
            Cursor mCursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    result = true;
                }
                mCursor.close();
            }
        }
        return result;
    }

    public void closeDatabase() {
        if (database != null) {
            Log.d(logTag, "Закрыли DB");
            database.close();
            database = null;
        }
    }

    /**
     * Runs the create statement with no existence check, so SQLite rejects it when the table is
     * already there; returns false only when no handle is open.
     */
    public boolean createTable() {
        if (database == null) {
            Log.d(logTag, "DB IS NULL!!!!");
            return false;
        }
        database.execSQL(getCreateTableSql());
        return true;
    }

    /**
     * Returns true only when the table was found; if it was missing, onCreate runs and false is
     * returned even though the table may now exist.
     */
    public boolean ensureTableExists() {
        boolean isExists = false;
        if (database != null) {
            Cursor mCursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    isExists = true;
                    mCursor.close();
                    return isExists;
                } else {
                    mCursor.close();
                }
            }
            this.onCreate(database);
        }
        return isExists;
    }

    public boolean hasTable() {
        return tableExists(database);
    }

    public boolean hasDatabase() {
        return getCount() > 0;
    }

    public boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }

    public void openDatabase() {
        database = this.getWritableDatabase();
    }

    public boolean open() {
        openDatabase();
        return isDatabaseOpen();
    }

    public boolean isAvailable() {
        return isDatabaseOpen() && hasTable();
    }

    /**
     * Uses a COUNT query; a missing table gives 0 instead of an error, and the int cast truncates
     * counts above Integer.MAX_VALUE.
     */
    public int getCount() {
        if (!hasTable()) {
            return 0;
        }
        return (int) DatabaseUtils.queryNumEntries(database, getTableName());
    }

    /**
     * Same lookup as tableExists but on the field handle, which must be non-null; on no match,
     * onCreate runs, which only creates the table for the user file.
     */
    public void createTableIfMissing() {
        Cursor mCursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.close();
                return;
            } else {
                mCursor.close();
            }
        }

        this.onCreate(database);
    }

    public long insert(ContentValues values) {
        return insert(values, null);
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row or an exception is caught and
     * logged; nullColumnHack names a column to set to null when values is empty.
     */
    public long insert(ContentValues values, String nullColumnHack) {
        long result = -1;
        readLock.lock();
        try {
            result = database.insert(getTableName(), nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteException e) {
            Log.d(logTag, "SQLiteException= " + e);
        } catch (Exception e) {
            Log.d(logTag, "1 Exception= " + e);
        } finally {
            // Unlocked in finally so a thrown insert does not leave the lock held.
            readLock.unlock();
        }
        return result;
    }

    /**
     * Errors are only logged; callers get no row count or failure signal.
     */
    public void update(ContentValues values, String whereClause, String[] whereArgs) {
        try {
            database.update(getTableName(), values, whereClause, whereArgs);
        } catch (Exception e) {
            Log.d(logTag, "2 Exception= " + e);
        }
    }

    public SparseArray<HashMap<String, String>> select(String[] columns) {
        return select(columns, null, null, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String orderBy) {
        return select(columns, null, null, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs) {
        return select(columns, selection, selectionArgs, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return select(columns, selection, selectionArgs, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> selectOrderedBy(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return select(columns, selection, selectionArgs, orderBy);
    }

    /**
     * Collects rows into a SparseArray in cursor order, each row a map from requested column name
     * to its text value; SQLite and argument errors are logged, reported to analytics, and the
     * rows gathered so far are returned.
     */
    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] selectionArgs,
                                                       String groupBy, String having, String orderBy, String limit) {
        SparseArray<HashMap<String, String>> results = new SparseArray<>();
        Tracker tracker;
        // The tracker is built before the query; contexts that are neither an Activity nor a
        // Service get a toast and an empty result with no query run.
        if(context instanceof Activity) {
            tracker = new GuideTracker((Activity) context).getTracker();
        } else if(context instanceof Service){
            tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics);
        } else {
            Toast.makeText(context, "Db error", Toast.LENGTH_LONG).show();
            return results;
        }

        try {
            Cursor cursor = database.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy, limit);
            int position = 0;
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    do {
                        HashMap<String, String> stringHashMap = new HashMap<>();

                        // Each requested name is read back from the cursor, so columns must be a
                        // non-null array of names the table has.
                        for(int i = 0; i < columns.length; i++) {
                            stringHashMap.put(columns[i], cursor.getString(cursor.getColumnIndex(columns[i])));
                        }
                        // Keys run consecutively from 0, so three rows give keys 0, 1 and 2 and
                        // results.size() equals the row count.
                        results.put(position, stringHashMap);
                        ++position;
                    } while(cursor.moveToNext());
                }

                cursor.close();
            }
        } catch(android.database.sqlite.SQLiteException e) {
            Log.d(logTag, "SQLiteException select");
            tracker.send(
                    new HitBuilders.EventBuilder()
                            .setCategory("db manager")
                            .setAction("SQLiteException")
                            .setLabel("select (" + dbName + ", " + getTableName() + ", " + selection)
                            .build());
        } catch(java.lang.IllegalArgumentException e) {
            Log.d(logTag, "IllegalArgumentException select");
            tracker.send(
                    new HitBuilders.EventBuilder()
                            .setCategory("db manager")
                            .setAction("IllegalArgumentException")
                            .setLabel("select (" + dbName + ", " + getTableName() + ", " + selection)
                            .build());
        }
        return results;
    }

    /**
     * A null where clause removes every row of the table.
     */
    public int deleteAll() {
        return delete(null, null);
    }

    public int delete(String whereClause, String[] whereArgs) {
        return database.delete(getTableName(), whereClause, whereArgs);
    }

    public int databaseVersion() {
        return database.getVersion();
    }

    // Copies the bundled main database for the device language (English by default) next to the user database
    public void copyMainDatabase() {
        // The target folder is the one holding user_db.sqlite, and any main.sqlite already there
        // is overwritten.
        try {
            String dbPath = context.getDatabasePath("user_db.sqlite").getParent();
            String lastPart = "";
            String deviceLanguage = Locale.getDefault().getLanguage();
            // Nine languages have their own asset folder and any other falls back to "en/", so
            // German reads "de/main.sqlite" and Dutch reads "en/main.sqlite".
            if(deviceLanguage.equals("ru") ||
               deviceLanguage.equals("de") ||
               deviceLanguage.equals("fr") ||
               deviceLanguage.equals("es") ||
               deviceLanguage.equals("pt") ||
               deviceLanguage.equals("it") ||
               deviceLanguage.equals("ja") ||
               deviceLanguage.equals("zh") ||
               deviceLanguage.equals("ko"))
            {
                lastPart = Locale.getDefault().getLanguage() + "/";
            } else {
                lastPart = "en/";
            }
            InputStream is = context.getAssets().open(lastPart + "main.sqlite");
            String outputFileName = dbPath + "/main.sqlite";
            Log.d(logTag, "outputFileName= " + outputFileName);
            OutputStream os = new FileOutputStream(outputFileName);
            byte[] buffer = new byte[1024];
            int length;
            while((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();
            os.close();
            is.close();
        } catch(IOException e) {
            Log.d(logTag, "IOException");
        }
    }

    /**
     * The transaction wrappers do nothing, or return false, when no handle is open, and otherwise
     * pass straight to the database.
     */
    public boolean inTransaction() {
        if(database == null) {
            return false;
        }
        return database.inTransaction();
    }

    public void endTransaction() {
        if(database != null) {
            database.endTransaction();
        }
    }

    public void beginTransaction() {
        if(database != null) {
            database.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if(database != null) {
            database.setTransactionSuccessful();
        }
    }

    /**
     * Only the user database file gets its table created; for other files this does nothing, so
     * their null or empty create statements are never run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if(dbName.equals("user_db.sqlite")) {
            db.execSQL(getCreateTableSql());
        }
    }

    /**
     * Runs for the user file only when the stored version is exactly 4, adding app_id to markers:
     * an upgrade from 4 adds the column, while one from 3 skips it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(logTag, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
        if(dbName.equals("user_db.sqlite")) {
            if(oldVersion == 4) {
                Log.d(logTag, "Alter table call");
                db.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
            }
        }
    }
}
