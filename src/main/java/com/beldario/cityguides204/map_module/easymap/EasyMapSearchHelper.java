/*
 * Runs the map screen's search. Starting a search shows the loader, clears the shared pointItems
 * list and hands the query to a background AsyncTask that does the category, name, address or
 * history lookup. Results are later written to the EasySearchDb table and drawn as clickable rows.
 * Name and address lookups choose between SQLite full-text MATCH queries and plain LIKE queries,
 * and build case variants or word orders of the query for them. isSearchInProgress and the
 * activity's pending tempQuery together hold a new query back until searchFinished runs, which
 * restarts the search and redraws the list. A chosen row is stored in the search history and then
 * opens either a whole map category or a single point.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.AddressSearchDb;
import com.beldario.cityguides204.database.AddressSearchVirtualDb;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.EasySearchHistoryDb;
import com.beldario.cityguides204.database.EasySearchDb;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersVirtualDb;
import com.beldario.cityguides204.database.VersionDbHelper;
import com.beldario.cityguides204.map_module.search.PointItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps only a reference to the activity and works directly on its views, flags and helper
 * methods. The constructor already reads easyMapActivity.mainDbFileName, so that field must be set
 * before this helper is created.
 */
public class EasyMapSearchHelper {
    final String LOG_TAG = "EasyMapActivity";
    EasyMapActivity easyMapActivity;
    /**
     * Results of the current search. Both start methods clear it, and searchByCoordinates adds a
     * parsed point to it. setAdapter draws rows only when it is non-empty.
     */
    ArrayList<PointItem> pointItems = new ArrayList<>();
    /**
     * Kept as a String because the select calls take the row limit as text. Offline LIKE address
     * lookups return at most 2 rows, while name lookups and full-text address lookups return up to
     * 250.
     */
    final String OFFLINE_ADDRESS_LIMIT = "2";
    final String SEARCH_BY_NAME_LIMIT = "250";
    /**
     * Set to true by startSearch and startSearchNoQuery, and reset to false only in
     * searchFinished.
     */
    protected boolean isSearchInProgress = false;
    /**
     * The online address search is used only when a network is present and the query has at least
     * this many characters. Shorter queries always go to the offline tables.
     */
    final int ONLINE_SEARCH_BY_ADDRESS_CHAR_LIMIT = 7;
    /**
     * Stays 0 when the version table is missing or has no rows.
     */
    int currentVersion = 0;

    public EasyMapSearchHelper(EasyMapActivity easyMapActivity) {
        this.easyMapActivity = easyMapActivity;
        DbManager dbManager = new VersionDbHelper(easyMapActivity, easyMapActivity.mainDbFileName);
        boolean tableExists = dbManager.ensureTableExists();
        if (tableExists) {
            // The value in the "sqlite" column of the first row becomes the schema version. A
            // non-numeric value makes Integer.valueOf throw here, inside the constructor.
            SparseArray<HashMap<String, String>> versionData = dbManager.select(new String[]{"sqlite"});
            if (versionData != null && versionData.size() != 0) {
                currentVersion = Integer.valueOf(versionData.get(0).get("sqlite"));
            }
        }
        // The version helper is closed whether or not its table existed.
        dbManager.closeDatabase();
    }


    /**
     * Entry point for an empty query. It runs no search at all and instead loads the saved search
     * history in the background.
     */
    protected void startSearchNoQuery() {
        isSearchInProgress = true;
        easyMapActivity.easyMapToolbarSearch.loader.setVisibility(View.VISIBLE);
        easyMapActivity.isGetMarkersFromSearch = false;
        pointItems.clear();
        setHistory();
    }

    /**
     * Entry point for a typed query. The query must not be null, because its length is read first.
     * Every typed query begins with the category search.
     */
    protected void startSearch(String query) {
        // The analytics event fires only for queries of exactly five characters, for example
        // "pizza", but not for "pizz" or "pizzas".
        if (query.length() == 5) easyMapActivity.sendEvent("easy search", "start search", query);
        isSearchInProgress = true;
        easyMapActivity.easyMapToolbarSearch.loader.setVisibility(View.VISIBLE);
        easyMapActivity.isGetMarkersFromSearch = false;
        pointItems.clear();
        searchByCategories(query);
    }

    /**
     * Passes this helper and the query to SearchByNameTask, so that the lookup runs off the UI
     * thread.
     */
    final void searchByName(String query) {
        Log.d(LOG_TAG, "Start search by name");
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new SearchByNameTask(this, query);
        // From API 11 on, executeOnExecutor with THREAD_POOL_EXECUTOR lets this AsyncTask run in
        // parallel with others, since plain execute() runs them one at a time on those versions.
        // Older versions fall back to execute(). The same pattern is used for every background job
        // in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }
    }

    /**
     * Starts SearchCategoriesTask in the background with the query.
     */
    private void searchByCategories(String query) {
        Log.d(LOG_TAG, "Start search categories");
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new SearchCategoriesTask(this, query);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }
    }


    /**
     * Builds the case variants used by name search. Index 0 is all lower case, 1 has the first
     * word capitalized and the rest lower, 2 is all upper case, and 3 has every word capitalized.
     * Words are joined by single spaces. For ["red","SQUARE"] this gives "red square", "Red
     * square", "RED SQUARE" and "Red Square". The list must hold at least one word, since get(0)
     * is read unconditionally.
     */
    private String[] getQueryValuesByWords(ArrayList<String> myQueries, boolean forVirtualTable) {
        String[] queryValues = new String[4];
        // A single word yields only three variants, because the fourth (every word capitalized)
        // would equal the second.
        if (myQueries.size() == 1)
            queryValues = new String[3];

        for (int i = 0; i < queryValues.length; i++) {
            String tempQuery = "";

            if (i == 0) {
                tempQuery = myQueries.get(0).toLowerCase();
                for (int j = 1; j < myQueries.size(); j++) {
                    tempQuery = tempQuery + " " + myQueries.get(j).toLowerCase();
                }
            }
            if (i == 1) {
                // substring(0, 1) needs each word to be non-empty. Words from separateQueryByWords
                // are never empty, although one can begin with a space.
                tempQuery = myQueries.get(0).substring(0, 1).toUpperCase() + myQueries.get(0).substring(1).toLowerCase();
                for (int j = 1; j < myQueries.size(); j++) {
                    tempQuery = tempQuery + " " + myQueries.get(j).toLowerCase();
                }
            }
            if (i == 2) {
                tempQuery = myQueries.get(0).toUpperCase();
                for (int j = 1; j < myQueries.size(); j++) {
                    tempQuery = tempQuery + " " + myQueries.get(j).toUpperCase();
                }
            }
            if (i == 3) {
                tempQuery = myQueries.get(0).substring(0, 1).toUpperCase() + myQueries.get(0).substring(1).toLowerCase();
                for (int j = 1; j < myQueries.size(); j++) {
                    tempQuery = tempQuery + " " + myQueries.get(j).substring(0, 1).toUpperCase() + myQueries.get(j).substring(1).toLowerCase();
                }
            }
            if (forVirtualTable)
                queryValues[i] = "\"" + tempQuery + "*\""; //поиск для виртуальной таблицы
            else
                queryValues[i] = "%" + tempQuery + "%"; //поиск для обычной таблицы
        }
        // For the full-text table, the quoted prefix phrases are merged into one MATCH expression
        // joined by OR. The result is then a one-element array, for example "red square*" OR "Red
        // square*" OR "RED SQUARE*" OR "Red Square*".
        if (forVirtualTable) {
            String[] queries = new String[1];
            queries[0] = queryValues[0];
            for (int i = 1; i < queryValues.length; i++) {
                queries[0] += " OR " + queryValues[i];
            }
            queryValues = queries;
        }

        // In the LIKE case the array keeps one pattern per variant, so its length sets how many
        // placeholders searchByNameNoVirtualTable must build.
        return queryValues;
    }


    /**
     * Starts LoadSearchHistoryTask in the background. Only startSearchNoQuery calls this.
     */
    private void setHistory() {
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new LoadSearchHistoryTask(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }
    }

    /**
     * Handles a chosen result. It appends the result to the history table and then opens either
     * the category or the single point on the map. Empty strings and null are treated alike for
     * mapId and serverId.
     */
    final void savePointInDb(String serverId, String name, String address, String latitude, String longitude, String mapId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("address", address);
        contentValues.put("server_id", serverId);
        contentValues.put("latitude", latitude);
        contentValues.put("longitude", longitude);
        contentValues.put("map_id", mapId);

        EasySearchHistoryDb easySearchHistoryDb = new EasySearchHistoryDb(easyMapActivity);
        // The history table is created here if it is missing, so the first choice on a fresh
        // database can still be stored.
        easySearchHistoryDb.createTableIfMissing();
        easySearchHistoryDb.insert(contentValues);
        easySearchHistoryDb.closeDatabase();
        // A non-empty mapId marks the row as a category, which opens as a whole map layer. Any
        // other row opens as a single point.
        if (mapId != null && !mapId.equals("")) {
            openCategoryAtMap(mapId);
        } else {
            // A point without a server id is first saved in the user database through the
            // activity. The id that call returns is what openOnePointAtMap then receives.
            if (serverId == null || serverId.equals("")) {
                serverId = easyMapActivity.savePointInUserDb(serverId, name, address, latitude, longitude);
            }
            openOnePointAtMap(serverId);
        }
    }

    /**
     * Both open methods follow the same order: analytics event, clearParameters, close the search
     * view, set the new id, refresh the fragments. Because the id is set after clearParameters,
     * the new id is the one in place when the fragments refresh.
     */
    private void openCategoryAtMap(String mapId) {
        easyMapActivity.sendEvent("easy search", "finished search success", "open category = " + mapId);
        easyMapActivity.clearParameters();
        easyMapActivity.closeSearchView();
        easyMapActivity.setMapId(mapId);
        easyMapActivity.refreshAllPossibleFragments();
    }

    /**
     * Same sequence as openCategoryAtMap, but it selects one point by its server id instead of a
     * map id.
     */
    private void openOnePointAtMap(String serverId) {
        easyMapActivity.sendEvent("easy search", "finished search success", "open point = " + serverId);
        easyMapActivity.clearParameters();
        easyMapActivity.closeSearchView();
        easyMapActivity.setServerId(serverId);
        easyMapActivity.refreshAllPossibleFragments();
    }

    /**
     * For example, "Nevsky 28" (9 characters) goes online when a network exists, while "Nevsky" (6
     * characters) always goes to searchByAddressOffline.
     */
    private void startSearchByAddress(String query) {

        if (isNetworkConnected() && query.length() >= ONLINE_SEARCH_BY_ADDRESS_CHAR_LIMIT) {
            easyMapActivity.searchByAddress(query);
        } else {
            searchByAddressOffline(query);
        }

    }

    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) easyMapActivity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // The device counts as online whenever ConnectivityManager reports an active network, that
        // is, whenever getActiveNetworkInfo is non-null.
        return connMgr.getActiveNetworkInfo() != null;
    }


    /**
     * Passes the query to SearchAddressOfflineTask, so the local address tables are searched off
     * the UI thread.
     */
    private void searchByAddressOffline(String query) {
        Log.d(LOG_TAG, "Start search by address offline");
        AsyncTask<Void, Void, SparseArray<HashMap<String, String>>> task = new SearchAddressOfflineTask(this, query);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }

    }

    /**
     * Searches the local address data with LIKE and returns at most OFFLINE_ADDRESS_LIMIT rows. It
     * picks one of three paths: msa_search when the address table exists and the schema version is
     * 5 or higher, msa_address on older schemas, and the markers table's address column when the
     * address table is missing. The columns returned depend on the path taken.
     */
    final SparseArray<HashMap<String, String>> searchAddressOfflineWithoutVirtualTable(String query) {
        String newQuery = "";
        String firstLetterUpper = "";
        // Spaces become underscores, which LIKE treats as a single-character wildcard. So "nevsky
        // pr" becomes "nevsky_pr", which also matches "nevsky-pr".
        String lowerQuery = query.toLowerCase().replace(" ", "_");
        if (!lowerQuery.equals("")) {
            // newQuery is the same pattern with its first letter upper-cased, for example
            // "Nevsky_pr". On an empty query both stay "". Both strings are used only by the
            // fallback branch for zero or five or more words.
            firstLetterUpper = lowerQuery.substring(0, 1).toUpperCase() + lowerQuery.substring(1);
            newQuery = firstLetterUpper.replace(" ", "_");
            Log.d(LOG_TAG, "newQuery= " + newQuery);
        }
        SparseArray<HashMap<String, String>> sparseArray = null;
        // The version is read again, in the same way as in the constructor, but into a local
        // variable. currentVersion is not used or updated here.
        int version = 0;
        String[] columns;
        DbManager dbManager = new VersionDbHelper(easyMapActivity, easyMapActivity.mainDbFileName);
        boolean tableExists = dbManager.ensureTableExists();
        if (tableExists) {
            SparseArray<HashMap<String, String>> versionData = dbManager.select(new String[]{"sqlite"});
            if (versionData != null && versionData.size() != 0) {
                version = Integer.valueOf(versionData.get(0).get("sqlite"));
            }
        }
        dbManager.closeDatabase();

        // markersDb is opened up front, but it is queried only when the address table is missing.
        // Both handles are closed before returning.
        final MarkersDb markersDb = new MarkersDb(easyMapActivity, easyMapActivity.mainDbFileName);
        dbManager = new AddressSearchDb(easyMapActivity, easyMapActivity.mainDbFileName);
        tableExists = dbManager.ensureTableExists();
        if (tableExists) {
            if (version >= 5) {
                columns = new String[]{"latitude", "longitude", "msa_address"};
                query = query.toLowerCase();
                // Hyphens are removed, so "rimsky-korsakov" becomes "rimskykorsakov".
                query = query.replace("-", "");
                String delimiter = " ";
                String tempQuery;
                String[] streetTypesRUS = {"проспект", "улица", "набережная", "набережная", "аллея", "бульвар", "дорога", "линия", "луч", "переулок", "площадь", "проезд", "разъезд", "ряд", "территория", "тракт", "тупик", "шоссе"};
                String[] streetTypesENG = {"alley", "lane", "road", "avenue", "street", "straße", "calle", "rua", "rue"};
                // A street-type word is dropped only when there is a space on both sides of it.
                // "nevsky avenue 28" becomes "nevsky 28", but a type word at the very start or end
                // of the query stays.
                for (int i = 0; i < streetTypesRUS.length; i++) {
                    query = query.replace(delimiter + streetTypesRUS[i] + delimiter, " ");
                }
                for (int i = 0; i < streetTypesENG.length; i++) {
                    query = query.replace(delimiter + streetTypesENG[i] + delimiter, " ");
                }
                char[] querySymbols = query.toCharArray();
                tempQuery = "";
                ArrayList<String> myQueries = new ArrayList();
                // Splits on spaces with the same rule as separateQueryByWords. A space is dropped
                // only when it ends a non-empty word, so a run of spaces stays attached to the
                // front of the next word.
                for (char letter : querySymbols) {
                    if (letter == ' ') {
                        Log.d(LOG_TAG, "tempQuery= " + tempQuery);
                        if (!tempQuery.equals("")) {
                            myQueries.add(tempQuery);
                            tempQuery = "";
                            continue;
                        }
                    }
                    tempQuery += letter;
                }
                if (!tempQuery.equals(""))
                    myQueries.add(tempQuery);
                // Each branch first tries patterns that must end the msa_search value ("%word").
                // Only if that returns no rows does it retry with the words allowed anywhere
                // ("%word%"). Words are joined with no separator, so they match only where
                // msa_search holds them directly side by side.
                if (myQueries.size() == 1) {
                    Log.d(LOG_TAG, "One word in query");
                    Log.d(LOG_TAG, "myQueries.get(0)= " + myQueries.get(0));
                    sparseArray = dbManager.select(columns, "msa_search LIKE ?",
                            new String[]{"%" + myQueries.get(0)}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    if (sparseArray.size() == 0) {
                        sparseArray = dbManager.select(columns, "msa_search LIKE ?",
                                new String[]{"%" + myQueries.get(0) + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else if (myQueries.size() == 2) {
                    Log.d(LOG_TAG, "Two words in query");
                    //перебираем все возможные перестановки (2 варианта)
                    sparseArray = dbManager.select(columns, "msa_search LIKE ? OR "
                                    + "msa_search LIKE ?"
                            ,
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1),
                                    "%" + myQueries.get(1) + myQueries.get(0)}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    if (sparseArray.size() == 0) {
                        sparseArray = dbManager.select(columns, "msa_search LIKE ? OR "
                                        + "msa_search LIKE ?"
                                ,
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1) + "%",
                                        "%" + myQueries.get(1) + myQueries.get(0) + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else if (myQueries.size() == 3) {
                    Log.d(LOG_TAG, "Three words in query");
                    //перебираем все возможные перестановки (6 вариантов)
                    sparseArray = dbManager.select(columns, "msa_search LIKE ? OR "
                                    + "msa_search LIKE ? OR "
                                    + "msa_search LIKE ? OR "
                                    + "msa_search LIKE ? OR "
                                    + "msa_search LIKE ?"
                                    + "OR "
                                    + "msa_search LIKE ?"
                            ,
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2),
                                    "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0),
                                    "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2),
                                    "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1),
                                    "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0),
                                    "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1)}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    if (sparseArray.size() == 0) {
                        sparseArray = dbManager.select(columns, "msa_search LIKE ? OR "
                                        + "msa_search LIKE ? OR "
                                        + "msa_search LIKE ? OR "
                                        + "msa_search LIKE ? OR "
                                        + "msa_search LIKE ?"
                                        + "OR "
                                        + "msa_search LIKE ?"
                                ,
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + "%",
                                        "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + "%",
                                        "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + "%",
                                        "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + "%",
                                        "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%",
                                        "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else if (myQueries.size() == 4) {
                    // With four words, the first three are reordered and the fourth word is placed
                    // after them in most of the patterns.
                    sparseArray = dbManager.select(columns, "msa_search LIKE ? OR "
                                    + "msa_search LIKE ? OR "
                                    + "msa_search LIKE ? OR "
                                    + "msa_search LIKE ? OR "
                                    + "msa_search LIKE ?"
                                    + "OR "
                                    + "msa_search LIKE ?"
                            ,
                            new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + myQueries.get(3),
                                    "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + myQueries.get(3),
                                    "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + myQueries.get(3),
                                    "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + myQueries.get(3),
                                    "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + myQueries.get(3),
                                    "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1)}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    if (sparseArray.size() == 0) {
                        sparseArray = dbManager.select(columns, "msa_search LIKE ? OR "
                                        + "msa_search LIKE ? OR "
                                        + "msa_search LIKE ? OR "
                                        + "msa_search LIKE ? OR "
                                        + "msa_search LIKE ?"
                                        + "OR "
                                        + "msa_search LIKE ?"
                                ,
                                new String[]{"%" + myQueries.get(0) + myQueries.get(1) + myQueries.get(2) + "%",
                                        "%" + myQueries.get(2) + myQueries.get(1) + myQueries.get(0) + "%" + myQueries.get(3),
                                        "%" + myQueries.get(1) + myQueries.get(0) + myQueries.get(2) + "%" + myQueries.get(3),
                                        "%" + myQueries.get(0) + myQueries.get(2) + myQueries.get(1) + "%" + myQueries.get(3),
                                        "%" + myQueries.get(1) + myQueries.get(2) + myQueries.get(0) + "%" + myQueries.get(3),
                                        "%" + myQueries.get(2) + myQueries.get(0) + myQueries.get(1) + "%" + myQueries.get(3)}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                    }
                } else {
                    // Used for zero words or five and more words. It falls back to a substring
                    // match of the whole lower-cased or capitalized query, with underscores
                    // standing in for spaces.
                    sparseArray = dbManager.select(columns, "msa_search LIKE ? OR "
                                    + "msa_search LIKE ?"
                            ,
                            new String[]{"%" + lowerQuery + "%", "%" + newQuery + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
                }
            } else {
                // Older schemas have no msa_search column, so the query, as given to this method,
                // is matched inside msa_address.
                columns = new String[]{"latitude", "longitude", "msa_address"};
                sparseArray = dbManager.select(columns, "msa_address LIKE ? OR "
                                + "msa_address LIKE ?"
                        ,
                        new String[]{"%" + query + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);
            }

        } else {
            // Without the address table, the markers table's own address column is searched, and
            // full marker rows come back instead of address rows.
            columns = new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "address"};
            sparseArray = markersDb.select(columns, "address LIKE ? OR "
                            + "address LIKE ?"
                    ,
                    new String[]{"%" + query + "%"}, null, null, null, OFFLINE_ADDRESS_LIMIT);

        }

        // Both handles are closed on every path, after the query has run.
        dbManager.closeDatabase();
        markersDb.closeDatabase();
        return sparseArray;
    }

    /**
     * Full-text address search. Every word gets a trailing * and the words are joined by spaces,
     * so "nevsky 28" becomes "nevsky* 28*". The MATCH then requires a prefix match for each word,
     * in any order. Up to SEARCH_BY_NAME_LIMIT rows are returned. The query needs at least one
     * word, since get(0) is read.
     */
    final SparseArray<HashMap<String, String>> searchByAddressOfflineVirtualTableExisting(String query, AddressSearchVirtualDb addressSearchVirtualDb) {
        ArrayList<String> myQueries = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= " + myQueries);

        String[] queryValues = {myQueries.get(0) + "*"};
        for (int i = 1; i < myQueries.size(); i++) {
            queryValues[0] = queryValues[0] + " " + myQueries.get(i) + "*";
        }

        Log.d(LOG_TAG, "queryValues= " + queryValues[0]);

        return addressSearchVirtualDb.select(new String[]{"latitude", "longitude", "msa_address"}, "msa_search MATCH ?",
                queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Full-text name search. It uses the single OR expression of quoted case-variant phrases from
     * getQueryValuesByWords, so the words must appear in the typed order, and the last word may be
     * a prefix.
     */
    final SparseArray<HashMap<String, String>> searchByNameWithVirtualTable(String query, final MarkersVirtualDb markersVirtualDb) {
        Log.d(LOG_TAG, "Search by name. Virtual table existing");
        String[] columns = new String[]{"latitude", "longitude", "name", "server_id"};
        ArrayList<String> myQueries = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= " + myQueries);

        String[] queryValues = getQueryValuesByWords(myQueries, true); //получаем значения для всех возможных вариантов написания слова
        for (String queryValue : queryValues)
            Log.d(LOG_TAG, "queryValues= " + queryValue);

        return markersVirtualDb.select(columns, "name MATCH ?",
                queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * LIKE name search on the plain markers table. One "name LIKE ?" is built per pattern, so a
     * one-word query gives three OR-ed placeholders and a longer query gives four. SQLite's LIKE
     * folds case only for ASCII letters by default, so the case variants are what let Cyrillic
     * names match in different capitalizations.
     */
    final SparseArray<HashMap<String, String>> searchByNameNoVirtualTable(String query, final MarkersDb markersDb) {
        Log.d(LOG_TAG, "Search by name. No virtual table");
        String[] columns = new String[]{"latitude", "longitude", "name", "server_id"};
        ArrayList<String> myQueries = separateQueryByWords(query);
        Log.d(LOG_TAG, "queryByWords= " + myQueries);

        String[] queryValues = getQueryValuesByWords(myQueries, false); //получаем значения для всех возможных вариантов написания слова
        for (String queryValue : queryValues)
            Log.d(LOG_TAG, "queryValues= " + queryValue);

        String keyQuery = "name LIKE ?";
        for (int i = 1; i < queryValues.length; i++) {
            keyQuery += " OR name LIKE ?";
        }
        Log.d(LOG_TAG, "keyQuery= " + keyQuery);

        return markersDb.select(columns, keyQuery,
                queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Unlike searchByNameWithVirtualTable, each word is prefix-matched separately and in no fixed
     * order. For example, "square red" becomes "square* red*" and can still match "Red Square". No
     * case variants are built here.
     */
    final SparseArray<HashMap<String, String>> searchByNameWithVirtualTableAngloSaks(String query, final MarkersVirtualDb markersVirtualDb) {
        Log.d(LOG_TAG, "Search by name for anglosaks. Virtual table existing");
        String[] columns = new String[]{"latitude", "longitude", "name", "server_id"};

        ArrayList<String> myQueries = separateQueryByWords(query);

        Log.d(LOG_TAG, "queryByWords= " + myQueries);

        String queryValue = myQueries.get(0) + "*";
        for (int i = 1; i < myQueries.size(); i++) {
            queryValue = queryValue + " " + myQueries.get(i) + "*";
        }

        Log.d(LOG_TAG, "queryValues= " + queryValue);

        String[] queryValues = {queryValue};

        return markersVirtualDb.select(columns, "name MATCH ?",
                queryValues, null, null, null, SEARCH_BY_NAME_LIMIT);
    }

    /**
     * Splits the query on spaces. A space is dropped only when it ends a non-empty word; otherwise
     * it is kept as part of the next word. Traces: "a  b" gives ["a", " b"], "  " gives [" "], and
     * "" gives an empty list. An empty list makes the callers' get(0) throw, so callers need a
     * non-empty query.
     */
    private ArrayList<String> separateQueryByWords(String query) {
        String tempQuery;
        char[] querySymbols = query.toCharArray();
        tempQuery = "";
        ArrayList<String> myQueries = new ArrayList();
        for (char letter : querySymbols) {
            if (letter == ' ' && !tempQuery.equals("")) {
                myQueries.add(tempQuery);
                tempQuery = "";
            } else {
                tempQuery += letter;
            }
        }
        if (!tempQuery.equals(""))
            myQueries.add(tempQuery);

        return myQueries;
    }




    /**
     * Rebuilds the result rows, but only while the search view is open. Each call first empties
     * the container, so rows are never duplicated.
     */
    private void setAdapter() {
        Log.d(LOG_TAG, "setAdapter");

        if (!easyMapActivity.easyMapToolbarSearch.isSearchClosed) {
            easyMapActivity.searchResultsContainer.removeAllViews();
            easyMapActivity.searchResultsContainer.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(easyMapActivity);
            // The check uses pointItems, but the rows themselves are read from the EasySearchDb
            // table.
            if (pointItems != null && pointItems.size() > 0) {
                Resources r = easyMapActivity.getResources();
                DisplayMetrics dm = r.getDisplayMetrics();
                int height = dm.heightPixels;
                float density = dm.density;
                // Converts the screen height to dp, subtracts 50, and allows 60 dp per row. For
                // example, 1920 px at density 3.0 gives 640 dp, then 590, then 9 rows.
                float pixel = height / density;
                float searchResultHeight = pixel - 50;
                int searchResultHeightInt = (int) searchResultHeight;
                int listSizeWeCanHold = searchResultHeightInt / 60;

                EasySearchDb easySearchDb = new EasySearchDb(easyMapActivity);
                // Rows are read in _id order, so they appear in the order they were stored. Only
                // the first listSize rows are shown.
                SparseArray<HashMap<String, String>> result = easySearchDb.select(easySearchDb.columns, "_id ASC");
                easySearchDb.closeDatabase();

                int listSize;
                if (result.size() > listSizeWeCanHold) {
                    listSize = listSizeWeCanHold;
                } else {
                    listSize = result.size();
                }
                for (int i = 0; i < listSize; i++) {
                    View view = inflater.inflate(R.layout.action_bar_search, easyMapActivity.searchResultsContainer, false);
                    TextView textViewSearchItem = (TextView) view.findViewById(R.id.action_bar_search_tv);

                    ImageView imageViewCenter = (ImageView) view.findViewById(R.id.action_bar_search_icon);

                    HashMap<String, String> data = result.get(i);
                    String mapId = data.get("map_id");
                    String name = data.get("name");
                    String address = data.get("address");
                    String latitude = data.get("latitude");
                    String longitude = data.get("longitude");
                    String serverId = data.get("server_id");
                    String isHistory = data.get("is_history");


                    Log.d(LOG_TAG, "isHistory= " + isHistory);

                    // is_history, map_id, name and address must be non-null, because equals is
                    // called on each of them. The history icon takes priority, then the layers
                    // icon for category rows, then the place icon.
                    if (isHistory.equals("1")) {
                        imageViewCenter.setImageDrawable(easyMapActivity.getResources().getDrawable(R.drawable.ic_history_grey600_24dp));
                    } else {
                        if (!mapId.equals("")) {
                            imageViewCenter.setImageDrawable(easyMapActivity.getResources().getDrawable(R.drawable.ic_layers_grey600_24dp));
                        } else
                            imageViewCenter.setImageDrawable(easyMapActivity.getResources().getDrawable(R.drawable.ic_place_grey600_24dp));
                    }

                    // The label falls back from name to address, and then to "latitude,longitude"
                    // when both are empty.
                    if (!name.equals("")) {
                        textViewSearchItem.setText(name);
                    } else {
                        if (!address.equals("")) {
                            textViewSearchItem.setText(address);
                        } else textViewSearchItem.setText(latitude + "," + longitude);

                    }

                    // The listener receives every stored value of the row, so a tap can be handled
                    // without reading the table again.
                    view.setOnClickListener(new SearchResultClickListener(this, serverId, name, address, latitude, longitude, mapId));
                    easyMapActivity.searchResultsContainer.addView(view);
                }
            } else {
                Log.d(LOG_TAG, "No results");
            }
        }
    }


    /**
     * Old rows are deleted synchronously on the calling thread before SaveSearchResultsTask
     * starts. New results therefore never mix with the previous search's rows.
     */
    protected void savePointsToDb(boolean searchByAddress) {
        Log.d(LOG_TAG, "savePointsToDb");
        clearDatabase();
        AsyncTask<Void, Void, Void> task = new SaveSearchResultsTask(this, searchByAddress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }
    }

    protected void clearDatabase() {
        EasySearchDb easySearchDb = new EasySearchDb(easyMapActivity);
        // deleteAll runs only when ensureTableExists reports the table; the handle is closed in
        // either case.
        boolean tableExists = easySearchDb.ensureTableExists();
        if (tableExists) {
            easySearchDb.deleteAll();
        }
        easySearchDb.closeDatabase();
    }

    /**
     * Hides the loader, empties the rows and clears the in-progress flag, then starts any query
     * that arrived meanwhile. startSearch clears pointItems synchronously, so when a query is
     * pending, the setAdapter call that follows sees an empty list and draws nothing. The list
     * then stays blank until the restarted search finishes.
     */
    protected void searchFinished() {
        Log.d(LOG_TAG, "searchFinished");
        easyMapActivity.easyMapToolbarSearch.loader.setVisibility(View.GONE);
        easyMapActivity.searchResultsContainer.removeAllViews();
        isSearchInProgress = false;
        if (easyMapActivity.tempQuery != null) {
            Log.d(LOG_TAG, "New query= " + easyMapActivity.tempQuery);
            startSearch(easyMapActivity.tempQuery);
            easyMapActivity.tempQuery = null;
        }
        setAdapter();

    }

    final void searchByCoordinates(String query) {
        // Commas become dots, so decimal-comma input parses: "59,93 30,33" becomes "59.93 30.33".
        char[] querySymbols = query.replaceAll(",", ".").toCharArray();
        String latitude = "";
        String longitude = "";
        Boolean space = false;
        // Characters before the first space form the latitude; that space and everything after it
        // form the longitude. parseDouble ignores the leading space, giving 59.93 and 30.33. Any
        // extra part, as in "59.93 30.33 x", makes the longitude parse fail.
        for (char letter : querySymbols) {
            if (letter == ' ') {
                space = true;
            }
            if (space == false) {
                latitude += letter;
            } else {
                longitude += letter;
            }
        }
        double lat = -1;
        double lng = -1;

        try {
            lat = Double.parseDouble(latitude);
        } catch (NumberFormatException nfe) {

        }
        try {
            lng = Double.parseDouble(longitude);
        } catch (NumberFormatException nfe) {

        }

        // -1 marks a value that did not parse, so a coordinate of exactly -1 is also treated as a
        // failure, and no point is added.
        if (lat != -1 && lng != -1) {
            PointItem pointItem = new PointItem();
            pointItem.setLatitude(lat);
            pointItem.setLongitude(lng);
            pointItems.add(pointItem);
        }
        // Whether or not a point was added, the original query, with its commas intact, also goes
        // to the address search.
        startSearchByAddress(query);
    }


    /**
     * Hands a geocoder response string and its geoCoderType to ParseAddressResultTask, which
     * parses it off the UI thread into PointItem objects.
     */
    public void parseAddressJson(String result, int geoCoderType) {
        AsyncTask<Void, Void, ArrayList<PointItem>> task = new ParseAddressResultTask(this, result, geoCoderType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }
    }

}
