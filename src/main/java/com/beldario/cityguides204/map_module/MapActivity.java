/*
 * Map screen for a category of points, or for a single point when serverId is set, with an
 * optional text search. getAllMarkers shows or hides the search banner, reads the schema version
 * to pick the columns the user database offers, and loads points from one of two databases into
 * the inherited data field. setMyAdapter then sorts that data by distance from the given location
 * into a MarkersAdapter, and onResume re-sorts it with the last location. Info-window calls are
 * forwarded to infoWindowHelper when it exists.
 */
package com.beldario.cityguides204.map_module;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.database.VersionDbHelper;
import com.beldario.cityguides204.helper.Settings;

import java.util.HashMap;

public class MapActivity extends SuperMapActivity {
    final String LOG_TAG = "MapActivity";
    public final String MAP_TYPE = "Normal";

    /**
     * Location from the last setMyAdapter call, reused by onResume when re-sorting.
     */
    protected Location lastLocation;
    /**
     * Null until setMyAdapter finds data and a list view; onResume refreshes the list only after
     * that.
     */
    protected MarkersAdapter markersAdapter;

    public MapActivity() {
        mapType = "Normal";
    }

    @Override
    public void setTag() {
        // The title extra, when present, becomes TAG; otherwise a fixed name is used.
        String title = getIntent().getStringExtra("title");
        if(title != null)
            TAG = title;
        else
            TAG = "MapActivity";
    }

    /**
     * Empty: this screen sets no action bar title here.
     */
    @Override
    public void setActionBarTitle() {
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        boolean isExistQuery = false;

        // Show the active text query, if any
        {
            // Three cases: no query hides the banner; a query with the banner views not yet
            // created still counts as a search; otherwise the banner shows the text and is brought
            // above the map.
            if(textQuery == null || textQuery.equals("")) {
                if(textQueryLayout != null) {
                    textQueryLayout.setVisibility(View.GONE);
                }
            } else if(textQueryTv == null || textQueryLayout == null) {
                isExistQuery = true;
            } else {
                textQueryTv.setText(textQuery);
                isExistQuery = true;
                textQueryLayout.setVisibility(View.VISIBLE);
                textQueryLayout.bringToFront();
            }
        }

        // Working with db
        {
            String dbFileName = new Settings().getDbFileName(this, LOG_TAG);
            DbManager versionDbHelper = new VersionDbHelper(this, dbFileName);
            // Stays 0 when the version table is missing or empty, which selects the shorter column
            // list below.
            int sqliteVersion = 0;
            if(versionDbHelper.ensureTableExists()) {
                SparseArray<HashMap<String,String>> versionRes = versionDbHelper.select(
                        new String[]{"sqlite"});
                // Row 0's sqlite value is parsed as an int and throws if it is not numeric.
                if(versionRes != null && versionRes.size()!=0)
                    sqliteVersion = Integer.valueOf(versionRes.get(0).get("sqlite"));
            }
            versionDbHelper.closeDatabase();
            String[]  selectColumns = null;
            // Versions above 1 add the author, rating and website columns; 0 or 1 also sends an
            // analytics error event.
            if(sqliteVersion > 1)
                selectColumns = new String[] {
                        "latitude", "longitude" , "name" ,"icon_url" , "server_id" , "more_info_url",
                        "favorite", "id", "map_id", "map_name", "descriptionAuthor", "website", "ratingPlus", "ratingMinus", "author" };
            else {
                sendEvent("errors", "user db version", "<=1");
                selectColumns = new String[] {
                    "latitude", "longitude" , "name" ,"icon_url" , "server_id" , "more_info_url",
                    "favorite", "id", "map_id", "map_name"};
            }

            DbManager markersDb = new MarkersDb(this, dbFileName);

            // MarkersDbHelper is queried first when serverId is set, falling back to MarkersDb
            // with the version-dependent columns when it returns no rows.
            DbManager markersDbHelper = new MarkersDbHelper(this);
            String[] versionSelectColumns = new String[] {
                    "latitude", "longitude" , "name" ,"icon_url" , "server_id" , "more_info_url",
                    "favorite", "id", "map_id", "map_name", "recommended", "description" };
            // Opened without a map id (the main menu's search), every category is searched.
            boolean isAllMaps = mapId == null || mapId.equals("");

            if(serverId != null) {
                data = markersDbHelper.select(versionSelectColumns, "server_id=?",
                        new String[]{serverId}, null, null, "id", null);
                if (data.size() == 0) {
                    data = markersDb.select(selectColumns, "server_id=?",
                            new String[]{serverId}, null, null, "id", null);
                }
            } else if(isExistQuery) {
                // Searches the query as typed and with its first letter capitalised, e.g. "park"
                // matches names containing "park" or "Park"; substring(0, 1) needs a non-empty
                // query, which isExistQuery ensures.
                String uChar = textQuery.substring(0, 1).toUpperCase();
                String capitalizedQuery = uChar + textQuery.substring(1);

                // The search and category branches request versionSelectColumns from MarkersDb
                // whatever sqliteVersion is.
                data = markersDb.select(versionSelectColumns, (isAllMaps ? "" : "map_id=? AND ") +
                        "(name LIKE ? OR name LIKE ?)", isAllMaps ? new String[]{"%"+textQuery+"%", "%"+capitalizedQuery+"%"}
                        : new String[]{mapId, "%"+textQuery+"%", "%"+capitalizedQuery+"%"}, null, null, "id", null);
            } else {
                // All points in the current map category, ordered by id; an empty result is
                // reported as an analytics error with the app id.
                data = markersDb.select(versionSelectColumns, isAllMaps ? null : "map_id=?",
                        isAllMaps ? null : new String[]{mapId}, null, null, "id", null);
                if (data.size() == 0) {
                    String appId = new Settings().getAppId(this);
                    sendEvent("errors", "no points in category", appId);
                }
            }
            // Both databases are closed before returning; the rows stay in the inherited data
            // field.
            markersDb.closeDatabase();
            markersDbHelper.closeDatabase();
        }

        return data;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_listview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.map_favorite_list_action_bar_search:
                // The search action opens the text-query dialog and consumes the event; other
                // items go to the base class.
                showTextQueryDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("MapActivity", "onResume");
        if(markersAdapter!=null) {
            log.info("Refresh ListView");
            // Uses the location from the last setMyAdapter call, so distances after returning keep
            // the same origin.
            MarkersSorted[] sortedData = mapHelper.sortData(lastLocation, data);
            markersAdapter.refreshListView(sortedData);
        }
    }

    @Override
    protected void setMyAdapter(Location location, CircleView circleView, CircleSmallView circleSmallView) {
        lastLocation = location;

        Log.d("MapActivity", "data.size()= " + (data != null ? data.size() : null));
        // With no rows nothing changes; with points, the circles switch to big circle 1 before the
        // list is filled.
        if(data != null) {
            if(data.size() > 0) {
                hideCircles();
                showBigCircle(1);

                // The adapter is built only when the list view exists, so markersAdapter can stay
                // null even with data.
                if(lv != null) {
                    MarkersSorted[] sortedData = mapHelper.sortData(lastLocation, data);
                    markersAdapter = new MarkersAdapter(this, sortedData, circleView, circleSmallView);
                    lv.setAdapter(markersAdapter);
                }
            }
        }
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return markersAdapter;
    }

    @Override
    protected void hideInfoWindow() {
        // When infoWindowHelper is null, hiding and showing do nothing.
        if(infoWindowHelper != null)
            infoWindowHelper.hideInfoWindow();
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> item, View mapView, GoogleMap googleMap) {
        if(infoWindowHelper != null)
            infoWindowHelper.showInfoWindow(item, mapView, googleMap);
    }
}
