/*
 * Reads the banner ad unit id stored under the "admob_number_banner_guide" preference and assigns
 * it to the given AdView; both methods do this in the same way.
 */
package com.beldario.cityguides204.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.beldario.cityguides204.helper.MyPreferencesManager;

public class AdBannerHelper {
    public void setAdUnitIdFromPrefs(AdView adView, MyPreferencesManager appPref) {
        // The ad unit id has to be set before the AdView loads an ad.
        String guideID = appPref.loadStringPreferences("admob_number_banner_guide");
        adView.setAdUnitId(guideID);
    }

    public void setAdUnitIdFromPrefsWithLayout(AdView mAdView, MyPreferencesManager mPreferencesManager,
                                               Activity activity, RelativeLayout layoutAd) {
        String guideID = mPreferencesManager.loadStringPreferences("admob_number_banner_guide");
        mAdView.setAdUnitId(guideID);
    }
}
