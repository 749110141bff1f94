/*
 * Runs the main easy-map screen. It shows a list of map categories or markers next to a map, a
 * toolbar search with live suggestions, and a right drawer for building routes and downloading
 * offline routing data. Marker data comes from one of three sources, picked by flags: favorites
 * from the user database, saved search results, or the main markers database filtered by server id
 * or map id. The loaded rows are kept in the shared data field, so the list adapter, onResume and
 * onActivityResult can re-sort the same rows by the last known location. Route requests switch to
 * the offline map fragment, load its graph storage and start a background route thread. Address
 * search sends a geocoding request to the Yandex or Bing service, chosen by the stored start
 * language and the device language.
 */
package com.beldario.cityguides204.map_module.easymap;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.EasySearchDb;
import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.database.MapListFirstDb;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.database.VersionDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.BingKeys;
import com.beldario.cityguides204.helper.DownloadHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.MyTaskGet;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.CircleSmallView;
import com.beldario.cityguides204.map_module.CircleView;
import com.beldario.cityguides204.map_module.MarkersAdapter;
import com.beldario.cityguides204.map_module.RoutingHelper;
import com.beldario.cityguides204.map_module.SearchPoiCategoriesAdapter;
import com.beldario.cityguides204.map_module.SuperMapActivity;
import com.beldario.cityguides204.menu.DownloadButton;
import com.beldario.cityguides204.start.StartActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class EasyMapActivity extends SuperMapActivity{

    /**
     * Read-only map type label for this screen.
     */
    public final String MAP_TYPE = "Normal";
    LinearLayout searchResultsContainer;
    EasyMapToolbarSearch easyMapToolbarSearch;
    public EasyMapSearchHelper easyMapSearchHelper;

    View upButtonContainer;
    public LinearLayout upButton;
    public MarkersAdapter markersAdapter;
    private Location lastLocation;
    /**
     * Minimum query length that starts a live search. Shorter text shows the default list without
     * a query.
     */
    final int LIVE_SEARCH_CHAR_LIMIT = 3;
    /**
     * Request code for the route point-saving result, checked in onActivityResult to refresh the
     * marker list.
     */
    public final int SAVE_POINT_IN_ROUTE = 5444;

    /**
     * When true, getAllMarkers loads favorites instead of search results or database markers.
     * getAllMarkersFromFavorite resets it when no favorites exist.
     */
    public boolean isGetMarkersFromFavorites;
    /**
     * Set by searchPressFromKeyboard so getAllMarkers loads the saved search results. Favorites
     * take priority when both flags are set.
     */
    protected boolean isGetMarkersFromSearch;

    /**
     * Options menu kept from onCreateOptionsMenu so later code can reach its items.
     */
    protected Menu menu;


    /**
     * Holds the latest text typed while a search was still running, because no new search is
     * started then.
     */
    protected String tempQuery;

    /**
     * Selected top-level category id. Null means setCatalog shows the top-level list.
     */
    public String mapIdFirst = null;


    /**
     * Main database file name, resolved once in onCreate and used by every markers and version
     * query.
     */
    String mainDbFileName = "";

    final String LOG_TAG="EasyMapActivity";

    @Override
    public void setTag(){
        this.TAG=TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the rest of setup, so the start screen is launched first when the intent
        // asks for it.
        startStartActivity();

        mainDbFileName =
                new Settings().getDbFileName(this, "EasyMapActivity");

        easyMapSearchHelper = new EasyMapSearchHelper(this);

        searchResultsContainer = (LinearLayout)findViewById(R.id.easy_map_search_results_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.bringToFront();
        setSupportActionBar(toolbar);
        // Creates mDrawerToggle here, because onPostCreate and onConfigurationChanged call it
        // without a null check.
        setHomeButtonToActionBar(toolbar);

        easyMapToolbarSearch=new EasyMapToolbarSearch(this, toolbar);

        // Gaining focus with no search running shows the no-query results, so the user sees
        // suggestions before typing.
        easyMapToolbarSearch.toolbarSearchView.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b && !easyMapSearchHelper.isSearchInProgress) {
                    easyMapSearchHelper.startSearchNoQuery();
                }
            }
        }
        );

        easyMapToolbarSearch.toolbarSearchView.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(
                    TextView textView,
                    int keyCode,
                    KeyEvent keyEvent
            ) {
                // Returns true only for the keyboard search action, which consumes it. Other
                // editor actions go on to default handling.
                boolean isSearchPressed = false;

                if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
                    sendEvent("easy search","search press","loads");
                    // The true argument is passed to the search helper when the user presses
                    // search.
                    easyMapSearchHelper.savePointsToDb(true);
                    isSearchPressed=true;
                }

                return isSearchPressed;
            }
        }
        );

        easyMapToolbarSearch.toolbarSearchView.addTextChangedListener(
                new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {}
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Example: typing "caf" (3 characters) starts a live search for "caf". Deleting
                // back to "ca" shows the no-query list instead. Typing while a search runs only
                // records the text.
                if (charSequence.toString().length() >= LIVE_SEARCH_CHAR_LIMIT) {
                    if (!easyMapSearchHelper.isSearchInProgress) {
                        easyMapSearchHelper.startSearch(charSequence.toString());
                    } else {
                        tempQuery = charSequence.toString();
                    }
                } else {
                    if (!easyMapSearchHelper.isSearchInProgress) {
                        easyMapSearchHelper.startSearchNoQuery();
                    }
                }
            }

        }
        );

        LayoutInflater inflater =(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // The up button layout is inflated against lv without attaching it. setMyAdapter later
        // adds it as a list header once.
        upButtonContainer = inflater.inflate(R.layout.up_button, lv, false);
        upButton = (LinearLayout) upButtonContainer.findViewById(R.id.up_button_layout);

        // Last in onCreate, because the drawer setup uses the preference, location and tracker
        // objects and the title color prepared earlier.
        setRightDrawer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_bar_search,menu);

        // Stored so other code can reach menu items after inflation.
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item. If it handles the home button, the
        // switch below is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
                && mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_bar_search:
                easyMapToolbarSearch.displaySearchView(true);
                break;
            case R.id.action_bar_favorites:
                // Switching to favorites only sets the flag. The actual load happens when the
                // fragments refresh and call getAllMarkers.
                isGetMarkersFromFavorites = true;
                refreshAllPossibleFragments();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Fills the list with map categories in up to two levels. If the first-level table exists and
     * no category is chosen, it shows top-level entries with the up button hidden. After a
     * category is chosen, it shows only the maps with that map_id_first and shows the up button.
     * Without a first-level table, it shows all maps in a flat list. Every level is sorted by
     * map_name.
     */
    public void setCatalog(){
        hideCircles();
        mapListViewFragment.hideNoItemText();

        String dbFileName = new Settings().getDbFileName(this, "EasyMapActivity");
        SearchPoiCategoriesAdapter adapter;
        MapListFirstDb mapListFirstDb = new MapListFirstDb(this, dbFileName);
        SparseArray<HashMap<String,String>> data;

        if (mapListFirstDb.hasTable()) {
            if (mapIdFirst == null) {
                upButton.setVisibility(View.GONE);

                String[] columns = {"map_id", "map_name"};
                data = mapListFirstDb.select(columns, "map_name ASC");
                mapListFirstDb.closeDatabase();

                // The true flag marks top-level entries for the adapter. Every other branch passes
                // false.
                adapter = new SearchPoiCategoriesAdapter(this, data, true);
            } else {
                upButton.setVisibility(View.VISIBLE);

                MapListDb mapListDb = new MapListDb(this, dbFileName);
                String[] columns = {"map_id", "map_name"};
                data = mapListDb.select(
                        columns, "map_id_first=?", new String[]{mapIdFirst}, "map_name ASC");

                mapListDb.closeDatabase();
                adapter = new SearchPoiCategoriesAdapter(this, data, false);
            }
        } else {
            upButton.setVisibility(View.GONE);

            MapListDb mapListDb = new MapListDb(this, dbFileName);
            String[] columns = {"map_id", "map_name"};
            data = mapListDb.select(
                    columns, "map_name ASC");

            mapListDb.closeDatabase();
            adapter = new SearchPoiCategoriesAdapter(this, data, false);
        }

        lv.setDividerHeight(1);
        lv.setAdapter(adapter);
    }

    /**
     * Shows the marker list for the current data sorted by distance from lastLocation. The small
     * circle appears only when there is more than one marker. The up button stays visible so the
     * user can go back to the catalog.
     */
    private void setMarkersAdapter(){
        showBigCircle(1);
        if (this.data != null && this.data.size() > 1) {
            showFirstSmallCircle(1);
        }

        markersAdapter = new MarkersAdapter(
                this,
                mapHelper.sortData(lastLocation, this.data),
        null,
        null);

        upButton.setVisibility(View.VISIBLE);
        lv.setAdapter(markersAdapter);
    }

    @Override
    protected BaseAdapter getMarkersAdapter(){
        return markersAdapter;
    }

    /**
     * Resets the current selection before a new source is loaded. Each non-null id is first copied
     * into its Old field, so a second clear with nulls keeps the earlier saved values. It also
     * drops the marker adapter and the favorites and search flags.
     */
    public void clearParameters(){
        markersAdapter = null;

        if (serverId != null) {
            serverIdOld = serverId;
        }
        if (mapId != null) {
            mapIdOld = mapId;
        }
        if (mapIdFirst != null) {
            mapIdFirstOld = mapIdFirst;
        }

        setServerId(null);
        setMapId(null);
        mapIdFirst = null;
        isGetMarkersFromFavorites = false;
        isGetMarkersFromSearch = false;
    }

    /**
     * Picks the marker source in priority order: favorites, then search results, then the main
     * database. For a server id it looks in the user database first and falls back to the main
     * database when that gives no rows. For a map id it uses only the main database. Without
     * either id, the existing data is returned unchanged. If the markers table is missing, it
     * returns null and leaves this.data untouched.
     */
    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        Log.d(LOG_TAG, "getAllMarkers");
        Log.d(LOG_TAG, "isGetMarkersFromFavorites = " + isGetMarkersFromFavorites);
        SparseArray<HashMap<String, String>> data = null;


        if (this.isGetMarkersFromFavorites) {
            this.data = this.getAllMarkersFromFavorite();
            data = this.data;
        } else if (this.isGetMarkersFromSearch) {
            this.data = this.getAllMarkersFromSearchToMap();
            data = this.data;
        } else {
            String[] columns = this.getColumns();

            MarkersDb markersDb = new MarkersDb(this, mainDbFileName);
            if(markersDb.hasTable()){
                MarkersDbHelper markersDbHelper = new MarkersDbHelper(this);

                String[] baseColumns = new String[] {
                        "latitude",
                        "longitude",
                        "name",
                        "icon_url",
                        "server_id",
                        "more_info_url",
                        "favorite",
                        "id",
                        "map_id",
                        "map_name"
                };

                if (serverId != null) {
                    // The user database is queried with the fixed base column list. The main
                    // database uses getColumns, which may add extra columns.
                    this.data = markersDbHelper.select(baseColumns, "server_id=?", new String[]{serverId}, null, null, "id", null);
                    if (this.data.size() == 0) {
                        this.data = markersDb.select(columns, "server_id=?", new String[]{serverId}, null, null, "id", null);
                    }
                } else {
                    if (mapId != null) {
                        this.data = markersDb.select(columns, "map_id=?", new String[]{mapId}, null, null, "id", null);
                    }
                }
                markersDbHelper.closeDatabase();
                data = this.data;
            }
            markersDb.closeDatabase();
        }

        return data;
    }

    /**
     * Picks the columns for the main markers table by the "sqlite" value in its version table.
     * Example: a stored value of "2" gives the 16 extended columns. A missing table or no rows
     * leaves the version at 0 and gives the 10 base columns. Only the first version row is read.
     */
    private String[] getColumns() {
        int sqliteVersion = 0;
        VersionDbHelper versionDbHelper = new VersionDbHelper(this, this.mainDbFileName);
        if (versionDbHelper.ensureTableExists()) {
            SparseArray<HashMap<String, String>> versionDbData = versionDbHelper.select(
                    new String[]{"sqlite"});

            if (versionDbData != null && versionDbData.size() != 0) {
                sqliteVersion = Integer.valueOf(versionDbData.get(0).get("sqlite"));
            }
        }

        versionDbHelper.closeDatabase();

        String[] columns;
        if (sqliteVersion > 1) {
            columns = new String[]{
                    "latitude",
                    "longitude",
                    "name",
                    "icon_url",
                    "server_id",
                    "more_info_url",
                    "favorite",
                    "id",
                    "map_id",
                    "map_name",
                    "descriptionAuthor",
                    "website",
                    "ratingPlus",
                    "ratingMinus",
                    "author",
                    "recommended"
            };
        } else {
            columns = new String[]{
                    "latitude",
                    "longitude",
                    "name",
                    "icon_url",
                    "server_id",
                    "more_info_url",
                    "favorite",
                    "id",
                    "map_id",
                    "map_name"
            };
        }

        return columns;
    }

    /**
     * Loads all rows marked favorite=1 from the user database, ordered by id, into the shared data
     * field. When none exist, it shows a toast and clears the favorites flag, so the next load
     * falls back to the normal source. The empty result is still returned.
     */
    protected SparseArray<HashMap<String, String>> getAllMarkersFromFavorite() {
        MarkersDbHelper markersDbHelper  = new MarkersDbHelper(this);
        String[] columns = new String[]{
                "latitude",
                "longitude",
                "name",
                "icon_url",
                "server_id",
                "more_info_url",
                "favorite",
                "id",
                "map_id",
                "map_name",
                "description"
        };
        data = markersDbHelper.select(
                columns,
                "favorite=?",
                new String[] { "1" },
                null,
                null,
                "id",
                null
        );

        markersDbHelper.closeDatabase();
        if (data.size() == 0) {
            Toast.makeText(this, getString(R.string.favorites_empty), Toast.LENGTH_LONG).show();
            isGetMarkersFromFavorites = false;
        }
        return data;
    }

    /**
     * Builds the map's point list from the saved search table. A row with a map_id expands into
     * every marker of that map from the main database. A row without one becomes a single point
     * with its internal keys removed and empty marker fields added, so it matches the marker
     * column layout. Keys are appended as the current size, which keeps indexes dense from 0, e.g.
     * two map rows of 3 markers each give keys 0 to 5.
     */
    private SparseArray<HashMap<String,String>> getAllMarkersFromSearchToMap() {
        SparseArray<HashMap<String,String>> dataArray = new SparseArray<HashMap<String, String>>();
        // The search view is closed before loading, so the map takes the screen.
        closeSearchView();
        EasySearchDb easySearchDb  = new EasySearchDb(this);
        SparseArray<HashMap<String,String>> data = easySearchDb.select(easySearchDb.columns);
        easySearchDb.closeDatabase();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> dataValue = data.get(i);
            String mapId = dataValue.get("map_id");
            if (mapId != null && !mapId.equals("")) {
                MarkersDb markersDb = new MarkersDb(this, mainDbFileName);
                String[] columns = this.getColumns();
                SparseArray<HashMap<String, String>> selectInMarkerDb = markersDb.select(
                        columns,
                        "map_id=?",
                        new String[]{mapId},
                        null,
                        null,
                        "id",
                        null
                );

                markersDb.closeDatabase();
                for (int k = 0; k < selectInMarkerDb.size(); k++) {
                    dataArray.append(dataArray.size(), selectInMarkerDb.get(k));
                }
            } else {
                dataValue.remove("_id");
                dataValue.remove("is_history");
                dataValue.put("icon_url", "");
                dataValue.put("more_info_url", "");
                dataValue.put("favorite", "");
                dataValue.put("map_name", "");
                dataArray.append(dataArray.size(), dataValue);
            }
        }

        if (dataArray.size() == 0) {
            // The analytics event tells an empty result from a non-empty one.
            sendEvent("easy search","finished search failed", "all points on map");
        } else {
            sendEvent("easy search","finished search success", "all points on map");
        }

        return dataArray;
    }

    public void setMapId(String mapId){
        this.mapId = mapId;
    }

    public void setServerId(String serverId){
        this.serverId = serverId;
    }

    public void closeSearchView() {
        easyMapToolbarSearch.displaySearchView(false);
    }

    /**
     * Starts a progress-watcher thread for the drawer's progress bar and puts the download button
     * into its cancel state.
     */
    public void registerFragmentProgressThread() {
        this.showProgressThread =
                downloadHelper.showProgress(progressBar, percentText, myDownloadButton, DownloadHelper.VECTOR_MAP);
        myDownloadButton.setType("cancel", 0);
    }

    /**
     * Prepares the drawer download button for this map's routing graph. The target folder is
     * external storage /mobotex/<map file name>-gh/, e.g. "city" gives mobotex/city-gh/.
     */
    public void readyToDownload() {
        Log.d(LOG_TAG, "readyToDownload");
        myDownloadButton.setType("startDownload", 0);
        File routingGraphFolder = new File(
                Environment.getExternalStorageDirectory() + "/mobotex/" + this.getMapFileName() +
                        "-gh/"
        );
        myDownloadButton.setClickAction(this, this, routingGraphFolder, tracker,true);
    }

    /**
     * Routing needs the offline map fragment. If it is absent or hidden, it is selected, the user
     * map type preference is saved as 2 and the fragment is replaced. The graph for the given
     * travel type is then loaded and the route is computed on a separate thread. Nothing starts if
     * the fragment reference is still null after the switch.
     */
    public void generateRoute(String type, double lat1, double lon1, double lat2, double lon2) {
        if (mapOsmForgeFragment == null || !mapOsmForgeFragment.isVisible()) {
            allocateOfflineMapButton();
            mapTrigger="offline_map";
            myPreferencesManager.saveIntPreferences("map_setting_type_user",2);
            replaceFragment();
        }

        if (mapOsmForgeFragment != null) {
            mapOsmForgeFragment.loadGraphStorage(type);
            EasyMapRouteThread easyMapRouteThread =
                    new EasyMapRouteThread(this, lat1, lon1, lat2, lon2);
            easyMapRouteThread.start();
        }
    }

    /**
     * Inserts a user-created point into the user markers database and returns its server id. An
     * empty or null server id is replaced by a random int as text, so the caller gets the id
     * actually stored. The name falls back to the address, then to an empty string. Null address
     * and coordinates are stored as empty strings. The point is marked favorite 0 and user_point
     * 1.
     */
    public String savePointInUserDb(
            String serverId,
            String name,
            String address,
            String lat,
            String lon
    ) {
        MarkersDbHelper markersDbHelper=new MarkersDbHelper(this);
        ContentValues contentValues=new ContentValues();
        if (serverId != null && !serverId.equals("")) {
            contentValues.put("server_id", serverId);
        } else {
            serverId = String.valueOf(new Random().nextInt());
            contentValues.put("server_id", serverId);
        }
        if (name != null && !name.equals("")) {
            contentValues.put("name", name);
        } else {
            if (address != null) {
                contentValues.put("name", address);
            } else {
                contentValues.put("name", "");
            }
        }
        contentValues.put("country", "");
        contentValues.put("city","");
        if(address!=null){
            contentValues.put("address",address);
        }else{
            contentValues.put("address","");
        }
        contentValues.put("icon_url", "");
        if(lat!=null){
            contentValues.put("latitude",lat);
        }else {
            contentValues.put("latitude", "");
        }
        if(lon!=null){
            contentValues.put("longitude",lon);
        }else{
            contentValues.put("longitude", "");
        }
        contentValues.put("more_info_url", "");
        contentValues.put("favorite", 0);
        contentValues.put("user_point", 1);
        contentValues.put("description", "");

        markersDbHelper.insert(contentValues);
        markersDbHelper.closeDatabase();

        return serverId;
    }

    /**
     * Order matters: clearParameters drops the old map and server ids before the search flag is
     * set, so the refresh loads only search results.
     */
    protected void searchPressFromKeyboard() {
        clearParameters();
        isGetMarkersFromSearch = true;
        refreshAllPossibleFragments();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-sorts the existing marker list on return, because the rows or the location may have
        // changed while paused.
        if(markersAdapter!=null){
            markersAdapter.refreshListView(mapHelper.sortData(lastLocation, this.data));
        }

        ActionBar actionBar = getSupportActionBar();
        TitleColorManager titleColorManager = new TitleColorManager(this);
        if (actionBar != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            actionBar.setBackgroundDrawable(new ColorDrawable(titleColorManager.getTitleColor()));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A new progress thread is started only when none is alive, so returning to the screen
        // never runs two watchers.
        if (!(this.showProgressThread != null && this.showProgressThread.isAlive())) {
            this.showProgressThread =
                    downloadHelper.showProgress(progressBar, percentText, myDownloadButton, DownloadHelper.VECTOR_MAP);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // The first chain handles the saved-point refresh and route generation. Missing extras
        // default to 0 coordinates.
        if (requestCode == SAVE_POINT_IN_ROUTE) {
            if(resultCode == RESULT_OK) {
                markersAdapter.refreshListView(mapHelper.sortData(lastLocation, this.data));
            }
        } else if (requestCode == 6546) {
            if (resultCode == RESULT_OK) {
                String type = data.getStringExtra("routingType");
                double lat1 = data.getDoubleExtra("startLat", 0);
                double lon1 = data.getDoubleExtra("startLng", 0);
                double lat2 = data.getDoubleExtra("endLat", 0);
                double lon2 = data.getDoubleExtra("endLng", 0);

                generateRoute(type, lat1, lon1, lat2, lon2);
            }
        }

        // A separate chain sets the route start or end point and its name in routingHelper from
        // the returned coordinates. Codes matching neither chain are ignored.
        if (requestCode == 464) {
            if (resultCode == RESULT_OK) {
                double lat = data.getDoubleExtra("latitude", 0);
                double lng = data.getDoubleExtra("longitude", 0);
                String name = data.getStringExtra("name");

                routingHelper.setStartCoordinates(lat, lng);
                routingHelper.setStartName(name);
            }
        } else if (requestCode == 741) {
            if (resultCode == RESULT_OK) {
                double lat = data.getDoubleExtra("latitude", 0);
                double lng = data.getDoubleExtra("longitude", 0);
                String name = data.getStringExtra("name");

                routingHelper.setEndCoordinates(lat, lng);
                routingHelper.setEndName(name);
            }
        }
    }



    /////Right Drawer
    RoutingHelper routingHelper;
    /**
     * Download button, progress bar and percent text are shared with the progress thread created
     * in registerFragmentProgressThread and onResume.
     */
    DownloadButton myDownloadButton;
    ProgressBar progressBar;
    TextView percentText;
    /**
     * Two mutually exclusive drawer panels. Only one is visible at a time, switched by the show
     * and hide download-button methods.
     */
    LinearLayout rightDrawerHaveMap, rightDrawerNoMap;
    Thread showProgressThread;

    ImageView carImage, footImage;
    /**
     * Travel mode. True means car. RoutingHelper reads it when a route is generated.
     */
    public boolean isByCar = true;

    /**
     * Ids saved by clearParameters before the current ones are cleared.
     */
    String mapIdOld;
    String serverIdOld;
    String mapIdFirstOld = null;

    /**
     * The drawer layout is added to mDrawer before any findViewById, so the drawer's views can be
     * found. The car and walk images must be assigned before allocateCar, which changes their
     * alpha.
     */
    private void setRightDrawer() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View drawerLayout = inflater.inflate(R.layout.get_directions_drawer, mDrawer, false);

        mDrawer.addView(drawerLayout);

        Button startPointButton = (Button) findViewById(R.id.get_directions_drawer_from);
        Button endPointButton = (Button) findViewById(R.id.get_directions_drawer_to);
        Button routeButton = (Button) findViewById(R.id.get_directions_drawer_generate);
        carImage = (ImageView) findViewById(R.id.get_directions_drawer_car);
        footImage = (ImageView) findViewById(R.id.get_directions_drawer_walk);

        carImage.setOnClickListener(new CarClickListener(this));
        footImage.setOnClickListener(new FootClickListener(this));

        allocateCar();

        routingHelper = new RoutingHelper(
                this, tracker, myPreferencesManager, myLocationManager,
                isByCar, startPointButton, endPointButton, routeButton
        );

        myDownloadButton =
                (DownloadButton) findViewById(R.id.get_directions_drawer_toolbar_download);
        myDownloadButton.setBackgroundColor(titleColor);

        progressBar = (ProgressBar) findViewById(R.id.get_directions_drawer_toolbar_progressbar);
        percentText = (TextView) findViewById(R.id.get_directions_drawer_toolbar_value);

        rightDrawerHaveMap =
                (LinearLayout) findViewById(R.id.get_directions_drawer_have_map);
        rightDrawerNoMap = (LinearLayout) findViewById(R.id.get_directions_drawer_toolbar);
    }

    /**
     * Highlights the selected mode with full alpha (255) and dims the other to 130. The travel
     * mode flag is updated to match.
     */
    final void allocateCar() {
        carImage.setAlpha(255);
        footImage.setAlpha(130);
        isByCar = true;
    }

    final void allocateFoot() {
        carImage.setAlpha(130);
        footImage.setAlpha(255);
        isByCar = false;
    }

    public void hideDownloadButtonOnRightDrawer() {
        rightDrawerNoMap.setVisibility(View.GONE);
        rightDrawerHaveMap.setVisibility(View.VISIBLE);
    }

    public void showDownloadButtonOnRightDrawer() {
        rightDrawerNoMap.setVisibility(View.VISIBLE);
        rightDrawerHaveMap.setVisibility(View.GONE);
    }

    /**
     * Opens the start screen on top of this one only when the launching intent sets
     * is_need_start_activity. A missing extra means false.
     */
    private void startStartActivity() {
        Intent intent = getIntent();
        boolean isNeedStartActivity = intent.getBooleanExtra("is_need_start_activity", false);
        if (isNeedStartActivity) {
            Intent intentStartActivity = new Intent(this, StartActivity.class);
            startActivity(intentStartActivity);
        }
    }

    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null) {
            infoWindowHelper.hideInfoWindow();
        }
    }

    @Override
    protected void showInfoWindow(
            HashMap<String, String> data, View mapView, GoogleMap map
    ) {
        // Circles are hidden only when an info window is actually shown.
        if (infoWindowHelper != null) {
            infoWindowHelper.showInfoWindow(data, mapView, map);
            hideCircles();
        }
    }

    /**
     * Records the location used for distance sorting. The up-button header is added only when the
     * list has no header yet, so repeated calls don't stack headers. Loaded markers go to the
     * marker list, otherwise the catalog is shown.
     */
    @Override
    protected void setMyAdapter(Location location, CircleView circleRed, CircleSmallView circleBlue) {
        Log.d(LOG_TAG, "setMyAdapter");
        lastLocation = location;

        if(lv!=null){
            upButton.setOnClickListener(new UpButtonClickListener(this));

            if(lv.getHeaderViewsCount()==0){
                lv.addHeaderView(upButtonContainer);
            }

            if(data!=null && data.size()>0){
                setMarkersAdapter();
            }else{
                setCatalog();
            }
        }
    }

    /**
     * The toolbar argument is unused. The toggle is tied only to the drawer and uses
     * action_settings for both open and close descriptions.
     */
    private void setHomeButtonToActionBar(Toolbar toolbar) {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.action_settings, R.string.action_settings);
        mDrawer.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void setActionBarTitle(){

    }

    /**
     * Geocodes a free-text address near the map center stored in preferences. The Yandex geocoder
     * is used when the stored start language is "ru" and the device language is ru or en, with
     * culture ru_RU or en_US. Otherwise the Bing Locations API is used with the device language as
     * culture. Both ask for at most 2 results. The query is URL-encoded as UTF-8, and the call
     * returns quietly if encoding fails.
     */
    protected void searchByAddress(String query) {
        MyPreferencesManager prefs = new MyPreferencesManager(this);

        String lat = prefs.loadStringPreferences("latitude_center");
        String lon = prefs.loadStringPreferences("longitude_center");

        String currentLang = Locale.getDefault().getLanguage();

        String uri;

        if (
                prefs.loadStringPreferences("start_default_language").equals("ru") &&
                        (currentLang.equals("ru") || currentLang.equals("en"))
                ) {
            String culture = "en_US";
            if (currentLang.equals("ru")) {
                culture = "ru_RU";
            }

            try {
                query = URLEncoder.encode(query, "utf-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }

            // Yandex takes the center as lon,lat in ll, while Bing below takes lat,lon in
            // userLocation.
            uri =
                    "http://geocode-maps.yandex.ru/1.x/?geocode=" + query +
                            "&format=json&ll=" + lon + "," + lat + "&spn=5,5&lang=" + culture +
                            "&results=2";

            // The tag string passed to MyTaskGet differs per service, so the Yandex and Bing
            // responses are told apart.
            MyTaskGet myTaskGet =
                    new MyTaskGet(this, "EasyMapActivity_Yandex");
            myTaskGet.execute(uri);
        } else {
            Log.d(LOG_TAG, "bing query = " + query);
            try {
                query = URLEncoder.encode(query, "utf-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }

            String bingKey = BingKeys.getKey();
            String culture = Locale.getDefault().getLanguage();
            uri =
                    "http://dev.virtualearth.net/REST/v1/Locations/?query=" + query + "&key=" +
                            bingKey + "&userLocation=" + lat + "," + lon + "&culture=" + culture +
                            "&maxResults=2";

            MyTaskGet myTaskGet =
                    new MyTaskGet(this, "EasyMapActivity_Bing");
            myTaskGet.execute(uri);
        }
    }
}
