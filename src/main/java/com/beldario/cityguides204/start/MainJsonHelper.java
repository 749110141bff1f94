/*
 * Loads the app's main JSON configuration and acts on it during startup, working on behalf of
 * StartActivity and sharing its fields (appId, sqLiteHashName, myPreferencesManager, intent,
 * accountVersion, newHash, sqliteSize, isActivityStarted). getMainJsonFromFile returns either the
 * copy cached in the files directory or, when no database hash is stored yet, a bundled asset
 * picked by device language. Otherwise it returns null. parseMainJson takes such an object and
 * caches it again. It copies its settings into preferences, then chooses between opening the main
 * screen, offering a database download, copying the bundled database through skipPressed, or
 * reporting an installation error when given null.
 */
package com.beldario.cityguides204.start;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.gson.Gson;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.MainMenuDb;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds no parsed state of its own: every result is written to StartActivity fields, preferences
 * or the cache file, so one helper can be created per StartActivity and its methods called in any
 * order.
 */
public class MainJsonHelper {
    final String LOG_TAG = "MainJsonHelper";
    StartActivity startActivity;
    /**
     * Set only when the first-install download prompt is shown, so that prompt's two buttons can
     * dismiss it before moving on.
     */
    AlertDialog alertDialog;

    public MainJsonHelper(StartActivity startActivity) {
        this.startActivity = startActivity;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) startActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private File getMainJsonFile() {
        // The app id is part of the name, so each app id gets its own cached configuration file.
        return new File(startActivity.getFilesDir(), "main_json_" + startActivity.appId);
    }

    /**
     * Returns the parsed cached configuration, or null when the file is missing, unreadable or not
     * valid JSON, so a damaged cache behaves like an absent one. The one-argument readFileToString
     * decodes with the platform default charset.
     */
    private Object readJsonFromMobotex() {
        Object obj = null;
        File file = getMainJsonFile();
        String text = "";
        try {
            text = FileUtils.readFileToString(file);
        } catch (IOException e) {
            Log.d(LOG_TAG, "File read failed: " + e.toString());
            return obj;
        }
        JSONParser json_parser = new JSONParser();
        try {
            obj = json_parser.parse(text);
        } catch (ParseException e) {
            // an unparsable cached file is treated as missing
        }
        return obj;
    }

    /**
     * A failed write is only logged, so the next launch simply finds no cache and falls back
     * through getMainJsonFromFile.
     */
    private void saveJsonToFile(String text) {
        File file = getMainJsonFile();
        try {
            FileUtils.writeStringToFile(file, text);
        } catch (IOException e) {
            Log.d(LOG_TAG, "File write failed: " + e.toString());
        }
    }

    final void skipPressed() {
        // Opens the main menu database under the file name Settings provides and copies the
        // bundled database in only when the expected table is missing.
        MainMenuDb mainMenuDb = new MainMenuDb(startActivity, new Settings().getDbFileName(startActivity, "MainJsonHelper"));
        if (!mainMenuDb.hasTable()) {
            mainMenuDb.copyMainDatabase();
        }
        // The table is checked again after the copy, so a failed copy reports
        // installationDbErrorFound instead of opening a main screen with no data. The database is
        // closed on both branches.
        if (mainMenuDb.hasTable()) {
            startActivity.sendEvent("start", "main json", "db exist, copied");
            startActivity.startMainActivity();
        } else {
            startActivity.installationDbErrorFound();
        }
        mainMenuDb.closeDatabase();
    }

    /**
     * Has three outcomes. A readable cache wins. With no cache and a blank stored hash, the
     * bundled asset is parsed. With no cache but a stored hash, null is returned. A null result
     * handed to parseMainJson ends in installationDbErrorFound.
     */
    public Object getMainJsonFromFile() {
        Object obj = null;
        // This analytics event is sent on every call, whichever branch follows.
        startActivity.sendEvent("start", "main json", "finish download success object==null");
        Object cachedJson = readJsonFromMobotex();
        if (cachedJson != null) {
            obj = cachedJson;
        } else if (startActivity.myPreferencesManager.loadStringPreferences(startActivity.sqLiteHashName).equals("")) {
            startActivity.sendEvent("start", "main json", "finish download success object==null no data");
            BufferedReader reader = null;
            try {
                try {
                    String language = Locale.getDefault().getLanguage();
                    // Only these nine language codes have their own asset folder. For example "de"
                    // opens "de/main_json.txt", while "nl" or any other code falls back to
                    // "en/main_json.txt".
                    if (language.equals("ru") || language.equals("de") || language.equals("fr") || language.equals("es") || language.equals("pt") || language.equals("it") || language.equals("ja") || language.equals("zh") || language.equals("ko")) {
                        language = language + "/main_json.txt";
                    } else {
                        language = "en/main_json.txt";
                    }
                    AssetManager assetManager = startActivity.getAssets();
                    InputStream inputStream = assetManager.open(language);
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder stringBuilder = new StringBuilder();
                    // Lines are joined without separators. Valid JSON cannot hold a raw line break
                    // inside a string, so dropping them leaves the document's meaning unchanged.
                    while (true) {
                        String line = reader.readLine();
                        if (line != null) {
                            stringBuilder.append(line);
                        } else {
                            // At end of input the whole text is parsed. The reader is then closed,
                            // and the parsed object is returned even if closing fails.
                            String string = stringBuilder.toString();
                            JSONParser parser = new JSONParser();
                            obj = parser.parse(string);
                            if (reader != null) {
                                try {
                                    reader.close();
                                    return obj;
                                } catch (IOException e) {
                                    Log.d(LOG_TAG, "IOException 2");
                                    startActivity.sendEvent("start", "main json", "finish download object==null success IOException 2");
                                    return obj;
                                }
                            } else {
                                return obj;
                            }
                        }
                    }
                } catch (IOException ioException) {
                    Log.d(LOG_TAG, "IOException");
                    startActivity.sendEvent("start", "main json", "finish download success object==null IOException");
                    if (reader != null) {
                        try {
                            reader.close();
                            return obj;
                        } catch (IOException e) {
                            Log.d(LOG_TAG, "IOException 2");
                            startActivity.sendEvent("start", "main json", "finish download object==null success IOException 2");
                            return obj;
                        }
                    } else {
                        return obj;
                    }
                } catch (ParseException parseException) {
                    Log.d(LOG_TAG, "ParseException");
                    startActivity.sendEvent("start", "main json", "finish download success object==null ParseException");
                    if (reader != null) {
                        try {
                            reader.close();
                            return obj;
                        } catch (IOException e) {
                            Log.d(LOG_TAG, "IOException 2");
                            startActivity.sendEvent("start", "main json", "finish download object==null success IOException 2");
                            return obj;
                        }
                    } else {
                        return obj;
                    }
                }
            } catch (Throwable th) {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "IOException 2");
                        startActivity.sendEvent("start", "main json", "finish download object==null success IOException 2");
                    }
                }
                throw th;
            }
        } else {
            // A hash is stored but the cache is gone, so nothing is loaded and null is returned.
            startActivity.sendEvent("start", "main json", "finish download success object==null have data");
            Log.d(LOG_TAG, "finish download success object==null have data");
        }
        return obj;
    }

    /**
     * Парсинг json страницы с адресом на базу sqLite
     */
    public void parseMainJson(Object obj) {
        // Every branch below depends on obj being a JSONObject. A top-level JSON array would fail
        // at the cast.
        if (obj != null) {
            Log.d(LOG_TAG, "parseMainJson, obj!=null");
            startActivity.sendEvent("start", "main json", "parse object!=null");
            JSONObject objJson = (JSONObject) obj;
            // The object is written back to the cache before any field is read, so the next
            // launch's readJsonFromMobotex finds exactly what was received here.
            saveJsonToFile(objJson.toJSONString());
            MyPreferencesManager manager = startActivity.myPreferencesManager;
            startActivity.mapsDescription = (JSONArray) objJson.get("maps");
            // The image loader is a process-wide singleton, so it is configured only once. Later
            // calls reuse the existing configuration.
            ImageLoader imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited()) {
                ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(startActivity);
                imageLoader.init(config);
            }
            // The detached ImageView is never shown. Displaying the banner into it with
            // cacheOnDisk only prefetches the image into the disk cache.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
            ImageView imageView = new ImageView(startActivity);
            // Worked case: stored version 0 saves the current version. A stored 3 against a server
            // 5 puts update_url and 5 into StartActivity's intent extras and leaves the stored
            // value at 3. Without account_version, the previous accountVersion field is used.
            int accountVersionFromPrefs = manager.loadIntPreferences("account_version");
            Object accountVersionObject = objJson.get("account_version");
            if (accountVersionObject != null) {
                startActivity.accountVersion = Integer.valueOf(accountVersionObject.toString());
            }
            if (accountVersionFromPrefs == 0) {
                manager.saveIntPreferences("account_version", startActivity.accountVersion);
            } else if (startActivity.accountVersion > accountVersionFromPrefs) {
                String updateUrl = objJson.get("update_url").toString();
                startActivity.intent.putExtra("update_url", updateUrl);
                startActivity.intent.putExtra("account_version", startActivity.accountVersion);
            }
            Object objectIssetRouters = objJson.get("isset_routers");
            // A value of "1" stores 1, any other value stores 0, and an absent key leaves the
            // stored flag untouched.
            if (objectIssetRouters != null) {
                if (objectIssetRouters.toString().equals("1")) {
                    manager.saveIntPreferences("is_have_guide", 1);
                } else {
                    manager.saveIntPreferences("is_have_guide", 0);
                }
            }
            Object objectValue = objJson.get("banner_author");
            if (objectValue != null) {
                manager.saveStringPreferences("banner_author", objectValue.toString());
            }
            objectValue = objJson.get("banner_url");
            if (objectValue != null) {
                manager.saveStringPreferences("top_banner_url", objectValue.toString());
                imageLoader.displayImage(objectValue.toString(), imageView, options);
            }
            objectValue = objJson.get("default_language");
            if (objectValue != null) {
                manager.saveStringPreferences("start_default_language", objectValue.toString());
            }
            // Corner keys map to single borders: ca_left_up to left, ca_left_down to bottom,
            // ca_right_down to right, ca_right_up to top. Each one is saved only if present.
            objectValue = objJson.get("map_borders");
            if (objectValue != null) {
                Object obj_item = ((JSONObject) objectValue).get("ca_left_up");
                if (obj_item != null) {
                    manager.saveStringPreferences("map_border_left", obj_item.toString());
                }
                obj_item = ((JSONObject) objectValue).get("ca_left_down");
                if (obj_item != null) {
                    manager.saveStringPreferences("map_border_bottom", obj_item.toString());
                }
                obj_item = ((JSONObject) objectValue).get("ca_right_down");
                if (obj_item != null) {
                    manager.saveStringPreferences("map_border_right", obj_item.toString());
                }
                obj_item = ((JSONObject) objectValue).get("ca_right_up");
                if (obj_item != null) {
                    manager.saveStringPreferences("map_border_top", obj_item.toString());
                }
            }
            // Null entries are skipped. Missing title, uri or subtitle become "", and a missing or
            // non-numeric type stays 0 (for example "2" gives 2, "x" gives 0). The saved list
            // replaces the previous one, so an empty array stores an empty list.
            objectValue = objJson.get("pop_up_items");
            if (objectValue != null) {
                JSONArray mas = (JSONArray) objectValue;
                int i;
                ArrayList<PopUpItem> popUpItems = new ArrayList<PopUpItem>();
                for (i = 0; i < mas.size(); i++) {
                    Object obj_item = mas.get(i);
                    if (obj_item != null) {
                        JSONObject item = (JSONObject) obj_item;
                        int type = 0;
                        String title = "";
                        if (item.get("title") != null) {
                            title = item.get("title").toString();
                        }
                        String uri = "";
                        if (item.get("uri") != null) {
                            uri = item.get("uri").toString();
                        }
                        String subtitle = "";
                        if (item.get("subtitle") != null) {
                            subtitle = item.get("subtitle").toString();
                        }
                        if (item.get("type") != null) {
                            try {
                                type = Integer.valueOf(item.get("type").toString());
                            } catch (NumberFormatException e) {
                            }
                        }
                        PopUpItem popUpItem = new PopUpItem(title, subtitle, uri, type, 0);
                        popUpItems.add(popUpItem);
                    }
                }
                savePopupItems(popUpItems, "pop_up_items");
            }
            // Parsed the same way as pop_up_items, but stored under the preference key
            // "pop_game_items".
            objectValue = objJson.get("pop_up_game_items");
            if (objectValue != null) {
                JSONArray mas = (JSONArray) objectValue;
                int i;
                ArrayList<PopUpItem> popUpItems = new ArrayList<PopUpItem>();
                for (i = 0; i < mas.size(); i++) {
                    Object obj_item = mas.get(i);
                    if (obj_item != null) {
                        JSONObject item = (JSONObject) obj_item;
                        int type = 0;
                        PopUpItem popUpItem;
                        String title = "";
                        if (item.get("title") != null) {
                            title = item.get("title").toString();
                        }
                        String uri = "";
                        if (item.get("uri") != null) {
                            uri = item.get("uri").toString();
                        }
                        String subtitle = "";
                        if (item.get("subtitle") != null) {
                            subtitle = item.get("subtitle").toString();
                        }
                        if (item.get("type") != null) {
                            try {
                                type = Integer.valueOf(item.get("type").toString());
                            } catch (NumberFormatException e) {
                            }
                        }
                        popUpItem = new PopUpItem(title, subtitle, uri, type, 0);
                        popUpItems.add(popUpItem);
                    }
                }
                savePopupItems(popUpItems, "pop_game_items");
            }
            Object objectActive = objJson.get("active");
            objectValue = objJson.get("show_map");
            Object objectColor = objJson.get("navbar_background");
            Object objectOffline = objJson.get("offlineMap");
            // These defaults are what gets saved as the offline map preferences when offlineMap is
            // absent or an empty string.
            Object objectUrl = "";
            Object objectName = "";
            Object objectFileSize = "";
            Object objectVectorUrl = "";
            Object objectVectorName = "";
            Object objectVectorFileSize = "";
            // An empty-string offlineMap means no offline map section, so the cast to JSONObject
            // is skipped for it.
            if (objectOffline != null && !objectOffline.equals("")) {
                JSONObject sObject = (JSONObject) objectOffline;
                Object tmpItem = sObject.get("fileSize_v2");
                if (tmpItem != null) {
                    manager.saveStringPreferences("offline_map_file_size_v2", tmpItem.toString());
                }
                objectUrl = sObject.get("url");
                objectName = sObject.get("name");
                objectFileSize = sObject.get("fileSize");
                objectVectorUrl = sObject.get("vector_url");
                objectVectorName = sObject.get("vector_name");
                objectVectorFileSize = sObject.get("vector_fileSize");
            }
            // All the settings below are applied only when both active and show_map are present.
            // Inside, latitude_center, longitude_center, is_offline_map_paid, is_show_ads,
            // admob_number, map_setting_type_server, sqlite_hash and sqlite are read with a direct
            // toString, so they must be present. The other keys are null-checked.
            if (objectActive != null && objectValue != null) {
                manager.saveStringPreferences("active", objectActive.toString());
                manager.saveStringPreferences("show_map", objectValue.toString());
                manager.saveStringPreferences("offline_map_url", objectUrl.toString());
                manager.saveStringPreferences("offline_map_name", objectName.toString());
                manager.saveStringPreferences("offline_map_file_size", objectFileSize.toString());
                manager.saveStringPreferences("offline_map_url_vector", objectVectorUrl.toString());
                manager.saveStringPreferences("offline_map_name_vector", objectVectorName.toString());
                manager.saveStringPreferences("offline_map_file_size_vector", objectVectorFileSize.toString());
                manager.saveStringPreferences("latitude_center", objJson.get("latitude_center").toString());
                manager.saveStringPreferences("longitude_center", objJson.get("longitude_center").toString());
                TitleColorManager tm = new TitleColorManager(startActivity);
                // The navbar_background value is converted with alpha 255, a fully opaque colour.
                tm.setTitleColor(TitleColorManager.toArgbColor(objectColor, 255));
                manager.saveStringPreferences("is_offline_map_paid", objJson.get("is_offline_map_paid").toString());
                // Showing advertisements
                manager.saveStringPreferences("is_show_ads", objJson.get("is_show_ads").toString());
                // Admob code
                manager.saveStringPreferences("admob_number", objJson.get("admob_number").toString());


                objectValue = objJson.get("admob_number_banner");
                if (objectValue != null) {
                    manager.saveStringPreferences("admob_number_banner", objectValue.toString());
                }
                objectValue = objJson.get("admob_number_banner_guide");

                if (objectValue != null) {
                    manager.saveStringPreferences("admob_number_banner_guide", objectValue.toString());
                    Log.d(LOG_TAG, "admobNumberBannerGuideObject = " + objectValue.toString());
                }
                objectValue = objJson.get("admob_number_guide");
                if (objectValue != null) {
                    manager.saveStringPreferences("admob_number_guide", objectValue.toString());
                    Log.d(LOG_TAG, "admobNumberGuideObject = " + objectValue.toString());
                }

                // Integer.valueOf throws NumberFormatException if the value is not a whole number.
                int mapSettingTypeFromServer = Integer.valueOf(objJson.get("map_setting_type_server").toString());
                manager.saveIntPreferences("map_setting_type_server", mapSettingTypeFromServer);

                objectValue = objJson.get("public_key");
                if (objectValue != null) {
                    manager.saveStringPreferences("public_key", objectValue.toString());
                }

                // The new hash is only kept in StartActivity.newHash here. It is not written to
                // preferences, so oldHash stays as it was until something else saves it.
                String oldHash = manager.loadStringPreferences(startActivity.sqLiteHashName);
                startActivity.newHash = objJson.get("sqlite_hash").toString();

                objectValue = objJson.get("sqlite_size");
                if (objectValue != null) {
                    // An empty sqlite_size leaves sqliteSize at its previous value. "12.5" becomes
                    // 12.5f.
                    if (!objectValue.equals("")) {
                        startActivity.sqliteSize = Float.valueOf(objectValue.toString());
                    }
                }

                objectValue = objJson.get("sqlite");

                final String sqliteUrl = objectValue.toString();

                // Only a non-blank stored hash equal to the server's counts as up to date. A blank
                // stored hash always goes to the update branch.
                if (!oldHash.equals("") && oldHash.equals(startActivity.newHash)) {
                    if (!startActivity.isActivityStarted) {
                        Log.d(LOG_TAG, "Update dont'n need");
                        startActivity.startMainActivity();
                    }


                } else {
                    //update params
                    manager.saveIntPreferences("is_db_need_update", 1);
                    // The flag set just above makes MainStart's isParamsDownloaded false, so later
                    // launches route through StartActivity.
                    if (!startActivity.isActivityStarted) {
                        // A download needs a non-zero size and a non-blank URL. Otherwise
                        // installationDbErrorFound is reported.
                        if (startActivity.sqliteSize != 0 && !sqliteUrl.equals("")) {
                            // A database already exists, so an update is offered. Cancel opens the
                            // main screen with the current data, and the dialog cannot be
                            // dismissed without choosing.
                            if (!oldHash.equals("")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(startActivity);
                                builder.setMessage(startActivity.getString(R.string.database_available_for_use));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity.startDownloadingDatabase(startActivity.sqliteSize, sqliteUrl);
                                    }
                                });
                                builder.setNegativeButton(startActivity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity.startMainActivity();
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            } else {
                                // First install. When online the user chooses between downloading
                                // and skipping. When offline the code goes straight to skipPressed
                                // and the bundled database.
                                if (isNetworkConnected()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(startActivity);
                                    builder.setMessage(startActivity.getString(R.string.download_poi));
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            alertDialog.dismiss();
                                            startActivity.startDownloadingDatabase(startActivity.sqliteSize, sqliteUrl);
                                        }
                                    });
                                    builder.setNegativeButton(startActivity.getString(R.string.start_skip_button), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            alertDialog.dismiss();
                                            skipPressed();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    // show() returns the dialog, which is stored so both listeners
                                    // above can dismiss it.
                                    alertDialog = builder.show();
                                } else {
                                    skipPressed();
                                }
                            }
                        } else {
                            startActivity.installationDbErrorFound();
                        }
                    }
                }
            }
        } else {
            // A null object, for example from getMainJsonFromFile, is reported as an installation
            // error.
            startActivity.sendEvent("start", "main json", "parse object==null");
            Log.d(LOG_TAG, "parseMainJson, obj==null");
            startActivity.installationDbErrorFound();
        }
    }

    /**
     * Gson turns the list into a JSON array string stored under the given key in the default
     * shared preferences. apply() writes asynchronously, and an empty list is stored as "[]".
     */
    public void savePopupItems(ArrayList<PopUpItem> popUpItems, String keyForSave) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(startActivity);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(popUpItems);
        editor.putString(keyForSave, json);
        editor.apply();
    }

}
