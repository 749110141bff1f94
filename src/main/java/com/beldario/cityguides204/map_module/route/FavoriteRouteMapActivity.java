/*
 * Map screen of this app's favourite markers in the "Editable" mode, where each listed marker can
 * be added to the route passed as the "route_id" extra. getAllMarkers fills the shared data field
 * from the markers database. setMyAdapter builds a FavoriteRouteAdapter over data sorted by
 * distance from the last location, and onResume re-sorts the same data into the existing adapter.
 * Info windows are also given routeId.
 */
package com.beldario.cityguides204.map_module.route;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.database.VersionDbHelper;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.CircleSmallView;
import com.beldario.cityguides204.map_module.CircleView;
import com.beldario.cityguides204.map_module.SuperMapActivity;

import java.util.HashMap;

public class FavoriteRouteMapActivity extends SuperMapActivity {

    final String LOG_TAG = "FavoriteRouteMapAc-ty";
	public final String MAP_TYPE = "Editable";
    private FavoriteRouteAdapter markersAdapter;
    private Location lastLocation;
	String routeId;

    @Override
    public void setTag() {
        TAG = LOG_TAG;
    }

    @Override
    public void setActionBarTitle() {
        String title = getIntent().getStringExtra("title");
        // Only the missing-title case is handled here, falling back to the default favourite
        // title.
        if (title == null) {
            // Show the action bar title
            ActionBar ab = getSupportActionBar();
            if (ab != null)
                ab.setTitle(getString(R.string.default_favorite));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    // Set before super.onCreate so the mode is already in place while the superclass
	    // initialises.
	    mapType = MAP_TYPE;
        super.onCreate(savedInstanceState);
	    // Read after super.onCreate, so routeId is still null during that call.
	    routeId = getIntent().getStringExtra("route_id");
    }

    @Override
    protected void setMyAdapter(Location lastLocation, CircleView bigCircle, CircleSmallView smallCircle) {
        this.lastLocation = lastLocation;
        Log.d(LOG_TAG, "data.size()= " + (data != null ? data.size() : 0));
        // With no favourites no adapter is set. Otherwise the circles are hidden and
        // showBigCircle(1) is called before the list is filled.
        if (data != null && data.size() > 0) {
            hideCircles();
            showBigCircle(1);

            markersAdapter = new FavoriteRouteAdapter(this, mapHelper.sortData(lastLocation, data), routeId);
            if(lv != null)
                lv.setAdapter(markersAdapter);
        }
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> markerInfo, View view, GoogleMap googleMap) {
        if (infoWindowHelper != null)
            infoWindowHelper.showInfoWindowForFavoriteRoute(markerInfo, routeId);
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return markersAdapter;
    }

    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null)
            infoWindowHelper.hideInfoWindow();
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
		// The sqlite version stays 0 when the version table or its first row is missing, and
		// Integer.valueOf throws on a non-numeric value.
		String dbFileName = new Settings().getDbFileName(this, LOG_TAG);
		DbManager versionDbHelper = new VersionDbHelper(this, dbFileName);
		int ver = 0;
		if(versionDbHelper.ensureTableExists()) {
			SparseArray<HashMap<String, String>> verData = versionDbHelper.select(new String[]{"sqlite"});
			if(verData != null && verData.size() != 0) {
				ver = Integer.valueOf(verData.get(0).get("sqlite")).intValue();
			}
		}
		versionDbHelper.closeDatabase();

		if(ver > 1) {
			final String[] shortColumns = new String[] { "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
					"favorite", "id", "map_id", "map_name",
					"descriptionAuthor", "website", "ratingPlus", "ratingMinus", "author"};
		} else {
			final String[] shortColumns = new String[] { "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
					"favorite", "id", "map_id", "map_name"};
		}

		DbManager markersFavoriteDbHelper = new MarkersDbHelper(FavoriteRouteMapActivity.this);
		// Returns only markers with favorite "1" and this app's app_id, ordered by id. The result
		// replaces the shared data field that setMyAdapter and onResume sort.
		data = markersFavoriteDbHelper.select(
				new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url",
						"favorite", "id", "map_id", "map_name"},
				"favorite=? AND app_id=?",
				new String[]{"1", new Settings().getAppId(this)},
				null, null, "id", null);
		markersFavoriteDbHelper.closeDatabase();

		return data;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        // Re-sorts using the location saved in setMyAdapter, so on return the order and route
        // labels are recomputed from current data.
        if(markersAdapter != null)
			markersAdapter.refreshListView(mapHelper.sortData(lastLocation, data));
    }
}
