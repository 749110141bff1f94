/*
 * Map screen for favorites, built on SuperMapActivity. getAllMarkers loads favorite rows into the
 * inherited data field. setMyAdapter sorts them by the given location into a
 * FavoritesMarkersAdapter and keeps that location, and onResume and an OK result for
 * SAVE_POINT_IN_ROUTE re-sort the list with it. The options menu opens RouteActivity. A result
 * with request code 174 loads routing data into the mapsforge fragment and starts a route from a
 * background thread once the fragment is ready.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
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
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.TipTabActivity;
import com.beldario.cityguides204.map_module.route.RouteActivity;

import java.util.HashMap;

public class FavoriteMapActivity extends SuperMapActivity {
    /**
     * Request code whose OK result re-sorts the list with the saved lastLocation.
     */
    public final int SAVE_POINT_IN_ROUTE=5444;
	final String LOG_TAG ="FavoriteMapActivity";
	/**
	 * Location last passed to setMyAdapter and reused for every re-sort; it is null until that
	 * call.
	 */
	private Location lastLocation;
	private FavoritesMarkersAdapter markersAdapter;

	public final String MAP_TYPE = "Editable";

	public FavoriteMapActivity() {
		mapType = "Editable";
	}

	@Override
	protected SparseArray<HashMap<String, String>> getAllMarkers() {
		DbManager dbManager = new MarkersDbHelper(this);
		String[] COLUMNS_ARRAY = { "latitude", "longitude", "name", "icon_url",
				"server_id", "more_info_url", "favorite", "id", "map_id",
				"map_name", "description" };
        Settings settings = new Settings();
        String appId = settings.getAppId(this);
        // On version 5 or later databases with an app id set, rows with no app_id or this app's id
        // are shown, so rows inserted without app_id still appear. Otherwise every favorite row is
        // shown.
        if (dbManager.databaseVersion()>=5 && !appId.equals(""))
		    data = dbManager.select(COLUMNS_ARRAY,
				"favorite=? AND (app_id is null OR app_id=?)", new String[] { "1", appId }, null, null,
				"id", null);
        else
            data = dbManager.select(COLUMNS_ARRAY,
                    "favorite=?", new String[] { "1" }, null, null,
                    "id", null);
		dbManager.closeDatabase();
		// Reports the activation event only when three or more favorites are loaded.
		if (data.size()>=3)
            sendEvent("activation", "favorite", "load");
        return data;
	}

	@Override
	protected BaseAdapter getMarkersAdapter() {
		return markersAdapter;
	}

	@Override
	protected void hideInfoWindow(){
		if (infoWindowHelper!=null) infoWindowHelper.hideInfoWindow();
	}

	@Override
	protected void showInfoWindow(HashMap<String,String>marker, View mapView, GoogleMap gMap){
		if (infoWindowHelper!=null) infoWindowHelper.showInfoWindow(marker,mapView,gMap);
	}
	@Override
	protected void setMyAdapter(Location location, final CircleView circleView, final CircleSmallView circleSmallView) {
		this.lastLocation = location;
        Log.d(LOG_TAG, "data.size()= "+(data != null ? data.size() : null));
		// With no rows no adapter is built, so markersAdapter stays null and onResume skips its
		// refresh.
		if (data!=null && data.size() > 0) {
            hideCircles();
            showBigCircle(1);

            // Sorted by the location passed in; the same location is stored so later refreshes
            // sort the same way.
            markersAdapter = new FavoritesMarkersAdapter(this, mapHelper.sortData(location, data));
			if (lv!=null){
                lv.setAdapter(markersAdapter);
            }
        }
	}
	
	@Override
	public void setTag() {
		TAG = "FavoriteMapActivity";
    }

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG,"onResume");
		if (markersAdapter!=null){
            markersAdapter.refreshListView(mapHelper.sortData(lastLocation, data));
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        showTip();
        setActionBarTitle();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        // The nested ifs end at the return. On Honeycomb and later the drawer toggle gets the item
        // first, and the switch runs whenever the toggle did not consume it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            if (mDrawerToggle!=null)
                if (mDrawerToggle.onOptionsItemSelected(item)) return result;
			switch (item.getItemId()) {
                case R.id.favorite_route:
                    sendEvent("favorites", "routes action bar", "loads");
                    Intent intent = new Intent(this, RouteActivity.class);
                    startActivity(intent);
                    break;
                default:
                    result=super.onOptionsItemSelected(item);
			}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + resultData);
        switch (requestCode){
            case SAVE_POINT_IN_ROUTE:
                if (resultCode== Activity.RESULT_OK){
                    markersAdapter.refreshListView(mapHelper.sortData(lastLocation, data));
                }
                break;
            case 174:
                if (resultCode == Activity.RESULT_OK){
                    if (mapOsmForgeFragment!=null) {
                        // Loads graph storage for the returned routingType before the route is
                        // requested.
                        mapOsmForgeFragment.loadGraphStorage(resultData.getStringExtra("routingType"));
                        final Intent intent = resultData;
                        // waits up to 7 seconds for the map to become ready before routing
                        new Thread(){
                            int x=0;
                            @Override
                            public void run() {
                                // Polls once a second for up to 7 tries, then calls readyToRoute
                                // whether or not the fragment reported ready. An interrupt ends
                                // the thread with no route requested, and missing coordinate
                                // extras default to 0.
                                while (!mapOsmForgeFragment.isReady() && x<7){
                                    try {
                                        sleep(1000);
                                        x++;
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                }
                                mapOsmForgeFragment.readyToRoute(intent.getDoubleExtra("startLat",0), intent.getDoubleExtra("startLng",0), intent.getDoubleExtra("endLat",0), intent.getDoubleExtra("endLng",0));
                            }
                        }.start();

                    }
                }
        }
	}

    @Override
    public void setActionBarTitle() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        Log.d(LOG_TAG,"title = "+title);
        // Falls back to the default favorites title when the intent's title extra is missing or
        // empty.
        if (title==null || title.equals("")) title=getString(R.string.default_favorite);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar!=null){
            actionBar.setTitle(title);
        }
    }

    private void showTip() {
        MyPreferencesManager preferencesManager = new MyPreferencesManager(this);
        int tip = preferencesManager.loadIntPreferences("tip_tab_key_map");
        // The tip screen opens whenever the stored tip_tab_key_map value is 0; this method never
        // writes that value.
        if (tip==0){
            final Intent intent = new Intent(this, TipTabActivity.class);
            intent.putExtra("tip_key",2);
            startActivity(intent);
        }
    }

}
