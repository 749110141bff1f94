/*
 * Adds nothing to DownloadHelper; it only passes the activity to the parent constructor.
 */
package com.beldario.cityguides204.helper;

import android.app.Activity;

public class MapForgeDownloadHelper extends DownloadHelper {

    public MapForgeDownloadHelper(Activity activity) {
        super(activity);
    }
}
