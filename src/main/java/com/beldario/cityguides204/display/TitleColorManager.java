/*
 * Keeps the title colour as an int preference and falls back to an indigo ARGB default when
 * nothing is stored. toArgbColor turns a hex string from settings JSON into an ARGB int with a
 * chosen alpha.
 */
package com.beldario.cityguides204.display;

import android.content.Context;

import com.beldario.cityguides204.helper.MyPreferencesManager;

public class TitleColorManager {

    final static String TITLE_COLOR = "title_color";
    final static int DEFAULT_COLOR = 0xFF3F51B5;

    MyPreferencesManager myPreferencesManager;

    public TitleColorManager(Context context) {
        myPreferencesManager = new MyPreferencesManager(context);
    }

    public int getTitleColor() {
        int color = myPreferencesManager.loadIntPreferences(TITLE_COLOR);
        // Zero counts as unset, so a stored fully transparent black also comes back as the
        // default.
        return color != 0 ? color : DEFAULT_COLOR;
    }

    public void setTitleColor(int color) {
        myPreferencesManager.saveIntPreferences(TITLE_COLOR, color);
    }

    // "#3F51B5" or "3F51B5" from the settings JSON; 0 when there is none
    public static int toArgbColor(Object value, int alpha) {
        String hex = value == null ? "" : value.toString().trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // An empty string, or one that was only "#", gives 0, the same value getTitleColor treats
        // as unset.
        if (hex.length() == 0) {
            return 0;
        }
        // Only the low 24 bits are kept. For example, "FF3F51B5" parses to 0xFF3F51B5 and is
        // masked to 0x3F51B5; with alpha 255 the result is 0xFF3F51B5.
        int rgb = (int) (Long.parseLong(hex, 16) & 0xFFFFFF);
        return (alpha << 24) | rgb;
    }
}
