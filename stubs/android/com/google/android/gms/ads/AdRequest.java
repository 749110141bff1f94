/*
 * Stand-in for Google Play services' AdRequest: carries nothing; ERROR_CODE_NO_FILL is the code the
 * stand-in ads report.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
