/*
 * Receives DownloadManager broadcasts for a vector map download. On completion it looks up the
 * vector map's saved download id from DownloadHelper, checks that download's status and sends an
 * analytics event for success, failure or no matching row. On success it refreshes the settings
 * screen's vector button when the host is a SettingsActivity, then unzips the file: inside
 * SuperMapActivity through startUnzip when its map fragment is live, otherwise through
 * UnZipService with the map file name. Only the in-activity path reaches unregisterReceiver; the
 * service paths return early and leave the receiver registered.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.analytics.GuideTracker;
import com.beldario.cityguides204.helper.DownloadHelper;
import com.beldario.cityguides204.preferences.SettingsActivity;

public class MapForgeDownloadReceiver extends BroadcastReceiver {
    final String LOG_TAG = "MapForgeReceiver";
    String mapFileName;
    Tracker tracker;
    Activity activity;

    DownloadHelper downloadHelper;
    /**
     * Leaves every field null; onReceive relies on the activity, helper, file name and tracker set
     * by the other constructor.
     */
    public MapForgeDownloadReceiver() {

    }

    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapFileName = mapFileName;
        // One tracker per receiver, reused for every event it sends.
        tracker = new GuideTracker(this.activity).getTracker();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "ACTION");
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d(LOG_TAG, "Download complete");
            DownloadManager.Query query = new DownloadManager.Query();
            // Only the vector map's saved download id is checked, so one receiver follows a single
            // download; the download id in the broadcast itself is not read.
            long enqueue = downloadHelper.getEnqueue(DownloadHelper.VECTOR_MAP);
            Log.d(LOG_TAG, "enqueue= " + enqueue);

            query.setFilterById(enqueue);
            Cursor cursor = downloadHelper.getDownloadManager().query(query);
            // moveToFirst is false when no download matches the id, which is reported under the
            // "cursor is null" label.
            if(cursor.moveToFirst()){
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                Log.d(LOG_TAG, "columnIndex= " + columnIndex);
                int status = cursor.getInt(columnIndex);
                cursor.close();
                // Any status other than STATUS_SUCCESSFUL, such as failed or still pending, is
                // reported as an error and nothing is unzipped.
                if(DownloadManager.STATUS_SUCCESSFUL == status){
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("map")
                            .setAction("vector")
                            .setLabel("end download success")
                            .build());

                    // 1 way
                    if(activity instanceof SettingsActivity) {
                        SettingsActivity settingsActivity = (SettingsActivity) activity;
                        if(settingsActivity.vectorButton != null) {
                            // Sets the button to the startDownload state at 100, then asks the
                            // settings screen to refresh its vector state.
                            settingsActivity.vectorButton.setType("startDownload", 100);
                            settingsActivity.refreshVectorState();
                        }
                    }

                    // 2 way
                    if(activity instanceof SuperMapActivity) {
                        SuperMapActivity superMapActivity = (SuperMapActivity) activity;
                        // A missing or stopped fragment can't unzip in the activity, so the work
                        // goes to UnZipService, which gets mapFileName as an extra.
                        if(superMapActivity.mapOsmForgeFragment == null
                                || superMapActivity.mapOsmForgeFragment.isFragmentStopped) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("map")
                                    .setAction("vector")
                                    .setLabel("start unzip through service")
                                    .build());

                            Intent serviceIntent = new Intent(activity, UnZipService.class);
                            serviceIntent.putExtra("mapFileName", mapFileName);
                            activity.startService(serviceIntent);
                            return;
                        } else {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("map")
                                    .setAction("vector")
                                    .setLabel("start unzip through activity")
                                    .build());
                            // Unzips in the activity; this is the only branch that falls through
                            // to unregisterReceiver.
                            superMapActivity.startUnzip();
                        }
                    } else {
                        // Hosts that are not a SuperMapActivity, including the settings screen,
                        // always unzip through the service.
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("map")
                                .setAction("vector")
                                .setLabel("start unzip through service")
                                .build());

                        Intent serviceIntent = new Intent(activity, UnZipService.class);
                        serviceIntent.putExtra("mapFileName", mapFileName);
                        activity.startService(serviceIntent);
                        return;
                    }

                    // After this, further download broadcasts no longer reach this receiver.
                    activity.unregisterReceiver(this);
                } else {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("map")
                            .setAction("vector")
                            .setLabel("end download with error")
                            .build());
                }
            } else {
                cursor.close();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("map")
                        .setAction("vector")
                        .setLabel("end download, cursor is null")
                        .build());
            }
        }
        // Notification clicks are only logged.
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }
}
