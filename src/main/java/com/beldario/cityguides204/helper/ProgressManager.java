/*
 * Polls the system DownloadManager once a second on a background thread and mirrors one download's
 * progress onto optional widgets. The download id is read from preferences under a key chosen by
 * object type, so the download must be enqueued and its id saved before polling can find it. The
 * loop runs while the downloading flag is true. It clears itself when the download succeeds, fails
 * or drops out of the query, and stopProgress clears it from outside.
 */
package com.beldario.cityguides204.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides204.menu.DownloadButton;

public class ProgressManager {
    final String LOG_TAG = "ShowProgress";
    Activity activity;
    MyPreferencesManager myPreferencesManager;
    /**
     * Volatile, so a write from stopProgress on another thread is seen by the polling loop. Every
     * thread started from this instance shares this one flag.
     */
    public volatile boolean downloading = false;
    DownloadManager dm;

    public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager) {
        this.activity = activity;
        dm = (DownloadManager) this.activity
                .getSystemService(Context.DOWNLOAD_SERVICE);
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * Any object type other than a vector or raster map uses the db key. An unsaved key yields 0.
     */
    final long getEnqueue(int objectType) {
        long enqueue;
        if (objectType == DownloadHelper.VECTOR_MAP) {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_vector");
        } else if (objectType == DownloadHelper.RASTER_MAP) {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_raster");
        } else {
            enqueue = myPreferencesManager.loadLongPreferences("download_helper_enqueue_db");
        }
        return enqueue;

    }

    public void startProgress(final ProgressBar progressBar, final TextView textView, final DownloadButton button, final int objectType) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                downloading = true;
                while (downloading) {
                    SystemClock.sleep(1000);
                    DownloadManager.Query q = new DownloadManager.Query();
                    // The id is reread on every pass, so a newer id saved during polling is picked
                    // up.
                    long enqueue = getEnqueue(objectType);
                    Log.d(LOG_TAG, "enqueue = " + enqueue);
                    q.setFilterById(enqueue);
                    Cursor cursor = dm.query(q);

                    if (cursor.moveToFirst()) {

                        final int bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        final int bytes_total = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        final int status = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Pending or paused statuses keep the loop polling. Success or failure
                        // ends it after this final update has been posted.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }

                        // A total of zero or less, as happens before the size is known, gives 0%.
                        // The 100L widening prevents int overflow: 30,000,000 times 100 exceeds
                        // Integer.MAX_VALUE, but in long arithmetic 30,000,000 of 60,000,000 gives
                        // 50.
                        final int progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100L) / bytes_total) : 0;

                        // Widgets may only be touched on the UI thread, so the captured final
                        // values are posted there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When downloaded equals total, none of the widgets is updated,
                                // and each keeps its previous value.
                                if (button != null)
                                    if (bytes_downloaded != bytes_total) {
                                        button.setType("cancel", progress);
                                    }
                                if (progressBar != null)
                                    if (bytes_downloaded != bytes_total) {
                                        progressBar.setProgress(progress);
                                    }
                                if (textView != null)
                                    if (bytes_downloaded != bytes_total) {
                                        textView.setText(progress + "%");
                                    }

                            }
                        });

                    } else {
                        // An empty result means no download has this id, for example an id of 0
                        // from an unsaved key, so polling stops.
                        downloading = false;
                    }
                    cursor.close();
                }
            }
        });
        thread.start();
    }


    /**
     * The flag is checked only at the top of each pass, so one more update can still be posted up
     * to a second later.
     */
    public void stopProgress() {
        downloading = false;
    }
}
