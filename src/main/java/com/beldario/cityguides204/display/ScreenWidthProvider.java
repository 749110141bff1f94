/*
 * Reports the display width in physical pixels from the given context's resources, reading the
 * metrics anew on each call.
 */
package com.beldario.cityguides204.display;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenWidthProvider {

    Context context;

    public ScreenWidthProvider(Context context) {
        this.context = context;
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
