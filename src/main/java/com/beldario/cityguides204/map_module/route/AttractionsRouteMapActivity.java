/*
 * Map screen for the markers of one attractions map, identified through the type_id intent extra.
 * getAllMarkers resolves that type to a map_id in the map-list database, then loads that map's
 * markers ordered by id. A text query, when set, filters the markers and shows a banner.
 * setMyAdapter sorts the markers by distance into a FavoriteRouteAdapter bound to the route_id
 * extra, and onResume re-sorts the loaded data into that adapter.
 */
package com.beldario.cityguides204.map_module.route;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.CircleSmallView;
import com.beldario.cityguides204.map_module.CircleView;
import com.beldario.cityguides204.map_module.SuperMapActivity;

import java.util.HashMap;

public class AttractionsRouteMapActivity extends SuperMapActivity {
	final String LOG_TAG = "AttractionsRouteMapA";
	public FavoriteRouteAdapter markersAdapter;
	private Location lastLocation;
	public final String MAP_TYPE = "Editable";
	public final boolean isRoute = true;

	public AttractionsRouteMapActivity() {
		mapType = MAP_TYPE;
	}

	@Override
	public void setTag() {
		TAG = LOG_TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the empty default; both the adapter and the info window receive this route id.
		routeId = getIntent().getStringExtra("route_id");

	}

	@Override
	public void setActionBarTitle() {
		// The default title is applied only when no title extra was passed.
		if (getIntent().getStringExtra("title") == null) {
			ActionBar bar = getSupportActionBar();
			if (bar != null) {
				bar.setTitle(getString(R.string.default_favorite));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_listview, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.map_favorite_list_action_bar_search:
				super.showTextQueryDialog();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	String routeId = "";
	@Override
	protected void setMyAdapter(Location lastLocation, CircleView circleView, CircleSmallView circleSmallView) {
		this.lastLocation = lastLocation;
		
		Log.d(LOG_TAG, "data.size()= "+ (data != null ? data.size() : 0));
		
		// The adapter is built only when markers were loaded, and only then are the circle views
		// hidden and the big circle shown.
		if (data!=null && data.size() > 0) {
			hideCircles();
			showBigCircle(1);
			
			markersAdapter = new FavoriteRouteAdapter(this,
					                                  mapHelper.sortData(lastLocation, data), 
					                                  routeId);
	
			if (lv!=null) {
				lv.setAdapter(markersAdapter);
			}
		}
	}
	
	
	

	@Override
	protected void showInfoWindow(HashMap<String, String> data, View information_view,
			GoogleMap map) {
		if (infoWindowHelper != null) {
			infoWindowHelper.showInfoWindowForFavoriteRoute(data, routeId);
		}
	}

	@Override
	protected BaseAdapter getMarkersAdapter() {
		return markersAdapter;
	}

	@Override
	protected SparseArray<HashMap<String, String>> getAllMarkers() {
		boolean needFindByTextQuery = false;
		// A non-empty textQuery both filters the marker query and shows the query banner; an empty
		// or null one hides the banner.
		if (textQuery != null && !textQuery.equals("")) {
			needFindByTextQuery = true;
			if (textQueryTv != null && textQueryLayout != null) {

				textQueryTv.setText(textQuery);

				textQueryLayout.setVisibility(View.VISIBLE);
				textQueryLayout.bringToFront();
			}
		} else {
			if (textQueryLayout != null)
				textQueryLayout.setVisibility(View.GONE);
		}

		String typeId = getIntent().getStringExtra("type_id");
		Settings settings = new Settings();
		String mapDb = settings.getDbFileName(this, LOG_TAG);
		MapListDb mapListDb = new MapListDb(this, mapDb);
		SparseArray<HashMap<String, String>> maps = mapListDb.select(new String[]{
				"map_id"}, "type_id=?", new String[]{typeId});
		mapListDb.close();

		// If no map-list row matches type_id, map_id stays empty and the marker query binds that
		// empty value.
		String map_id = "";
		if (maps.size() > 0) {
			map_id = maps.get(0).get("map_id");
		}

		MarkersDb markersDb = new MarkersDb(this, mapDb);
		String [] columns = new String[]{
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
		if (needFindByTextQuery) {
			// Two LIKE terms cover the query as typed and with its first letter uppercased, so for
			// park both %park% and %Park% are tried. textQuery is non-empty here, so substring(0,
			// 1) is in range.
			String textQueryCapitalize = textQuery.substring(0, 1).toUpperCase()
					+ textQuery.substring(1);
			data = markersDb.select(
					columns,
					"map_id=? AND (name LIKE ? OR name LIKE ?)",
					new String[]{map_id, "%" + textQuery + "%", "%" + textQueryCapitalize + "%"},
					null, null,
					"id", null
			);
		} else {
			// Without a query every marker of the map is loaded, ordered by id.
			data = markersDb.select(
					columns,
					"map_id=?",
					new String[]{map_id},
					null, null,
					"id", null
			);
		}
		markersDb.close();
		return data;
	}

	@Override
	protected void hideInfoWindow() {
		if (infoWindowHelper != null) {
			infoWindowHelper.hideInfoWindow();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");

		if (markersAdapter != null) {
			// Re-sorts the already loaded data against the last known location without querying
			// the database again.
			markersAdapter.refreshListView(
					mapHelper.sortData(lastLocation, data)
			);
		}
	}
}
