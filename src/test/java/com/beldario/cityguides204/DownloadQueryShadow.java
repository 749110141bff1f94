package com.beldario.cityguides204;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The phone's DownloadManager cursor, whose columns may be read with getInt as on a device (the app reads
 * the byte counts that way). Robolectric's own cursor answers getInt for the status column only.
 */
@Implements(DownloadManager.class)
public class DownloadQueryShadow extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int columnIndex) {
                return columnIndex == getColumnIndex(DownloadManager.COLUMN_STATUS)
                        ? super.getInt(columnIndex) : (int) getLong(columnIndex);
            }
        };
    }
}
