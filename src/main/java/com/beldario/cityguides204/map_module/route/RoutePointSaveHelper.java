/*
 * Lets the user put a map point into one of the app's day routes and read back which day holds it.
 * showDialogWithDays lists the routes for the app id (plus those with app id "0") and adds a final
 * "Add day" entry. Picking that entry inserts a new route and rebuilds the dialog. Picking a route
 * moves the point's stored rows into it through changeRouteId and refreshes the info window
 * helper. savePointByServerId copies a marker row into the route points table after the highest
 * existing order, and getDayByServerId resolves a point's route name, falling back to the no_route
 * string.
 */
package com.beldario.cityguides204.map_module.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.database.VersionDbHelper;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.InfoWindowHelper;

import java.util.HashMap;

public class RoutePointSaveHelper {
	final String LOG_TAG = "RoutePointSaveHelper";
	Context context;
	
	/**
	 * Holds the dialog from the last showDialogWithDays call; the click listener dismisses through
	 * this field, so it must be set by builder.show() before any item can be clicked.
	 */
	AlertDialog alertDialog = null;
	
	public RoutePointSaveHelper(Context context){
		this.context = context;
	}
	/**
	 * Names the new route "Day N+1", where N counts every route row with this app id or app id
	 * "0", of any type; with 3 such rows the new route is "Day 4".
	 */
	final void addDay(String appId){
		SparseArray<HashMap<String, String>> routes = new SparseArray<HashMap<String,String>>();
		
		RouteDbHelper routeDbHelper = new RouteDbHelper(context);
		String[] cols = new String[]{"id"};
		routes = routeDbHelper.select(cols, "app_id=? OR app_id=?", new String[]{appId, "0"});

		ContentValues cv = new ContentValues();;
		cv.put("name", "Day " + (routes.size() + 1));
		cv.put("type", "user");
		cv.put("app_id", appId);
		routeDbHelper.insert(cv);
		routeDbHelper.closeDatabase();
	}
	/**
	 * Moves every route point row with this server id into routeId. The order is computed before
	 * the update, so the point lands after the target route's current highest order.
	 */
	final void changeRouteId(String routeId, String searchId){		
		RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(context);
		ContentValues cv = new ContentValues();
		Log.d(LOG_TAG,"routeId = " + routeId);
		Log.d(LOG_TAG,"serverId = " + searchId);
		
		cv.put("map_id", routeId);
		cv.put("my_order", getMaxOrderId(routeId));
		
		routePointsDbHelper.update(cv, "server_id=?", new String[]{searchId});
		routePointsDbHelper.closeDatabase();
	}	
	/**
	 * Returns one more than the largest my_order in the route, or 0 when the route has no points;
	 * values that fail to parse count as 0. Orders 0, 2 and 5 give 6.
	 */
	private int getMaxOrderId(String routeId){
		int order = 0;
		RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(context);
		String[] cols = new String[]{"my_order"};
		SparseArray<HashMap<String, String>> vals = null;
		vals = routePointsDbHelper.select(cols, "map_id=?", new String[]{routeId});
		routePointsDbHelper.closeDatabase();
		int maxVal = 0;
		if (vals.size() != 0 ){
			maxVal = 0;
			for (int i = 0; i < vals.size(); i++){
				HashMap<String, String> item = vals.get(i);
				
				int val = 0;
				try{
					val = Integer.parseInt(item.get("my_order"));
				}catch(Exception r){
					
				}				
				if (val > maxVal){
					maxVal = val;
				}
			}
			order = maxVal + 1;
		}
		return order;
	}
	
	/**
	 * When the database version is above 1, routes are limited to this app id or "0" and sorted by
	 * name; older versions return every route unsorted. If the table is missing, the result is an
	 * empty array.
	 */
	private SparseArray<HashMap<String, String>> getRouteNames(String appId){
		SparseArray<HashMap<String, String>> routes = new SparseArray<HashMap<String,String>>();
		RouteDbHelper routeDbHelper = new RouteDbHelper(context);
		String[] cols = new String[]{"name", "id"};
		if (routeDbHelper.ensureTableExists()){
			
			if (routeDbHelper.databaseVersion() > 1){
				routes = routeDbHelper.select(cols, "app_id=? OR app_id=?", new String[]{appId, "0"},"name ASC");
			}else{
				routes = routeDbHelper.select(cols);
			}
			
		}
		routeDbHelper.closeDatabase();
		
		return routes;
	}

	/**
	 * Looks up the point's map_id, then the route with that id, using only the first match of each
	 * query. Any miss returns the no_route string.
	 */
	public String getDayByServerId(String serverId){		
		RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(context);
		routePointsDbHelper.createTableIfMissing();
		if (routePointsDbHelper.ensureTableExists()){
			SparseArray<HashMap<String, String>> vals = new SparseArray<HashMap<String,String>>();
			String[] cols = new String[]{"map_id"};
			vals = routePointsDbHelper.select(cols, "server_id=?", new String[]{serverId});
			routePointsDbHelper.closeDatabase();
			if (vals.size() <= 0){
				return context.getString(R.string.no_route);
			}
			
			HashMap<String, String> val = vals.get(0);
			
			RouteDbHelper routeDbHelper = new RouteDbHelper(context);
			String[] cols2 = new String[]{"name"};
			SparseArray<HashMap<String, String>> vals2 = new SparseArray<HashMap<String,String>>();
			vals2 = routeDbHelper.select(cols2, "id=?", new String[]{val.get("map_id")});
			routeDbHelper.closeDatabase();
			if (vals2.size() > 0){
				return vals2.get(0).get("name");
			}else{
				return context.getString(R.string.no_route);
			}
		}else{
			return context.getString(R.string.no_route);
		}
		
	}	
	
	
	/**
	 * Reads the sqlite version from the file named by Settings. Nothing is saved unless it is
	 * above 1; a missing table or row leaves it at 0.
	 */
	public void savePointByServerId(String serverId, String routeId){		
		Log.d(LOG_TAG, "search_server_id= " + serverId);
		
		Settings settings = new Settings();
		String sdPath = settings.getDbFileName(context, LOG_TAG);	
		VersionDbHelper versionDbHelper = new VersionDbHelper(context, sdPath);
		int version = 0;
		if ( versionDbHelper.ensureTableExists()){
			SparseArray<HashMap<String, String>> versions = versionDbHelper.select(new String[]{"sqlite"});
			if (versions != null && versions.size() != 0){
				version = Integer.valueOf(versions.get(0).get("sqlite"));
			}
		}
		versionDbHelper.closeDatabase();
		
		if (version > 1){
			String[] cols = new String[]{"latitude", "longitude", "name", "icon_url", "server_id",
					"more_info_url", "favorite", "map_id", "author",
					"gallery_author", "gallery", "user_point", "address", "description",
					"tel_ext", "website", "email", "opening_hours","descriptionAuthor",
					"descriptionUrl","ratingPlus","ratingMinus"};
			SparseArray<HashMap<String, String>> vals = new SparseArray<HashMap<String,String>>();
			ContentValues cv = null;
			MarkersDb markersDb = new MarkersDb(context, sdPath);
			vals = markersDb.select(cols, "server_id=?", new String[]{serverId});
			markersDb.closeDatabase();
			if (vals != null && vals.size() > 0){
				cv = new ContentValues();
				// Copies every selected column, then overwrites map_id with routeId, mirrors it
				// into route_id, and sets my_order so the point goes after the route's current
				// last point.
				for (String key : vals.get(0).keySet()) cv.put(key, vals.get(0).get(key));
				cv.put("map_id", routeId);
				cv.put("route_id", cv.getAsString("map_id"));
				cv.put("my_order", getMaxOrderId(routeId));
				RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(context);
				routePointsDbHelper.insert(cv);
				routePointsDbHelper.closeDatabase();
			} else {
				// Used when the markers file has no row for this server id; the full column set is
				// then read from MarkersDbHelper instead.
				MarkersDbHelper mdbHelper = new MarkersDbHelper(context);
				int mVersion = mdbHelper.databaseVersion();
				if (mVersion >= 1){
					cols = MarkersDbHelper.columns;
					vals = mdbHelper.select(cols, "server_id=?", new String[]{serverId});
					if (vals != null && vals.size() > 0){
						cv = new ContentValues();
						for (String key : vals.get(0).keySet()) cv.put(key, vals.get(0).get(key));
						cv.put("map_id", routeId);
						cv.put("route_id", cv.getAsString("map_id"));
						cv.put("my_order", getMaxOrderId(routeId));
						RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(context);
						routePointsDbHelper.insert(cv);
						routePointsDbHelper.closeDatabase();
					}
				}
			}					

		}
	}	
		
	 public void showDialogWithDays(final String appId, final String serverId, final InfoWindowHelper infoWindowHelper
			 , final View mapView, final GoogleMap googleMap){
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 
		 final SparseArray<HashMap<String, String>> routes = getRouteNames(appId);
		 if (routes == null || routes.size() == 0){
			 Toast.makeText(context, "No routes", Toast.LENGTH_SHORT).show();
			 return;
		 }		 
		 // One extra slot holds "Add day", so index routes.size() is always the add entry.
		 final String[] items = new String[routes.size() + 1];
		 for (int i = 0; i < routes.size(); i++){		
			 HashMap<String, String> item = routes.get(i);
			 items[i] = item.get("name");
		 }
		 items[routes.size()] = "Add day";
		
		 builder.setSingleChoiceItems(items, -1
	        		, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
	            	  Log.d(LOG_TAG, "i= " + which);
	            	  
					// The last entry was picked. After addDay the dialog is dismissed and built
					// again, so the new day appears in the list.
					if (which + 1 == items.length){
						addDay(appId);
						alertDialog.dismiss();
						showDialogWithDays(appId, serverId, infoWindowHelper, mapView, googleMap);
					}else{
						// which is used as the key into routes, the same way items was filled with
						// get(i), so the clicked name and the route id line up.
						HashMap<String, String> route = routes.get(which);
						String routeId = route.get("id");
						changeRouteId(routeId, serverId);
						// Skipped when no helper was passed in; the route change is already stored
						// in the database at this point.
						if (infoWindowHelper != null){
		            		infoWindowHelper.updateOrderAfterDrag(routeId, mapView, googleMap, true);
		            	}
						alertDialog.dismiss();
					}
	            	  
	              }
	        });
		 alertDialog = builder.show();
	 }

}
