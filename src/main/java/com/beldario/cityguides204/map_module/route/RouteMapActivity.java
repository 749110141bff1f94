/*
 * Shows one route's points on a map and in a list, and lets the user add points from favorites or
 * from attraction maps through a source dialog. Points are read from RoutePointsDbHelper for the
 * current mapId in route order. When the stored total distance is zero, CalcRouteService is
 * started and a broadcast receiver waits for its completion broadcast. On completion, the receiver
 * refreshes the list, the list header and the map fragments' distance display. The header shows
 * the total distance in km and travel times estimated from that distance.
 */
package com.beldario.cityguides204.map_module.route;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.helper.IntentChooser;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.TipRightCornerActivity;
import com.beldario.cityguides204.map_module.CircleSmallView;
import com.beldario.cityguides204.map_module.CircleView;
import com.beldario.cityguides204.map_module.SuperMapActivity;

import java.text.DecimalFormat;
import java.util.HashMap;

public class RouteMapActivity extends SuperMapActivity { 

    final String LOG_TAG = "RouteMapActivity";
    /**
     * Copied into the inherited mapType by the constructor, so the shared map code sees this
     * screen as a route map.
     */
    public final String MAP_TYPE = "Route";

    /**
     * Built in setMyAdapter only when route points exist, so it stays null for an empty route; the
     * receivers and getMarkersAdapter must allow for that.
     */
    RouteItemsAdapter routeItemsAdapter;

    AlertDialog alertDialog = null;

    /**
     * Each receiver unregisters itself after handling its completion broadcast, so every new
     * calculation has to register it again.
     */
    BroadcastReceiver calcMarkersOrder;
    BroadcastReceiver calcDistanceBtwMarkers;

    ProgressDialog pd;
    TextView headerDistance, headerCarTime, headerFootTime;
    
    /**
     * Filled in onCreate from Settings and used to open MapListDb when listing attraction maps.
     */
    String mainDbFileName = "";
    /**
     * Taken from the "url" extra in onCreate and passed on as "route_id" to the activities that
     * add points.
     */
    String routeId = "";

    public RouteMapActivity() {
        mapType = MAP_TYPE;
    }
    
    /**
     * Opens the attraction picker for the chosen map type. A non-empty stored
     * "map_trigger_for_add_point_to_route" preference wins; otherwise premium users get
     * "offline_map" and others "online_map".
     */
    final void attractionsSelected(String typeId, String title) {
        super.sendEvent("route activity", "add", "add from attractions, action bar press");
        Intent intent = new Intent(this, AttractionsRouteMapActivity.class);
        String trigger = myPreferencesManager.loadStringPreferences("map_trigger_for_add_point_to_route");
        if(trigger.equals("")) {
            if (isUserPremium) {
                intent.putExtra("map_trigger", "offline_map");
            } else {
                intent.putExtra("map_trigger", "online_map");
            }
        } else {
            intent.putExtra("map_trigger", trigger);
        }
        intent.putExtra("type_id", typeId);
        intent.putExtra("title", title);
        intent.putExtra("route_id", routeId);
        startActivity(intent);
    }
    
    /**
     * Without any favorite marker there is nothing to pick, so a dialog is shown instead. Its OK
     * button only logs an event, and its other button jumps to the first map of type_id "4". With
     * favorites present, FavoriteRouteMapActivity opens for this route.
     */
    final void favoriteSelected() {
        if (!isFavoriteHavePoints()) {
            
            super.sendEvent("route activity", "add", "add from favorites, action bar press, no points in favorites");

            AlertDialog.Builder builder = new AlertDialog.Builder(RouteMapActivity.this);
            builder.setMessage(getString(R.string.add_at_least_one_point_to_favorites));
            builder.setPositiveButton(getString(R.string.default_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendEvent("route activity", "add", "add from favorites, action bar press, no points in favorites, ok pressed");
                        }
                    });
            builder.setNegativeButton(getString(R.string.go_to_attractions),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MapListDb mapListDb = new MapListDb(RouteMapActivity.this, mainDbFileName);
                            SparseArray<HashMap<String, String>> array = mapListDb.select
                                    (new String[]{"map_id", "map_name"}, "type_id=?", new String[]{"4"});
                            mapListDb.close();
                            
                            // If no map of type "4" exists, the button does nothing beyond closing
                            // the dialog.
                            if(array.size() > 0) {
                                sendEvent("route activity", "add", "add from favorites, action bar press, no points in favorites, go to attractions");
                                
                                new IntentChooser(RouteMapActivity.this, "map", 
                                        array.get(0).get("map_id"), 
                                        array.get(0).get("map_name"));

                            }
                        }
                    });
            builder.show();
        } else {
            
            super.sendEvent("route activity", "add", "add from favorites, action bar press");

            Intent intent = new Intent(this, FavoriteRouteMapActivity.class);
            intent.putExtra("route_id", routeId);
            if (isUserPremium) {
                intent.putExtra("map_trigger", "offline_map");
            } else {
                intent.putExtra("map_trigger", "online_map");
            }
            startActivity(intent);
        }
    }

    /**
     * True when at least one marker row has favorite = "1"; only the id column is read, since only
     * the count matters.
     */
    private boolean isFavoriteHavePoints() {
        MarkersDbHelper markersDbHelper = new MarkersDbHelper(this);
        SparseArray<HashMap<String, String>> data = markersDbHelper.select(new String[] { "id" }, "favorite=?", new String[] { "1" });
        markersDbHelper.close();
        
        return (data.size() > 0) ? true : false;
    }
    
    private void showTip() {
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        int i = myPreferencesManager.loadIntPreferences("tip_routes_key_add_point");
        // The tip opens only while the stored int for "tip_routes_key_add_point" is still 0.
        if (i == 0) {
            Intent intent = new Intent(this, TipRightCornerActivity.class);
            intent.putExtra("tip_key", 1);
            startActivity(intent);
        }
    }

    private void startCalcService() {
        // Without a mapId the service is never started, so no completion broadcast arrives and the
        // registered receiver stays registered.
        if(mapId != null) {
            Intent intent = new Intent(this, CalcRouteService.class);
            intent.putExtra("mapId", mapId);
            
            startService(intent);
        }
    }

    /**
     * The receiver is registered before the service starts, so a completion broadcast sent right
     * away is not missed.
     */
    public void calcDistanceBtwMarkers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE");
        
        registerReceiver(calcDistanceBtwMarkers, intentFilter);
        
        startCalcService();
    }
    
    /**
     * Adds up the "distance" column of every point of this map and converts the sum to kilometres
     * with at most two decimals. For example, rows 1200 and 850 give 2050 / 1000 = "2.05" (or
     * "2,05", depending on locale). Summing stops at the first value that fails to parse, keeping
     * the partial sum. If the database is not available or returns null, the result is "0".
     */
    public String getAllDistance() {
        RoutePointsDbHelper poiDb = new RoutePointsDbHelper(this);
        if(poiDb.isAvailable()) {
            SparseArray<HashMap<String, String>> distance = poiDb.select(new String[] { "id", "distance" }, "map_id=?", new String[] { mapId });
            poiDb.close();

            if(distance != null) {
                Double allDistance = 0.0;
                for(int i = 0; i < distance.size(); i++) {
                    HashMap<String, String> marker = distance.get(i);
                    try {
                        allDistance = allDistance + Double.parseDouble(marker.get("distance"));
                    } catch (Exception e) {
                        break;
                    }
                }

                // DecimalFormat "#.##" prints 0 as "0", so a zero total matches the "0" check in
                // onCreate. For example, a total under 5 m rounds to "0".
                return new DecimalFormat("#.##").format(allDistance / 1000);
            }

        }
        
        return 0 + "";
    }  

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(this);
        if(routePointsDbHelper.isAvailable())
            data = routePointsDbHelper.select(RoutePointsDbHelper.columns, "map_id=?", new String[] { mapId }, null, null, "my_order ASC", null);
        routePointsDbHelper.close();
        
        if(mapListViewFragment != null)
            mapListViewFragment.checkNoItemsText();
        
        return data;
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return routeItemsAdapter;
    }
    
    @Override
    protected void hideInfoWindow() {
    	Log.d(LOG_TAG, "Hide info window");
    	
    	if (infoWindowHelper != null)
    		infoWindowHelper.hideInfoWindow();
    	
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        mainDbFileName = new Settings().getDbFileName(this, LOG_TAG);

        if(getIntent() != null) {
            // The route id arrives in the "url" extra, not in a dedicated key.
            routeId = getIntent().getStringExtra("url");
        }
        
        showTip();
        
        calcMarkersOrder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // On success the list is refreshed first, then the distance calculation is
                // chained, because distances depend on the new point order.
                if(action.equals("com.beldario.CALC_MARKERS_ORDER_COMPLETE")) {
                    Log.d(LOG_TAG, "Закончили расчет порядка обхода точек");
                    if(routeItemsAdapter != null) {
                        routeItemsAdapter.refreshListView();
                        calcDistanceBtwMarkers(); //start calc distance between markers
                    }
                    if(calcMarkersOrder != null)
                        unregisterReceiver(calcMarkersOrder);
                    
                    pd.dismiss();
                }
                
                // On error only the receiver and the progress dialog are cleaned up; the list
                // keeps its previous order.
                if(action.equals("com.beldario.CALC_MARKERS_ORDER_ERROR")) {
                    if(calcMarkersOrder != null)
                        unregisterReceiver(calcMarkersOrder);
                    
                    pd.dismiss();
                }
                    
            }
        };
        
        calcDistanceBtwMarkers = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // After distances are stored, the header totals and both map fragments' route
                // distance are refreshed. Each fragment is checked separately, because either may
                // be absent.
                if(action.equals("com.beldario.CALC_DISTANCE_BTW_MARKERS_COMPLETE")) {
                    Log.d(LOG_TAG, "Закончили расчет расстояния между точками");
                    if(routeItemsAdapter != null) {
                        routeItemsAdapter.refreshListView();
                        setNewDistanceInHeader();
                    }
                    if(mapOsmForgeFragment != null) {
                        mapOsmForgeFragment.showRoteDistance();
                    }
                    if(myMapFragment != null) {
                        myMapFragment.showRoteDistance();
                    }
                    if(calcDistanceBtwMarkers != null)
                        unregisterReceiver(calcDistanceBtwMarkers);
                }
                
                
            }
        }; 

        // This runs after both receivers are created, because calcDistanceBtwMarkers registers the
        // calcDistanceBtwMarkers field and needs it to be non-null.
        String allDistance = getAllDistance();
        Log.d(LOG_TAG, "allDistance= "+allDistance);
        if(allDistance.equals("0")) {
            Log.d(LOG_TAG, "Начали расчет расстояния");
            calcDistanceBtwMarkers();
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.route_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The add button opens the source dialog, which offers favorites or an attraction map.
            case R.id.route_add:
                showDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
     }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
    }

    @Override
    public void setActionBarTitle() {
        // The generic routes title is used only when the caller passed no "title" extra.
        if(getIntent().getStringExtra("title") == null) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle((getString(R.string.routes)));        
        }
    }

    @Override
    protected void setMyAdapter(Location minDistLoc, CircleView circleView, CircleSmallView smallCircleView) {
        // With no points, no adapter, header or list content is created, and circles stay as they
        // are.
        if (data != null && data.size() > 0) {
            routeItemsAdapter = new RouteItemsAdapter(this, data);
            if (lv != null) {
                //Add listview header
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View myHeader = layoutInflater.inflate(R.layout.route_listview_header, null, false);

                headerDistance = (TextView) myHeader.findViewById(R.id.route_listview_header_distance);
                headerCarTime = (TextView) myHeader.findViewById(R.id.route_listview_header_car);
                headerFootTime = (TextView) myHeader.findViewById(R.id.route_listview_header_foot);
                // Filled in right away, so the header shows the stored totals before any
                // recalculation.
                setNewDistanceInHeader();

                // The header is added before setAdapter, because ListView on older Android
                // versions does not accept headers after an adapter is set.
                lv.addHeaderView(myHeader);
                
                hideCircles();
                
                lv.setAdapter(routeItemsAdapter);
            }

        }
    }

    /**
     * Reformats the total from getAllDistance into km text and car and foot times. For example,
     * 2.05 km gives car 2.05/40*60 = 3.075 min and shows "0:03", and foot 24.6 min shows "0:24".
     * For 12 km, foot is 144 min and shows "2:24".
     */
    protected void setNewDistanceInHeader() {
        String distanceText = getAllDistance();
        if (headerDistance != null) {
            headerDistance.setText(distanceText + " km.");
        }
        double allDistance=0;
        
        try {
            // The comma is swapped for a dot, because DecimalFormat may use a locale comma that
            // parseDouble rejects. If parsing still fails, allDistance stays 0 and both times show
            // "-:--".
            allDistance = Double.parseDouble(distanceText.replace(",","."));
        } catch (Exception e) {
        }
        String time_car, time_foot;
        if(allDistance != 0) {
            // travel time in minutes at 40 km/h by car and 5 km/h on foot
            double car = allDistance/40*60;
            double foot = allDistance/5*60;

            // The minutes are truncated to int before splitting into hours and minutes, so seconds
            // are dropped rather than rounded.
            time_car = String.format("%d:%02d", (int)car / 60, (int)car % 60);
            time_foot = String.format("%d:%02d", (int)foot / 60, (int)foot % 60);
        } else {
            time_car  = "-:--";
            time_foot = "-:--";
        }

        if (headerCarTime != null) {
            headerCarTime.setText(time_car);
        }

        if (headerFootTime != null) {
            headerFootTime.setText(time_foot);
        } 
    }

    @Override
    public void setTag() {
        TAG = "RouteMapActivity";
    }
    
    /**
     * Row 0 of the list is always favorites. Rows 1..n are the map names from MapListDb with
     * type_id "4" or "3".
     */
    public void showDialog() {
        final String[] typeID = {"4", "3"};
        
        MapListDb md = new MapListDb(this, mainDbFileName);
        final SparseArray<HashMap<String, String>> mapListData = md.select(new String[]{"map_name", "type_id"}, "type_id=? OR type_id=?", typeID);
        md.close();

        final String[] itemsName = new String[mapListData.size() + 1];
        for(int i = 0; i < itemsName.length; i++) {
            if(i ==0) {
                itemsName[0] = getString(R.string.default_favorite);
            } else {
                itemsName[i] = mapListData.get(i-1).get("map_name");
            }
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.default_source));
        
        // With -1, no row starts checked, so any tap counts as a choice.
        builder.setSingleChoiceItems(itemsName, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The dialog is dismissed by hand because a single-choice list does not close
                // itself on a tap.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }

                if (item == 0) {
                    //favorites selected
                    favoriteSelected();

                } else {
                    //attractions selected
                    attractionsSelected(mapListData.get(item - 1).get("type_id"), itemsName[item]);
                }
            }
        });
        // The shown dialog is kept so the click handler can dismiss it.
        alertDialog = builder.show();
    }
    
    @Override
    protected void showInfoWindow(HashMap<String, String> marker, View infoView, GoogleMap map) {
        // The route's title extra is passed along with all route points, so the info window can
        // show the marker within the whole route.
        String routeName = getIntent().getStringExtra("title");
        if (infoWindowHelper != null)
            infoWindowHelper.showInfoWindowForRoute(marker, infoView, map, data, routeName);
    }
    

}
