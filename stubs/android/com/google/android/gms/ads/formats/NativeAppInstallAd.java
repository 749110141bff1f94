/*
 * Stand-in for Google Play services' native app-install ad: only the type; no ad of it is ever loaded.
 */
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd {
}
