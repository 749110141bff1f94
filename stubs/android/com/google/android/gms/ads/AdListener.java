/*
 * Stand-in for Google Play services' AdListener: the callbacks an ad reports its load result to.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
