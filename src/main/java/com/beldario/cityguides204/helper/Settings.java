/*
 * Holds the app's fixed configuration: server hosts, ad unit and analytics IDs, store SKUs and the
 * app ID. It also works out the name of the main SQLite database file. getDbFileName looks in the
 * databases folder for a file named after the app ID. When that file is absent, it logs two
 * analytics events and builds the name from the app ID saved in preferences. getCenterMenuUrl
 * joins the API host, the menu path and the app ID.
 */
package com.beldario.cityguides204.helper;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.analytics.GuideTracker;

import java.io.File;
import java.util.Locale;

public class Settings {

    final public static boolean isLoadImagesFromWeb = true;
    final public static boolean isUserCanChangeId = false;
    final public static boolean SHOW_OFFLINE_MAP = true;
    final public static boolean isEasyMap = false;
    final public static String MAIN_URL = "http://www.guides.example";
    final public static String MAIN_URL2 = "http://api.guides.example";
    /**
     * Built once when the class loads, so the language code is the device language at that moment,
     * and a later locale change is not seen until the process restarts. The string ends in appId=
     * so that the caller can append the ID.
     */
    final public static String CENTER_MENU = "/api.php?action=getMainMenuV2&lang=" + Locale.getDefault().getLanguage() + "&appId=";
    final public static String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/1/";

    final public static String ADMOB_FOR_GALLERY = "ca-app-pub-0000000000000000/0000000001";
    final public static String ADMOB_FOR_ROUTE = "ca-app-pub-0000000000000000/0000000002";
    final public static String ADMOB_FOR_MAP = "ca-app-pub-0000000000000000/0000000003";

    final public static String FLURRY_ANALY = "UA-00000000-4";

    final public static String ANALYTICS_FOR_GUIDE = "UA-00000000-3";
    final public static String ANALYTICS_FOR_SERVICES = "UA-00000000-4";
    final public static String ANALYTICS_FOR_REMINDERS = "UA-00000000-5";

    final public static String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "UA-00000000-10";

    final public static String ANALYTICS_FOR_SHOW_COMPANY_INFO = "UA-00000000-6";
    final public static String ANALYTICS_FOR_TOURISTS = "UA-00000000-7";

    final public static String ANALYTICS_FOR_TOURISTS_WITH_DATE = "UA-00000000-9";
    final public static String ANALYTICS_FOR_RESIDENTS = "UA-00000000-8";

    final public static String ANALYTICS_FOR_SEPARATE_GUIDE = "UA-00000000-11";
    /**
     * App ID that names the main database file; getAppId returns it whatever context is passed in.
     */
    final public static String ID = "204";

    final public static String MAP_SKU = "offline_map_access";
    final public static String MAP_SKU_SALE = "offline_map_access_sale";

    final public static int USER_DB_VERSION = 5;

    public String getAppId(Context mContext) {
        return ID;
    }

    /**
     * Returns a bare file name, not a path. With ID 204 it first looks for main204.sqlite in the
     * databases folder and returns that name if the file is there. The context must be an
     * Activity, because the fallback casts it to build the tracker.
     */
    public String getDbFileName(Context context, String typeGuide) {

        String fullNamePath = context.getDatabasePath("user_db.sqlite").getParent(); // this is "/data/data/com.beldario.cityguides204/databases"
        String appId = getAppId(context);

        String newDbName = fullNamePath + "/main" + appId + ".sqlite";
        File f = new File(newDbName);

        if (f.exists()) {
            return "main" + appId + ".sqlite";
        }

        // the database for this app id is missing: report it and fall back to the stored app id
        Tracker mTracker = new GuideTracker((Activity)context).getTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("db manage")
                .setAction("newDbName isn't exist")
                .setLabel("appId = " + appId + ", type = " + typeGuide)
                .build());

        // The fallback name is built from this stored value alone, without checking that a file
        // with that name exists.
        String appIdFromPrefs = new MyPreferencesManager(context).loadStringPreferences("APP_ID");

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("db manage")
                .setAction("newDbName isn't exist 2")
                .setLabel("appId = " + appIdFromPrefs + ", type = " + typeGuide)
                .build());

        appId = appIdFromPrefs;

        return "main" + appId + ".sqlite";
    }

    public String getCenterMenuUrl(Context context) {
        return Settings.MAIN_URL2 + CENTER_MENU + ID;
    }

    /**
     * Gives the same name as the first branch of getDbFileName, but touches neither the file
     * system nor analytics.
     */
    public String getDbFileNameIfDbNotExisting(Context context) {
        return "main" + getAppId(context) + ".sqlite";
    }
}
