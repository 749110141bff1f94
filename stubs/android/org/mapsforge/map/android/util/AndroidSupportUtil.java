/*
 * Stand-in for mapsforge's AndroidSupportUtil (mapsforge-map-android-extras, not served): the two
 * runtime-permission helpers MyLocationOverlay calls.
 */
package org.mapsforge.map.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class AndroidSupportUtil {

    public static boolean runtimePermissionRequiredForAccessFineLocation(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
