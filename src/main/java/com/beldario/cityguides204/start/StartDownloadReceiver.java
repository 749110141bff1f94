/*
 * Listens for DownloadManager broadcasts about the database download and decides what happens
 * next. It looks up that download's status by the id that downloadHelper holds under
 * DownloadHelper.DB. On success it starts CopyDatabaseService with the stored hash and unregisters
 * itself from the activity. On failure it reports the status and device details and hands over to
 * the hosting StartActivity. Every step is also sent as an analytics event through tracker, so
 * onReceive depends on the fields set by the four-argument constructor.
 */
package com.beldario.cityguides204.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.helper.DownloadHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;

public class StartDownloadReceiver extends BroadcastReceiver {
    final String LOG_TAG = "StartDownloadReceiver";
    DownloadHelper downloadHelper;
    MyPreferencesManager myPreferencesManager;
    Tracker tracker;
    Activity activity;
    /**
     * Passed to CopyDatabaseService on success; it stays empty unless setNewHash is called before
     * the download completes.
     */
    String newHash = "";

    public StartDownloadReceiver() {
    }

    public StartDownloadReceiver(Tracker tracker, Activity activity, DownloadHelper downloadHelper, MyPreferencesManager myPreferencesManager) {
        this.tracker = tracker;
        this.downloadHelper = downloadHelper;
        this.myPreferencesManager = myPreferencesManager;
        this.activity = activity;
    }

    /**
     * Sends a generic failure event first, then a second one carrying the status code and device,
     * then lets the activity react.
     */
    private void errorFound(Cursor c, int columnIndex) {
        // обновление не удалось, техническая ошибка
        sendEvent("start", "db updater", "finish download with error");
        sendEventWithDetails(c, columnIndex);
        installationDbErrorFound();
    }

    /**
     * Filters by the single stored database download id, so the first row, if any, is that
     * download's state.
     */
    private Cursor getCursor() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadHelper.getEnqueue(DownloadHelper.DB));
        DownloadManager mgr = downloadHelper.getDownloadManager();
        return mgr.query(query);
    }

    private void installationDbErrorFound() {
        try {
            // Only a StartActivity host is told and unregistered; any exception here is swallowed
            // and only reported as an analytics event.
            if (activity instanceof StartActivity) {
                ((StartActivity) activity).installationDbErrorFound();
                activity.unregisterReceiver(this);
            }
        } catch (Exception ex) {
            sendEvent("errors", "start download receiver", "installationDbErrorFound");
        }
    }

    private void sendEventWithDetails(Cursor c, int columnIndex) {
        try {
            // For example, a failed status of 16 gives a label beginning "finish download with
            // error=16, device name= ", followed by the model, manufacturer and product.
            sendEvent("start", "db updater", "finish download with error=" + c.getInt(columnIndex) + ", device name= " + Build.MODEL + "(" + Build.MANUFACTURER + Build.PRODUCT + ")");
        } catch (Exception ex) {
            sendEvent("errors", "start download receiver", "sendEventWithDetails");
        }
    }

    private void startCopyService() {
        Intent intentCopyService = new Intent(activity, CopyDatabaseService.class);
        intentCopyService.putExtra("newHash", newHash);
        activity.startService(intentCopyService);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            sendEvent("start", "db updater", "finish download action is COMPLETE");
            // The intent's own download id is not read; the status always comes from the stored
            // database download.
            Cursor c = getCursor();
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    // обновление удалось, так и запишем в лог событие
                    Log.d(LOG_TAG, "Все успешно скачали");
                    sendEvent("start", "db updater", "finish download success");
                    startCopyService();

                    // Unregistering here stops later completion broadcasts from starting the copy
                    // again.
                    activity.unregisterReceiver(this);

                } else {
                    errorFound(c, columnIndex);
                }
            } else {
                // With no row, only this event is sent and the receiver stays registered.
                sendEvent("start", "db updater", "cursor is null");
            }
            c.close();
        }
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }

    public void sendEvent(String category, String action, String label) {
        // An empty label is sent as "load"; a null label would throw a NullPointerException here.
        if (label.isEmpty()) {
            label = "load";
        }

        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build()
        );
    }

    public void setNewHash(String newHash) {
        this.newHash = newHash;
    }
}
