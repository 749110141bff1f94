/*
 * A typed wrapper over the app's default SharedPreferences: each load returns the stored value or
 * a fixed default, and each save writes and commits immediately. A missing key and a stored
 * default look the same to callers; for example, loadIntPreferences returns 0 in both cases.
 */
package com.beldario.cityguides204.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Set;

public class MyPreferencesManager {
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    Context context;


    public MyPreferencesManager(Context context) {
        this.context=context;
        settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        // This single editor is reused by every save. Each commit is synchronous, so the write
        // reaches disk before the save method returns.
        editor = settings.edit();
    }

    public boolean loadBooleanPreferences(String Name) {

        return settings.getBoolean(Name, false);

    }

    public float loadFloatPreferences(String Name) {

        return settings.getFloat(Name, 0);

    }

    public int loadIntPreferences(String Name) {

        return settings.getInt(Name, 0);

    }

    public long loadLongPreferences(String Name) {

        return settings.getLong(Name, 0);

    }

    public String loadStringPreferences(String Name) {

        // A missing key yields an empty string, never null.
        return settings.getString(Name, "");

    }

    /**
     * String sets need API 11 (Honeycomb). Older devices always get null here, the same result as
     * a missing key, so callers must handle null.
     */
    public Set<String> loadStringSet(String Name) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            return settings.getStringSet(Name, null);
        } else
        {
            return null;
        }

    }

    public void saveBooleanPreferences(String Name, boolean value) {
        editor.putBoolean(Name, value);
        editor.commit();
    }

    public void saveFloatPreferences(String Name, float value) {
        editor.putFloat(Name, value);
        editor.commit();
    }

    public void saveIntPreferences(String Name, int value) {
        editor.putInt(Name, value);
        editor.commit();
    }

    public void saveLongPreferences(String Name, long value) {
        editor.putLong(Name, value);
        editor.commit();
    }

    public void saveStringPreferences(String Name, String value) {
        editor.putString(Name, value);
        editor.commit();
    }

    /**
     * On devices below API 11 the set is silently not saved.
     */
    public void saveStringSet(String Name, Set<String> value) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editor.putStringSet(Name, value);
            editor.commit();
        }
    }

}
