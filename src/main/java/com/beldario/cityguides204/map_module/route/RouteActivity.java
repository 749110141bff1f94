/*
 * Lists the user's day routes and lets the user open one on a map, add a point to one, create a
 * default set of days, or delete a day and renumber the rest. Every onResume runs updateAdapter.
 * It reloads rows from RouteDbHelper into routes, rebuilds routeArray from them sorted by day
 * number, may send an activation event, and then binds routeArray or shows empty-state views. The
 * intent extra is_selectable_action changes what a list tap does. Instead of opening
 * RouteMapActivity, the tap saves the point named by server_id into the tapped route and finishes
 * with RESULT_OK.
 */
package com.beldario.cityguides204.map_module.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.ads.AdBannerHelper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;
import com.beldario.cityguides204.views.BigCircleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class RouteActivity extends SubActivity {
	final String LOG_TAG = "RouteActivity";
	/**
	 * getRouteNames builds each Route from exactly these three keys.
	 */
	final String[] col = new String[] {"name", "type", "id"};
	ListView listView;
	String appId = "";
	int titleColor = 0;
	/**
	 * Display order, sorted by day number; list positions index into this list. RouteAdapter holds
	 * this same instance, so clearing and refilling it changes what the adapter shows.
	 */
	ArrayList<Route> routeArray = new ArrayList<Route>();
	/**
	 * Raw query rows in name order, read by key from 0 to size-1. They also drive the empty-state
	 * check and the route id list sent to the map.
	 */
	SparseArray<HashMap<String, String>> routes = new SparseArray<HashMap<String, String>>();

	@Override
	public void setTag() {
		TAG = LOG_TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appId = new Settings().getAppId(this);
		titleColor = new TitleColorManager(this).getTitleColor();
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.route, null, false);
		mDrawer.addView(v, 0);

		Intent gotIntent = getIntent();
		// When true, this screen was opened to pick a target route for the point whose id arrives
		// as server_id.
		final boolean isSelectableAction = gotIntent.getBooleanExtra("is_selectable_action", false);
		final String serverId = gotIntent.getStringExtra("server_id");

		BigCircleView mapCircle = (BigCircleView) findViewById(R.id.route_map_circle);
		mapCircle.setImageResource(R.drawable.ic_map_white_24dp);
		mapCircle.setPressedBackground(titleColor);
		mapCircle.bringToFront();
		mapCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mapTrigger = getString(R.string.default_map);
				Intent intent = new Intent(RouteActivity.this, AllPointsMapActivity.class);
				intent.putExtra("map_trigger", "online_map");
				
				// Passes the ids of every loaded route, in query order, so the map screen gets
				// them all. With no routes the extra is left out.
				if ((routes != null) && (routes.size() > 0)) {
					ArrayList<String> routesIds = new ArrayList<String>();
					for (int i = 0; i < routes.size(); i++) {
						HashMap<String, String> route = routes.get(i);
						String id = route.get("id");
						routesIds.add(id);
					}
					String[] ids = routesIds.toArray(new String[routesIds.size()]);
					intent.putExtra("route_ids", ids);
				}

				startActivity(intent);
			}
		});
		
		listView = (ListView) findViewById(R.id.route_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Route route = routeArray.get(position);
				if (route == null) return;

				if (isSelectableAction) {
					sendEvent("route activity", "routes list", "add point to route");
					// Stores the pending point into the tapped route, then reports RESULT_OK and
					// closes.
					savePoint(serverId, route.id);
					setResult(RESULT_OK);
					finish();
				} else {
					sendEvent("route activity", "routes list", "open route");
					Intent intent = new Intent(RouteActivity.this, RouteMapActivity.class);
					// The route id travels under the key url.
					intent.putExtra("url", route.id);
					intent.putExtra("title", route.name);
					intent.putExtra("map_trigger", "online_map");
					startActivity(intent);
				}		
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// the list shows routeArray, which is sorted differently from routes
				Route route = routeArray.get(position);
				if (route == null) return true;
				String routeId = route.id;
				showDeleteDayDialog(routeId);
				return true;
			}
		});
		
		loadAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Guide owners get the menu with download entries; others get route_main_no_download.
		boolean isHaveGuide = myPreferencesManager.loadIntPreferences("is_have_guide") == 1;
		if (isHaveGuide) {
			MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.route_main, menu);
		} else {
			MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.route_main_no_download, menu);
		}
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void setActionBarTitle() {
		String actionBarTitle = null;
		Intent intent = getIntent();
		actionBarTitle = intent.getStringExtra("title");
		// With a title extra nothing is set here; without one the action bar falls back to the
		// routes label.
		if (actionBarTitle == null) {
			ActionBar supportActionBar = getSupportActionBar();
			if (supportActionBar != null) {
				supportActionBar.setTitle(getString(R.string.routes));
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.route_download:
	        	sendEvent("route activity", "routes list", "action bar download routes press");
	    	    Intent intent = new Intent(this, DownloadRouteActivity.class);
	    	    startActivity(intent);
	            return true;
	        case R.id.route_upload:
	        	sendEvent("route activity", "routes list", "action bar upload routes press");
	    	    Intent uploadIntent = new Intent(this, UploadRouteActivity.class);
	    	    startActivity(uploadIntent);
	            return true;
	        // Consumed with no action.
	        case R.id.route_add:
	            return true;
	        case R.id.route_edit:
	        	sendEvent("route activity", "routes list", "action bar create route press");
	    	    editRoutePress();
	    	    // After creating routes, the item still goes on to the superclass handler.
	    	    return super.onOptionsItemSelected(item);
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	private void loadAds() {
	    RelativeLayout adView = (RelativeLayout) findViewById(R.id.route_adView);
		int isOfflineMap = myPreferencesManager.loadIntPreferences("offline_map_access");
		// Offline map access hides the banner. Otherwise a new banner is created, its unit id is
		// read from preferences, and it is attached and loaded. onCreate is the only caller, so
		// one banner is added per activity instance.
		if (isOfflineMap == 1) {
			adView.setVisibility(View.GONE);
		} else {
			adView.setVisibility(View.VISIBLE);
			AdView mAdView = new AdView(RouteActivity.this);
			mAdView.setAdSize(AdSize.BANNER);
			new AdBannerHelper().setAdUnitIdFromPrefs(mAdView, myPreferencesManager);
			adView.addView(mAdView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume picks up changes made while another screen was in front.
		updateAdapter();
	}

	/**
	 * Order matters: checkActivation and setAdapter both read routes, and setAdapter binds
	 * routeArray, so both must be rebuilt first.
	 */
	public void updateAdapter() {
		getRouteNames();
		checkActivation();
		setAdapter();
	}

	private void getRouteNames() {
		RouteDbHelper routeDbHelper = new RouteDbHelper(this);
		boolean isOpened = routeDbHelper.open();
		if (isOpened) {
			int count = routeDbHelper.getCount();
			// With more than one stored row, only routes for this app id or the shared id "0" are
			// read, ordered by name. Otherwise every row is read unfiltered.
			if (count > 1) {
				routes = routeDbHelper.select(col, "app_id=? OR app_id=?", new String[]{appId, "0"}, "name ASC");
			} else {
				routes = routeDbHelper.select(col);
			}
		}
		// If open fails, routes keeps its previous contents and routeArray is rebuilt from them.
		routeDbHelper.close();
		routeArray.clear();
		for (int i = 0; i < routes.size(); i++) {
			HashMap<String, String> point = routes.get(i);
			Route route = new Route(point.get("name"), point.get("type"), point.get("id"));
			routeArray.add(route);
		}
		// Sorts by the number after "Day ", so Day 2 comes before Day 10 even though the name ASC
		// query returns Day 10 first. A name that does not parse compares as equal to anything.
		Collections.sort(routeArray, new Comparator<Route>() {
			@Override
			public int compare(Route lhs, Route rhs) {
				int res = 0;
				String name1 =   lhs.name;
			    String name2 =   rhs.name;
				try {
					int r1 = Integer.parseInt(name1.replace("Day ", ""));
					int r2 = Integer.parseInt(name2.replace("Day ", ""));
					res = r1 - r2;
				} catch (Exception e) {
				}
			    return res;
			}
		});
	}

	/**
	 * Counts routes holding more than two points and sends the route activation event as soon as a
	 * second such route is found, stopping the scan there. It needs at least two routes; with
	 * fewer, nothing is queried or sent. The event is sent again on each reload while the
	 * condition holds.
	 */
	private void checkActivation() {
		if (routes.size() > 1) {
			RoutePointsDbHelper pointsDb = new RoutePointsDbHelper(this);
			int activatedRoutesCount = 0;
			for (int i = 0; i < routes.size(); i++) {
				HashMap<String, String> route = routes.get(i);
				String routeId = route.get("id");
				SparseArray<HashMap<String, String>> points = pointsDb.select(new String[]{"id"}, "map_id=?", new String[]{routeId});
				if (points.size() > 2) activatedRoutesCount++;
				if (activatedRoutesCount >= 2) {
					Log.d(LOG_TAG, "Route activate!");
					sendEvent("activation", "route", "load");
					pointsDb.close();
					return;
				}
			}
			Log.d(LOG_TAG, "Route NOT activate");
			pointsDb.close();
		}
	}

	/**
	 * On Honeycomb and later, the create-routes dialog handles creation. On older systems, if no
	 * routes exist, five user routes named Day 1 to Day 5 are inserted directly. They are tagged
	 * with the app id only when the table already has more than one row, and then the list is
	 * refreshed.
	 */
	final void editRoutePress() {
		final int DAYS_COUNT = 5;
		final String TYPE_USER = "user";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ShowCreateRoutesDialog routesDialog = new ShowCreateRoutesDialog(this);
			routesDialog.showPicker();
		} else {
			RouteDbHelper routeDbHelper = new RouteDbHelper(this);
			SparseArray<HashMap<String, String>> routes = null;
			int count = routeDbHelper.getCount();
			if (count > 1) {
				routes = routeDbHelper.select(new String[]{"id"}, "app_id=?", new String[]{appId});
			} else {
				routes = routeDbHelper.select(new String[]{"id"});
			}
			int routeCount = routes.size();
			if (routeCount == 0) for (int i = 0; i < DAYS_COUNT; i++) {
				ContentValues updatedValues = new ContentValues();
				updatedValues.put("name", "Day " + (i + 1));
				updatedValues.put("type", TYPE_USER);
				if (routeDbHelper.getCount() > 1) updatedValues.put("app_id", appId);
			    routeDbHelper.insert(updatedValues);
			}
			routeDbHelper.close();
			updateAdapter();
		}
	}

	final void savePoint(String serverId, String routeId) {
		new RoutePointSaveHelper(this).savePointByServerId(serverId, routeId);
	}

	private void setAdapter() {
		Button downloadBtn = (Button) findViewById(R.id.route_download);
		TextView tipText = (TextView) findViewById(R.id.route_tip_text);
		Button tipButton = (Button) findViewById(R.id.route_tip_create);
		// The tip button uses the title color, and tapping it starts route creation the same way
		// the menu item does.
		tipButton.setBackgroundColor(titleColor);
		LinearLayout tipLayout = (LinearLayout) findViewById(R.id.route_tip_layout);
		tipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editRoutePress();
			}
		});
		// Empty state: the list adapter is cleared. Without a guide, a creation tip appears, in
		// Russian for the ru locale and blank otherwise. With a guide, a download button appears
		// instead.
		if ((routes == null) || (routes.size() <= 0)) {
			listView.setAdapter(null);
			boolean isHaveGuide = myPreferencesManager.loadIntPreferences("is_have_guide") == 1;
			if (!isHaveGuide) {
				downloadBtn.setVisibility(View.GONE);
				tipLayout.setVisibility(View.VISIBLE);
				String currentLanguage = Locale.getDefault().getLanguage();
				if (currentLanguage.equals("ru")) {
					tipText.setText("Здесь Вы можете создавать план осмотра достопримечательностей по дням. Нажмите 'Создать' и введите количество дней поездки, после этого Вы сможете добавлять достопримечательности к каждому дню. Скачайте офлайн карту, чтобы автоматически рассчиталось расстояние Вашего маршрута.");
				} else {
					tipText.setText("");
				}
				return;
			}
			downloadBtn.setBackgroundColor(new TitleColorManager(this).getTitleColor());
			downloadBtn.setVisibility(View.VISIBLE);
			tipLayout.setVisibility(View.GONE);
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEvent("route activity", "routes list", "download routes press");
					Intent intent = new Intent(RouteActivity.this, DownloadRouteActivity.class);
					startActivity(intent);
				}
			});
			return;
		}
		// With routes present, both empty-state views are hidden and a fresh adapter is bound to
		// routeArray.
		tipLayout.setVisibility(View.GONE);
		downloadBtn.setVisibility(View.GONE);

		RouteAdapter adapter = new RouteAdapter(this, routeArray);
		listView.setAdapter(adapter);
	}

	/**
	 * Confirming deletes the day, renumbers the remaining days and reloads the list, in that
	 * order. Cancel does nothing.
	 */
	final void showDeleteDayDialog(final String dayId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.default_delete) + "?");
		builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            	deleteDay(dayId);
            	refreshDaysNames();
            	updateAdapter();
            }
        });
		builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            }
        });
		builder.show();
	}

	/**
	 * Points are removed by map_id before the route row itself, so no points are left pointing at
	 * a deleted route id.
	 */
	final void deleteDay(String dayId) {
		RoutePointsDbHelper pointsDb = new RoutePointsDbHelper(this);
		pointsDb.delete("map_id=?", new String[]{dayId});
		pointsDb.close();
		RouteDbHelper routeDbHelper = new RouteDbHelper(this);
		routeDbHelper.delete("id=?", new String[]{dayId});
		routeDbHelper.close();
	}

	/**
	 * Renames this app's remaining routes to Day 1 through Day n in day order (shorter names first,
	 * then name ASC, so Day 9 comes before Day 10). For example, after Day 2 is deleted from Day 1,
	 * Day 2, Day 3, the row Day 3 becomes Day 2. Rows under app id "0" are not touched.
	 */
	final void refreshDaysNames() {
		RouteDbHelper routeDbHelper = new RouteDbHelper(this);
		SparseArray<HashMap<String, String>> routes = routeDbHelper.select(new String[]{"id"},"app_id=?", new String[]{appId}, "length(name), name ASC");
		for (int i = 0; i < routes.size(); i++) {
			ContentValues updatedValues = new ContentValues();
			updatedValues.put("name", "Day " + (i + 1));
			HashMap<String, String> point = routes.get(i);
			String id = point.get("id");
			routeDbHelper.update(updatedValues, "id=?", new String[]{id});
		}
		routeDbHelper.close();
	}
}
