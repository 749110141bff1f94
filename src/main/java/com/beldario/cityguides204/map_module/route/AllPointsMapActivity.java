/*
 * Map screen listing the points of one or more routes whose ids arrive in the route_ids intent
 * extra. getAllMarkers loads those points from the route-point table into the inherited data
 * field. setMyAdapter sorts them by distance from the last location into a MarkersAdapter, and
 * onResume and a successful save result re-sort the same data into that adapter. It also opens a
 * tip screen when the tip preference is unset. On a routing result it loads an offline routing
 * graph and plots the route once the map fragment reports ready.
 */
package com.beldario.cityguides204.map_module.route;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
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
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.TipTabActivity;
import com.beldario.cityguides204.map_module.CircleSmallView;
import com.beldario.cityguides204.map_module.CircleView;
import com.beldario.cityguides204.map_module.MarkersAdapter;
import com.beldario.cityguides204.map_module.SuperMapActivity;

import java.util.HashMap;

public class AllPointsMapActivity extends SuperMapActivity {
	final String LOG_TAG = "FavoriteMapActivity";
	private MarkersAdapter markersAdapter;
	private Location lastLocation;

	public final String MAP_TYPE = "Editable";

	public AllPointsMapActivity() {
		// Set in the constructor so the map type is in place before any lifecycle method,
		// including the superclass onCreate, runs.
		mapType = MAP_TYPE;
	}

	@Override
	public void setTag() {
		TAG = LOG_TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTip();
		setActionBarTitle();
	}
	
	private void showTip() {
		MyPreferencesManager manager = new MyPreferencesManager(this);
		// A stored value of 0 launches the tip screen with tip_key 2; any other value skips it.
		int tipValue = manager.loadIntPreferences("tip_tab_key_map");
		if (tipValue == 0) {
			Intent intent = new Intent(AllPointsMapActivity.this, TipTabActivity.class);
			intent.putExtra("tip_key", 2);
			startActivity(intent);
		}
	}

	@Override
	public void setActionBarTitle() {
		String title = getString(R.string.default_map);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(title);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// On Honeycomb and later the drawer toggle gets the first chance at the item, and the
		// switch below runs only if the toggle declines it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mDrawerToggle != null) {
				if (mDrawerToggle.onOptionsItemSelected(item)) {
					return true;
				}
			}
		}
		switch (item.getItemId()) {
			case R.id.favorite_route:
				sendEvent("favorites", "routes action bar", "loads");
				startActivity(new Intent(this, RouteActivity.class));
			break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void setMyAdapter(Location lastLocation, CircleView circleView, CircleSmallView circleSmallView) {
		this.lastLocation = lastLocation;
		// With no points the adapter is never created, so markersAdapter stays null and onResume
		// skips its refresh.
		if (data != null && data.size() > 0) {
			hideCircles();
			showBigCircle(1);
			
			markersAdapter = new MarkersAdapter(this, 
												mapHelper.sortData(lastLocation, data),
												null,
												null);
	
			if (lv!=null) lv.setAdapter(markersAdapter);
		}
	}

	public final int SAVE_POINT_IN_ROUTE = 5444;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult("+ requestCode +","+ resultCode+","+data);
		
		if (requestCode == SAVE_POINT_IN_ROUTE) {
			if (resultCode == RESULT_OK) {
				// Re-sorts the current data against the remembered last location instead of
				// reloading it from the database.
				markersAdapter.refreshListView(mapHelper.sortData(lastLocation, this.data));
			}
		} else if (requestCode==174) {
	         if (resultCode == RESULT_OK) {
	        	 if (mapOsmForgeFragment!=null) {
	        		 // Inside this method data is the result Intent, which hides the data field
	        		 // holding the markers.
	        		 String routingType = data.getStringExtra("routingType");
	        		 mapOsmForgeFragment.loadGraphStorage(routingType);
	        		 
	    			 // Waits off the UI thread for the map fragment. It polls isReady once a
	    			 // second for at most seven tries, about seven seconds, then requests the
	    			 // route whether or not the map became ready. An interrupt abandons the route.
	    			 new Thread() {
		    			 int i = 0;
		    			 @Override
		    			 public void run() {
		    				 //waiting for init the map
		    				 while (!mapOsmForgeFragment.isReady() && i < 7) {
		   		   					try {
		   		   						sleep(1000);  //1000ms
		   		   						i++;
		   		   					} catch (InterruptedException e) {
		   		   						
		   		   						return;
		   		   					}
		   		   				}
		    				 
		    				 // A missing coordinate extra defaults to 0.
		    				 double startLat = data.getDoubleExtra("startLat", 0);
		    				 double startLon = data.getDoubleExtra("startLng", 0);
		    				 double endLat = data.getDoubleExtra("endLat", 0);
		    				 double endLon = data.getDoubleExtra("endLng", 0);
		    				 mapOsmForgeFragment.readyToRoute(startLat,
				             		startLon, 
				             		endLat, 
				             		endLon);
		    			 }
	    			 }.start();
	        	 }
	         } 
		}
	}

	@Override
	protected void showInfoWindow(HashMap<String, String> data, View information_view,
			GoogleMap map) {
		if (infoWindowHelper != null) {
			infoWindowHelper.showInfoWindowForGuide(data, information_view, map);
		}
	}

	@Override
	protected BaseAdapter getMarkersAdapter() {
		return markersAdapter;
	}

	@Override
	protected SparseArray<HashMap<String, String>> getAllMarkers() {
		RoutePointsDbHelper db = new RoutePointsDbHelper(this);
		
		String[] columns = new String[] {"latitude",
				                    "longitude",
				                    "name",
				                    "icon_url",
				                    "server_id",
				                    "more_info_url",
				                    "favorite",
				                    "id",
				                    "map_id",
				                    "map_name",
				                    "description"};
		
		String[] route_ids = getIntent().getStringArrayExtra("route_ids");
		// When route_ids is absent the query is skipped, and the previously loaded data, possibly
		// null, is returned unchanged.
		if (route_ids!=null) data = db.select(columns, getSelectionsBySize(route_ids.length), route_ids);
		db.close();
		
		return data;
	}
	
	/**
	 * Builds one route_id placeholder per id so every value in route_ids is bound. For three ids
	 * the loop appends the OR term twice, giving three placeholders for the three bound values.
	 */
	private String getSelectionsBySize(int size) {
		String selections = "route_id=?";
		for (int i = 1; i < size; i++) {
			selections += "OR route_id=?";
		}
		return selections;
	}

	@Override
	protected void hideInfoWindow() {
		if (infoWindowHelper!=null) {
			infoWindowHelper.hideInfoWindow();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");
		
		if (markersAdapter!=null) {
			markersAdapter.refreshListView(mapHelper.sortData(lastLocation, data));
		}
	}
}
