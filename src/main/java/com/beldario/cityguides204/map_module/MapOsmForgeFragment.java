/*
 * Shows an offline vector map from a local map file, overlays the host activity's points as
 * tappable markers, and computes walking routes on a routing graph stored in the same folder. When
 * the map file is missing, it shows a download toolbar instead of the map. The lifecycle drives
 * the layer stack: onCreateView builds the MapView and tile cache, onStart adds the tile renderer
 * layer, onResume adds the location overlay and restores the center, stored routes and markers,
 * onPause saves the camera and removes every non-tile layer, and onStop removes and closes the tile
 * renderer layer. Routing needs loadGraphStorage to fill tmpHopp first; calcPath and
 * startCalculate then query it off the UI thread, and showRoute draws each result and adds up its
 * distance.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.Path;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.routing.util.FlagEncoder;
import com.graphhopper.util.PointList;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.DownloadHelper;
import com.beldario.cityguides204.helper.GeoPoint;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.ProgressManager;
import com.beldario.cityguides204.helper.TipRightCornerActivity;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides204.map_module.helper.MarkerIconHelper;
import com.beldario.cityguides204.map_module.route.FavoriteRouteMapActivity;
import com.beldario.cityguides204.map_module.route.RouteMapActivity;
import com.beldario.cityguides204.menu.DownloadButton;
import com.beldario.cityguides204.start.PopUpActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Logger;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class MapOsmForgeFragment extends Fragment {

    /**
     * Endpoints of the latest routing request, written by calcPath after any clamping to the map
     * center; showRoute centers on the destination and showWholeRouteOnMap frames both points.
     */
    double toLat;
	double fromLat;
	final String LOG_TAG = "MapOsmForgeFragment";
	/**
	 * Each successful response, kept so restoreDirections can redraw the route after onPause has
	 * removed the polylines; deleteRoute and a tap on the routing panel empty it.
	 */
	public ArrayList<GHResponse> myResponseList = new ArrayList<GHResponse>();
	double toLon;
	double fromLon;
	/**
	 * Marker whose bitmap was last swapped to the selected pin by selectMarker.
	 */
	Marker lastMarker;

	SuperMapActivity superMapActivity;
	MyPreferencesManager myPreferencesManager;
	MapView mapView;
	protected MyLocationOverlay myLocationOverlay;
	/**
	 * Static, so the value is shared by every instance of this fragment.
	 */
	static boolean popUpShowed = false;

	ImageView deleteIcon;
	LinearLayout routingInfo;
	
	/**
	 * Calls createLayers again, which appends the current tile renderer layer to the layer list,
	 * then resets the zoom and center from preferences.
	 */
	public void refreshMap() {
		createLayers();
		
		setDefaultCenter();
	}

	MarkerIconHelper markerIconHelper;

    /**
     * Rebuilds the markers from the activity's data, one marker per entry. Entries whose latitude
     * or longitude fails to parse are skipped. The markers go on top of the existing layers, and
     * markersLayerIndex records where they start.
     */
    private void addMarkers() {
		
		if (mapView == null) {
			return;
		}
		if (superMapActivity == null) {
			return;
		}

		// The activity's data list is read only after this call returns.
		superMapActivity.getAllMarkers();

		if (superMapActivity.data != null) {
							
			// A new collection on every call, because deleteAllMarkersFromMap removes exactly the
			// markers held here before the next rebuild.
			markersLayer = new ArrayList<>();

			for (int i = 0; i < superMapActivity.data.size(); i++) {

				HashMap<String, String> item = superMapActivity.data.get(i);

				double latitude = 0;
				String latitudeString = item.get("latitude");

				try {
					latitude = Double.valueOf(latitudeString);
				} catch (NumberFormatException e) {
					continue;
				}

				double longitude = 0;
				String longitudeString = item.get("longitude");
				
				try {
					longitude = Double.valueOf(longitudeString);
				} catch (NumberFormatException e) {
					continue;
				}
					
				LatLong latLong = new LatLong(latitude, longitude);
				
				Drawable icon = markerIconHelper.getDrawableIcon(item);

				final Marker tappableMarker = createTappableMarker(superMapActivity, icon, latLong, item);

				markersLayer.add(tappableMarker);

			}

			// With exactly one point in the data, that point is selected at once, so its info
			// window and selected pin appear without a tap.
			if (superMapActivity.data.size() == 1 && markersLayer.size() == 1) {
				selectMarker(superMapActivity, (Marker) markersLayer.iterator().next(), superMapActivity.data.get(0));
			}
			
			Layers layers = mapView.getLayerManager().getLayers();
			// Index of the first marker. For example, with the tile layer and the location overlay
			// already present (size 2), the markers occupy index 2 onward; selectMarker redraws
			// the layer at this index.
			markersLayerIndex = layers.size();
			// Inserting at an index equal to the current size appends the markers after every
			// existing layer.
			layers.addAll(markersLayerIndex, markersLayer);

		}
	}

	
	Collection<Layer> markersLayer;
	int markersLayerIndex = 0;

    /**
     * Overwritten for each marker; every converted bitmap has its reference count raised so it
     * stays usable while its marker draws it.
     */
    Bitmap markerBitmap;


	/**
	 * The vertical offset is minus half the bitmap height, so the bottom edge of the icon, not its
	 * middle, sits on the coordinate. A 48-pixel pin is shifted up by 24.
	 */
	private Marker createTappableMarker(final Context context, Drawable drawable, LatLong latLong, final HashMap<String, String> item) {
		
		markerBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
		markerBitmap.incrementRefCount();
		
		final Marker tappableCircle = new SelectableMarker(this, latLong, markerBitmap, 0,

		-markerBitmap.getHeight() / 2, context, item) {

			
			// Returning true when the press lands on this marker consumes it, so the press does
			// not reach the tile renderer's handler below, which would create a user point.
			@Override
			public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
				

				return contains(layerXY, tapXY);
			}
		
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
				
				// Hit test against this marker's drawn bitmap; a tap outside clears the old selection
				// (SelectableMarker) and is left to the other layers.
				if (contains(layerXY, tapXY)) {

					
					// Here this is the anonymous marker itself, so the tapped marker gets the
					// selected pin.
					selectMarker(context, this, item);

					return true;

				}

				return super.onTap(tapLatLong, layerXY, tapXY);

			}

		};
		return tappableCircle;
	}

    /**
     * Call this method with you want show a route-map.
     *
     */
	public void readyToRoute(double startLatitude, double startLongitude, double destLatitude, double destLongitude) {
		// Clears any previous route first. The loader is shown through runOnUiThread, so the call
		// works from any thread.
		deleteRoute();
		superMapActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				routeLoader.setVisibility(View.VISIBLE);
			}
		});
        calcPath(startLatitude, startLongitude, destLatitude, destLongitude);
    }

	/**
	 * Opens the info window for the item, then on API 11 and later gives this marker the
	 * selected-pin bitmap. It redraws the layer at markersLayerIndex and remembers the marker and
	 * its item.
	 */
	final void selectMarker(Context context, Marker tappableCircle,	HashMap<String, String> item) {
		
		addInfoWindow(context, item);
		
		Drawable drawable = context.getResources().getDrawable(R.drawable.selected_pin);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {		
			
			if (drawable != null) {
				lastBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
				lastBitmap.incrementRefCount();
				tappableCircle.setBitmap(lastBitmap);
			}
		
		}

		Layers layers = mapView.getLayerManager().getLayers();

		// Guards against markersLayerIndex pointing past the end of a list that has shrunk since
		// addMarkers ran.
		if (layers.size() > markersLayerIndex) {
			Layer layer = layers.get(markersLayerIndex);
			layer.requestRedraw();
		}
		
		lastMarker = tappableCircle;
		lastItem = item;

	}
	
	HashMap<String, String> lastItem;

	Bitmap lastBitmap;

    /**
     * Callers in this class pass the host activity as context, so the cast to SuperMapActivity
     * holds.
     */
    private void addInfoWindow(Context context, HashMap<String, String> item) {

        ((SuperMapActivity) context).showInfoWindow(item, mapView, null);

    }

	public MapOsmForgeFragment() {
		
	}

	private TileCache tileCache;
	
	private TileRendererLayer tileRendererLayer;
	/**
	 * A renderer layer is built only when a map name is stored and its .map file exists; the map
	 * is then shown and the download toolbar hidden. When the file is absent, the field keeps
	 * whatever layer an earlier call since the last onStop built, and that layer is added again
	 * below.
	 */
	private void createLayers() {
		Log.d(LOG_TAG, "createLayers");

		File file = getMapFile();

		// mapFileName is set in onCreateView, which runs before onStart calls this method.
		if (!mapFileName.equals("") && file.exists()) {

			Log.d(LOG_TAG, "Файл создан");
			mapView.setVisibility(View.VISIBLE);
			downloadLayout.setVisibility(View.GONE);
			MapFile mapFile = new MapFile(getMapFile());
			tileRendererLayer = new TileRendererLayer(tileCache, mapFile,
					mapView.getModel().mapViewPosition, false, true,
					AndroidGraphicFactory.INSTANCE) {

				// A long press that no marker above has consumed becomes a new user point, but
				// only once the routing graph is loaded. Returning true always consumes the press.
				@Override
				public boolean onLongPress(LatLong tapLatLong, Point thisXY,
										   Point tapXY) {

					// create point for route
					if (isReady()) {
						saveTempPointInUserDb(tapLatLong);
						refreshAllMarkers();
					}

					return true;
				}

			};

		}

		if (tileRendererLayer != null) {

			// OSMARENDER is one of the render themes bundled with mapsforge.
			tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);

			Layers layers = mapView.getLayerManager().getLayers();

			layers.add(tileRendererLayer);
		}

	}

	/**
	 * save point in user db for future modify
	 */
    final void saveTempPointInUserDb(LatLong tapLatLong) {
		
		// Inserts a user point at the pressed coordinate. Its name is the coordinate to four
		// decimals: 52.52001, 13.40495 becomes "52.5200, 13.4050" (the default locale sets the
		// decimal separator). The text columns are empty and favorite is 0.
		DbManager dbManager = new MarkersDbHelper(superMapActivity);
		
		ContentValues values = new ContentValues();
		Random random = new Random();
	
		// Random server_id, which may be negative; the same value is handed to
		// showLongClickInfoWindow to mark the new row.
		int vServerId = random.nextInt();
		
	

		values.put("server_id", vServerId);
		
		values.put("name", String.format("%.4f", tapLatLong.latitude) + ", " + String.format("%.4f",tapLatLong.longitude));
		values.put("country", "");
		values.put("city", "");
		values.put("address", "");
		values.put("icon_url", "");
		values.put("latitude", tapLatLong.latitude);
		values.put("longitude", tapLatLong.longitude);
		values.put("more_info_url", "");
		values.put("favorite", 0);
        // user_point = 1 marks the row as created on the map rather than loaded from the data.
        values.put("user_point", 1);
		values.put("description", "");
		dbManager.insert(values);
		dbManager.closeDatabase();
		
		showLongClickInfoWindow(vServerId);
	}

    private void showLongClickInfoWindow(int vServerId) {
		
		// The id is stored on the activity as a string before the markers are rebuilt from the
		// database.
		superMapActivity.serverId = String.valueOf(vServerId);
	
		refreshAllMarkers();
		
	

	}

    /**
     * calc path of given points (without timer)
     *
     */
	public void calcPath(double fromLat, double fromLon, double toLat, double toLon) {

		// Any endpoint that falls outside the stored map borders is replaced by the stored map
		// center, and hasErrors is set. For example, a start outside the borders routes from the
		// center, and in a RouteMapActivity a dialog is shown instead of the route.
		boolean hasErrors = false;

		if (!isPointOnMap(fromLat, fromLon)){
			fromLat = getLatitudeCenter();
			fromLon = getLongitudeCenter();
			hasErrors = true;
		}
		if (!isPointOnMap(toLat, toLon)){
			toLat = getLatitudeCenter();
			toLon = getLongitudeCenter();
			hasErrors = true;
		}

		// Saved after clamping, so showRoute and showWholeRouteOnMap use the coordinates actually
		// routed.
		this.fromLat = fromLat;
		this.fromLon = fromLon;
		this.toLat = toLat;
		this.toLon = toLon;

		startCalculate(fromLat, fromLon, toLat, toLon, hasErrors);

	}

	/**
	 * Compares the point against four borders read from preferences. A border that is missing,
	 * empty or unparsable stays 0. With left 13.0, right 13.8, bottom 52.3 and top 52.7, the point
	 * (52.5, 13.4) is inside. All comparisons are strict, so a point exactly on a border is
	 * outside. With no borders stored, every point is outside.
	 */
	private boolean isPointOnMap(double latitude, double longitude) {

		double left = 0;
		double bottom = 0;
		double right = 0;
		double top = 0;

		String leftString = myPreferencesManager.loadStringPreferences("map_border_left");
		String bottomString = myPreferencesManager.loadStringPreferences("map_border_bottom");
		String rightString = myPreferencesManager.loadStringPreferences("map_border_right");
		String topString = myPreferencesManager.loadStringPreferences("map_border_top");

		if (leftString != null && !leftString.equals("")){
			try {
				left = Double.parseDouble(leftString);
			} catch (NumberFormatException e) {

			}
		}
		if (bottomString != null && !bottomString.equals("")){
			try {
				bottom = Double.parseDouble(bottomString);
			} catch (NumberFormatException e) {

			}
		}
		if (rightString != null && !rightString.equals("")){
			try {
				right = Double.parseDouble(rightString);
			} catch (NumberFormatException e) {

			}
		}
		if (topString != null && !topString.equals("")){
			try {
				top = Double.parseDouble(topString);
			} catch (NumberFormatException e) {

			}
		}

		// Longitude is tested against left and right; latitude against bottom and top.
		return left < longitude && longitude < right && latitude > bottom && latitude < top;
	}

	/**
	 * Polylines drawn on the map, one per routed response; deleteRoute removes them from the
	 * layers.
	 */
	ArrayList<Polyline> routeLayerList = new ArrayList<Polyline>();
	/**
	 * Running total in kilometres across all drawn responses. onPause resets it to 0, so
	 * restoreDirections sums again from zero.
	 */
	double totalDistance = 0;

    /**
     * Removes the drawn polylines from the map, resets the distance, hides the routing panel and
     * forgets the stored responses, so restoreDirections will not redraw them.
     */
    final void deleteRoute() {
		
		totalDistance = 0;
		
		for (int i = 0; i < routeLayerList.size(); i++) {
			
			Polyline polyline = routeLayerList.get(i);
			
			if (polyline != null) {
				if (mapView != null) {
					mapView.getLayerManager().getLayers().remove(polyline);
				}
			}
			
		}
		if (routingInfo != null) {
			
			// The panel is hidden on the UI thread, so this works from any thread.
			superMapActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					routingInfo.setVisibility(View.GONE);					
				}
			});

		}

		myResponseList.clear();
	}

    /**
     * GraphHopper reports distance in metres; dividing by 100 and then by 10 gives kilometres. For
     * example, 1234 m adds 1.234 and shows "1.23 km". With several legs, the label shows their
     * sum.
     */
    private void createRoute(GHResponse resp) {
		if (!resp.hasErrors()) {
			drawRoute(resp);
			totalDistance += (resp.getDistance() / 100) / 10;

			routingSize.setText(String.format("%.2f", totalDistance) + " km");

		} else {
			Log.d(LOG_TAG, "calc error:" + resp.getErrors());
		}
	}

	/**
	 * Map archive size in bytes, parsed from preferences in onCreateView and shown in megabytes.
	 */
	float mapDataSize = 0f;

	ProgressBar progressBar;

	TextView percentText;
	
	public DownloadButton myDownloadButton;

	LinearLayout downloadLayout;

	TextView routingSize;
	
	ProgressBar routeLoader;
	
	/**
	 * Set false in onStart and true in onStop.
	 */
	boolean isFragmentStopped;
	
	Logger log = Helper.getMyLog(SuperMapActivity.class.getName());

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		superMapActivity = (SuperMapActivity) activity;
		markerIconHelper = new MarkerIconHelper(activity);
		myPreferencesManager = new MyPreferencesManager(activity);
	}

	ProgressManager progressManager;

	@Override
	public void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "onStart");
		isFragmentStopped = false;
		createLayers();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "onStop");
		isFragmentStopped = true;
		if (tileRendererLayer != null) {
			mapView.getLayerManager().getLayers().remove(tileRendererLayer);
			tileRendererLayer.onDestroy();
			tileRendererLayer = null;
		}
	}

    /**
     * Also resets the indicator circles through showCircles.
     */
    final void hideInfoWindow() {
		if (superMapActivity != null) {
			
			superMapActivity.hideInfoWindow();
			showCircles();
		}
	}

	/**
	 * Only read in onResume, where true makes the activity set up its buy layout again.
	 */
	boolean isRequestToPaidMapsNeed = false;

	int graphLoadAttempts = 0;

	boolean isMapReadyForClick = true;
	
    /**
     * Kept across onCreateView calls; it is detached from any old parent before a new view is
     * inflated into the field.
     */
    View fragmentView;

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        superMapActivity.checkDownloadButton();
        addPositionListener();
        restoreLayers();

        // show download progress
        progressManager.startProgress(progressBar, percentText, myDownloadButton, DownloadHelper.VECTOR_MAP);

        if (isRequestToPaidMapsNeed) {
            superMapActivity.setUpBuyLayout();
        }

        superMapActivity.startUnzip();

        showPopUpActivity();

    }

	private void showPopUpActivity() {
		
		boolean isNeedShow = !myPreferencesManager.loadBooleanPreferences(PopUpActivity.IS_POPUP_DONT_SHOW);

		if (isNeedShow && !popUpShowed) {
		}
		
	}

	/**
	 * For RouteMapActivity, this clears the current route and then routes each consecutive pair of
	 * points. Three points give the legs 0→1 and 1→2. The foot graph is loaded once, and each leg's
	 * thread waits for it (up to seven seconds) before calcPathForGuide routes the leg.
	 */
	private void drawDistanceIfGuide() {
		
		
		
		if ((superMapActivity instanceof RouteMapActivity) && (superMapActivity.data != null)) {
			
			deleteRoute();

			prepareViewForGuideRoute();		

			loadGraphStorage("foot");
					
			for (int i = 0; i < superMapActivity.data.size(); i++) {

				final HashMap<String, String> item = superMapActivity.data.get(i);	
				
				HashMap<String, String> item2 = null;
				
				if (i + 1 < superMapActivity.data.size()) {
					item2 = superMapActivity.data.get(i + 1);
				}
				
				if (item != null && item2!= null) {
					
					new GuideLegRouteThread(this, item, item2).start();
					
				}
				
			}
			
		}
		
	}

	/**
	 * While the legs compute, the loader and routing panel are shown and the delete icon is
	 * hidden; showRoute shows the icon again and hides the loader.
	 */
	private void prepareViewForGuideRoute() {
		
		deleteIcon.setVisibility(View.GONE);
		routeLoader.setVisibility(View.VISIBLE);
		routingInfo.setVisibility(View.VISIBLE);
	}

	
	/** Shows the running download progress and switches the button to cancel. */
	public void registerFragmentProgressThread() {
		
		// Only updates views when the fragment is on screen.
		if (isVisible()) {
			progressManager.startProgress(progressBar, percentText, myDownloadButton, DownloadHelper.VECTOR_MAP);
			myDownloadButton.setType("cancel", 0);
		}
	}
	

    /** call this method when fragment is ready for map file download */

	protected void readyToDownload() {
		// Resets the button and progress to 0%, points the button at the map folder and hides the
		// map until a file is available.
		Log.d(LOG_TAG, "readyToDownload");
		
		myDownloadButton.setType("startDownload", 0);
		progressBar.setProgress(0);
		percentText.setText("0%");

		// Same folder as getMapFile and loadGraphStorage: <external
		// storage>/mobotex/<mapFileName>-gh/.
		File file = new File((Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + "-gh/"));
		myDownloadButton.setClickAction(superMapActivity, this, file, superMapActivity.tracker, true);

		if (mapView != null) {
			mapView.setVisibility(View.GONE);
		}
		
	}

    /**
     * Removes and destroys every layer except tile renderer layers. That covers markers, the
     * location overlay and route polylines, which onResume rebuilds.
     */
    protected void destroyLayers() {


		if (mapView != null) {
			for (Layer layer : mapView.getLayerManager().getLayers()) {
								
				// destroy layers
				if (!(layer instanceof TileRendererLayer)) {
					
					mapView.getLayerManager().getLayers().remove(layer);

					layer.onDestroy();
					
					
				}
			}
		}

	}
    

    /**
     * Picks the camera in priority order. FavoriteRouteMapActivity with a saved camera restores it
     * first. Otherwise, a pending request to fit the data centers between the points once. Then
     * comes the saved camera, then the data, then the default center. A saved value of exactly 0
     * counts as not saved.
     */
    protected void chooseMapCenter() {

		double startLatitude = myPreferencesManager.loadFloatPreferences("last_latitude");
		double startLongitude = myPreferencesManager.loadFloatPreferences("last_longitude");
		int startZoom = myPreferencesManager.loadIntPreferences("last_zoom");


		if (superMapActivity instanceof FavoriteRouteMapActivity) {

			Log.d(LOG_TAG, "Set map center = " + startLatitude + ", " + startLongitude);

			if (startLatitude != 0 && startLongitude != 0 && startZoom != 0) {

				mapView.getModel().mapViewPosition.setCenter(new LatLong(startLatitude, startLongitude));
				mapView.getModel().mapViewPosition.setZoomLevel((byte) startZoom);
				return;

			}

		}

		// The flag is cleared, so later resumes restore the saved camera instead of refitting the
		// points.
		if (superMapActivity.isNeedMapCenter && superMapActivity.data != null && superMapActivity.data.size() > 0) {

			superMapActivity.isNeedMapCenter = false;

			setMapCenterBetweenPoints();

		} else if (startLatitude != 0 && startLongitude != 0 && startZoom != 0) {

			mapView.getModel().mapViewPosition.setCenter(new LatLong(startLatitude, startLongitude));
			mapView.getModel().mapViewPosition.setZoomLevel((byte) startZoom);

		} else if (superMapActivity.data != null && superMapActivity.data.size() > 0) {

			setMapCenterBetweenPoints();

		} else {

			setDefaultCenter();

		}

	}
	
	/**
	 * The center is chosen before routes and markers are added, so a single auto-selected marker
	 * opens its info window at the final position.
	 */
	protected void restoreLayers() {
		
		chooseMapCenter();

		restoreDirections();

		addMarkers();

	}

    /**
     * Redraws every stored response; createRoute adds each distance back to totalDistance, which
     * onPause set to 0.
     */
    private void restoreDirections() {
		for (int i = 0; i < myResponseList.size(); i++) {
			
			routingInfo.setVisibility(View.VISIBLE);
			deleteIcon.setVisibility(View.VISIBLE);
			routeLoader.setVisibility(View.GONE);
			
			GHResponse response = myResponseList.get(i);
			
			createRoute(response);
			
		}
	}

	/**
	 * Adds a new location overlay on each resume; the previous one was removed by destroyLayers in
	 * onPause. If the overlay rejects its arguments, a toast is shown and there is no position
	 * layer.
	 */
	private void addPositionListener() {
		
		Drawable drawable = getResources().getDrawable(R.drawable.ic_current_position);
		
		if (drawable != null) {
			
		
			try {
				
				positionBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
				positionBitmap.incrementRefCount();			
				myLocationOverlay = new MyLocationOverlay(superMapActivity, mapView.getModel().mapViewPosition, positionBitmap);
				myLocationOverlay.setSnapToLocationEnabled(false);
				mapView.getLayerManager().getLayers().add(myLocationOverlay);
				
				if (myLocationOverlay != null) {
					
					myLocationOverlay.enableMyLocation(false);
				}
			} catch (IllegalArgumentException e) {
				Toast.makeText(superMapActivity, "Find position error", Toast.LENGTH_SHORT).show();
			}
			
			
		}
		
	}

	Bitmap positionBitmap;

    /**
     * Stored as floats, so the restored center keeps about seven significant digits.
     * chooseMapCenter reads these keys back.
     */
    protected void saveLastCoordinate() {
		
		if (mapView != null) {

			myPreferencesManager.saveFloatPreferences("last_latitude", (float)mapView.getModel().mapViewPosition.getCenter().latitude);
			myPreferencesManager.saveFloatPreferences("last_longitude", (float)mapView.getModel().mapViewPosition.getCenter().longitude);
			myPreferencesManager.saveIntPreferences("last_zoom", mapView.getModel().mapViewPosition.getZoomLevel());

		}
		
	}

	private void destroyTileCaches() {

		if (this.tileCache != null) {
			this.tileCache.destroy();
		}
	}


	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause");


		routingInfo.setVisibility(View.GONE);

		saveLastCoordinate();

		stopMyPositionListener();
		
		destroyLayers();

		hideInfoWindow();
		
		totalDistance = 0;
		
		progressManager.stopProgress();
	}

	private void stopMyPositionListener() {
		Log.d(LOG_TAG, "myLocationOverlay = " + myLocationOverlay);
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
	}
	
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.d(LOG_TAG, "onDestroyView");
		deleteRoute();
		destroyTileCaches();
		mapView.destroyAll();
		mapView = null;
		myLocationOverlay = null;
		myResponseList.clear();

	}

	/**
	 * Closes the info window, removes the current markers and rebuilds them from freshly loaded
	 * data.
	 */
	public void refreshAllMarkers() {
	
		hideInfoWindow();
		deleteAllMarkersFromMap();
		addMarkers();
		
	}
	
	/**
	 * Removes the markers from the layer list without destroying them; addMarkers then replaces
	 * the collection.
	 */
	private void deleteAllMarkersFromMap() {
		
		if (markersLayer != null && mapView != null) {
			
			for (Layer layer : markersLayer) {
				mapView.getLayerManager().getLayers().remove(layer);
			}
			
		}
		
	}

	/** Show progressbar of download and route progress, 
	the progress itself is managed by progressManager */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout, builds the MapView and tile cache, reads the stored map URL, size
		// and name, and wires the toolbar and routing views. Inflation failure returns null after
		// a toast. progressManager is created last and used by onResume.
		Log.d(LOG_TAG, "onCreateView");
		setHasOptionsMenu(true);

		if (fragmentView != null) {
			ViewGroup parent = (ViewGroup) fragmentView.getParent();
			if (parent != null) {
				parent.removeView(fragmentView);
			}
		}

		try {
			fragmentView = inflater.inflate(R.layout.map_osm_fragment_vector, container, false);
		} catch (InflateException e) {
			Toast.makeText(superMapActivity, "Can't load fragment", Toast.LENGTH_SHORT).show();
			return null;
		}
		
		if (superMapActivity instanceof RouteMapActivity) {
			showTip();
		}
		
		superMapActivity.setUpBuyLayout();

		initMap((FrameLayout) fragmentView.findViewById(R.id.map_osm_fragment_vector_maplayout));

		mapUrl = myPreferencesManager.loadStringPreferences("offline_map_url");
		// "city.zip" becomes "city-v2.zip".
		mapUrl = mapUrl.replace(".zip", "-v2.zip");
		String mapDataSizeString = myPreferencesManager.loadStringPreferences("offline_map_file_size_v2");
		deleteIcon = (ImageView) fragmentView.findViewById(R.id.map_osm_fragment_vector_routing_delete_icon);
		deleteIcon.setOnClickListener(new DeleteRouteClickListener(this));
		routeLoader = (ProgressBar) fragmentView.findViewById(R.id.map_osm_fragment_vector_routing_loader);
		if (!mapDataSizeString.isEmpty()) {

			try {

				mapDataSize = Float.parseFloat(mapDataSizeString);


			} catch (NumberFormatException e) {
				mapDataSize = 0;
				Toast.makeText(superMapActivity, "Map size error", Toast.LENGTH_SHORT).show();
			}

			TextView textView = (TextView) fragmentView.findViewById(R.id.map_osm_fragment_vector_size);

			// Bytes to megabytes: 52428800 shows "50.00 Mb".
			textView.setText(String.format("%.2f", (mapDataSize / (1024 * 1024))) + " Mb");

		}

		// "city.zip" becomes "city".
		mapFileName = myPreferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");

		TextView attributionText = (TextView) fragmentView.findViewById(R.id.license_text);
		attributionText.setMovementMethod(LinkMovementMethod.getInstance());

		downloadLayout = (LinearLayout) fragmentView.findViewById(R.id.map_osm_fragment_vector_download_toolbar);
		
		progressBar = (ProgressBar) fragmentView.findViewById(R.id.map_osm_fragment_vector_progressbar);
		percentText = (TextView) fragmentView.findViewById(R.id.map_osm_fragment_vector_progress_value);
		
		myDownloadButton = (DownloadButton) fragmentView.findViewById(R.id.map_osm_fragment_vector_download);
		
		TitleColorManager titleColorManager = new TitleColorManager(superMapActivity);
		myDownloadButton.setBackGround(titleColorManager.getTitleColor());
		
		routingInfo = (LinearLayout) fragmentView.findViewById(R.id.map_osm_fragment_vector_routing_info);
		// A tap forgets the stored responses so they are not redrawn after a pause, and hides the
		// panel; the polylines already drawn stay on the map.
		routingInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				myResponseList.clear();
				routingInfo.setVisibility(View.GONE);
			}
		});
		routingSize = (TextView) fragmentView.findViewById(R.id.map_osm_fragment_vector_routing_size);

		showCircles();
		
		progressManager = new ProgressManager(superMapActivity, myPreferencesManager);
		
		return fragmentView;
	}

	/**
	 * Marks the activity as showing routing and opens the tip screen only while the stored tip
	 * counter is 0.
	 */
	private void showTip() {
		
		superMapActivity.isRoutingShow = true;
		
		int tipCount = myPreferencesManager.loadIntPreferences("tip_routes_draw_offline");
		
		if (tipCount == 0) {
			Intent intent = new Intent(superMapActivity, TipRightCornerActivity.class);
			intent.putExtra("tip_key", 2);
			startActivity(intent);
		}
		
	}

	/**
	 * For the name "city", this gives <external storage>/mobotex/city-gh/city.map.
	 */
	private File getMapFile() {
		return new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + "-gh/", mapFileName
				+ ".map");
	}

	GraphHopper tmpHopp;
	String routingVehicle;

	boolean prepareInProgress;
	/**
	 * Routing and long-press point creation both require a loaded graph in tmpHopp.
	 */
	public boolean isReady() {
		if (this.tmpHopp == null || prepareInProgress) {
			Log.d(LOG_TAG, "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
			return false;
		}

		return true;
	}

    /**
     * On a background thread, creates a mobile GraphHopper and loads the graph from the map folder
     * with the vehicles it was built for; routes then ask for the given vehicle. Any exception is
     * logged and leaves tmpHopp unchanged. doInBackground always returns null.
     */
    public void loadGraphStorage(final String vehicle) {

		routingVehicle = vehicle;
		new AsyncTask<Void, Void, Path>() {
			protected Path doInBackground(Void... v) {
				try {
					String loc = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + "-gh/")
							.getAbsolutePath();
					GraphHopper tmpHopp = new GraphHopper().forMobile();
	
					tmpHopp.load(loc);

					log.info("found graph " + tmpHopp.getGraphHopperStorage().toDetailsString() + ", nodes:" + tmpHopp.getGraphHopperStorage().getNodes());
					// Assigned only after load returns without throwing, so isReady never sees a
					// graph that failed to load.
					MapOsmForgeFragment.this.tmpHopp = tmpHopp;

					return null;

				} catch (Exception ex) {
					Log.e(LOG_TAG, "can't load graph", ex);

					return null;
				}
			}


			protected void onPostExecute(Path path) {
				if (path != null) {
					Log.d(LOG_TAG, "onPostExecute");

				}
			}



		}.execute();
	}

    /**
     * Starts one plain thread per leg, so each leg's calcPath call runs off the UI thread.
     */
    private void timerRequest(final HashMap<String, String> item0, final HashMap<String, String> item1) {

		Thread thread = new Thread() {

			@Override
			public void run() {
				super.run();

				calcPathForGuide(item0, item1);
			}


		};

		thread.start();

	}

	/**
	 * Routes a leg between the coordinates read from the two items only when the graph is ready at
	 * that moment; otherwise the leg is skipped.
	 */
	final void calcPathForGuide(HashMap<String, String> item0, HashMap<String, String> item1) {

		if (isReady()) {

			MapHelper mapHelper = new MapHelper();

			Log.d(LOG_TAG, "calc start");
			calcPath(mapHelper.getLatitudeFromHashMap(item0), mapHelper.getLongitudeFromHashMap(item0), mapHelper.getLatitudeFromHashMap(item1), mapHelper.getLongitudeFromHashMap(item1));

		}

	}

    /**
     * Queries the graph for a route of the loaded vehicle (bidirectional A*, fastest). Any
     * throwable, including a missing graph, yields null and an "outside the current map" dialog.
     * Responses with errors are logged and hide the loader. In a RouteMapActivity, clamped
     * endpoints produce a dialog instead of a drawn route.
     */
    private void startCalculate(final double fromLatitude, final double fromLongitude, final double toLatitude, final double toLongitude, final boolean hasErrors) {
		Log.d(LOG_TAG, "calculating path ..." + fromLatitude + ", " + fromLongitude + "," + toLatitude + "," + toLongitude);
		superMapActivity.sendEvent("map", "vector", "start calc route");

		AsyncTask<Void, Void, GHResponse> myPath = new AsyncTask<Void, Void, GHResponse>() {

			protected GHResponse doInBackground(Void... v) {

				try {
					// The encoder of the vehicle passed to loadGraphStorage.
					FlagEncoder algoVehicle = tmpHopp.getEncodingManager().getEncoder(routingVehicle);
                    GHRequest request = new GHRequest(fromLatitude, fromLongitude, toLatitude, toLongitude).setAlgorithm("astarbi").setWeighting("fastest").setVehicle(algoVehicle.toString()).setLocale(Locale.US);

					return tmpHopp.route(request);
				} catch (Throwable t) {
					Log.d(LOG_TAG, "error while calculating route:" + t.getMessage());
				}
				return null;
			}

			protected void onPostExecute(GHResponse resp) {
				if (resp == null) {
					// start or destination point is outside the current map
					Helper.showSimpleDialog(
							superMapActivity,
							"SimpleDialog",
							"Your start or destination location are not located in the current map. Please try to choose another points");

					routeLoader.setVisibility(View.GONE);
				} else if (resp.hasErrors()) {
					Log.d(LOG_TAG, "calc error:" + resp.getErrors());
					routeLoader.setVisibility(View.GONE);
				} else {

					if (superMapActivity instanceof RouteMapActivity) {

						if (hasErrors) {

							superMapActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Helper.showSimpleDialog(superMapActivity, "SimpleDialog", "This location is not available offline. Displaying route to location on the map center");

								}
							});

						} else {

							showRoute(resp);

						}

					} else {

						showRoute(resp);

					}

				}
			}

		};

		// On API 11 and later, tasks run on the shared thread pool, so several guide legs can
		// compute in parallel; older versions use the default execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			myPath.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} else {
			myPath.execute();
		}


	}


	/**
	 * Centers the map on the latest destination, stores the response for replay and updates the
	 * panel. It must run on the UI thread, since it touches views.
	 */
	final void showRoute(GHResponse resp) {

		Log.d(LOG_TAG, "calc success");
		superMapActivity.sendEvent("activation", "get directions", "load");
		superMapActivity.sendEvent("map", "vector", "end calc route success");
		if (mapView != null) {
			mapView.getModel().mapViewPosition.setCenter(new LatLong(toLat, toLon));
		}

		myResponseList.add(myResponseList.size(), resp);
		
		routingInfo.setVisibility(View.VISIBLE);
		deleteIcon.setVisibility(View.VISIBLE);					
		routeLoader.setVisibility(View.GONE);
		
    	createRoute(resp);
		
	}

    /**
     * The polyline is tracked in routeLayerList before it is added, so deleteRoute can find and
     * remove it.
     */
    private void drawRoute(GHResponse resp) {

		Log.d(LOG_TAG, "draw calc");

        Polyline layer = createPolyline(resp);
        routeLayerList.add(routeLayerList.size(), layer);

        mapView.getLayerManager().getLayers().add(layer);

    }

    /**
     * Uses a blue stroke at alpha 200 of 255 and width 8. Each route point is copied into the
     * polyline's own coordinate list.
     */
    private Polyline createPolyline(GHResponse response) {

        Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
        paintStroke.setStyle(Style.STROKE);
        paintStroke.setColor(Color.argb(200,0, 0, 255));
        paintStroke.setStrokeWidth(8);

        Polyline line = new Polyline(paintStroke, AndroidGraphicFactory.INSTANCE);
        List<LatLong> geoPoints = line.getLatLongs();


        PointList pointList = response.getPoints();
        for (int i = 0; i < response.getPoints().getSize(); i++) {
            geoPoints.add(new LatLong(pointList.getLatitude(i), pointList.getLongitude(i)));
        }

        return line;
    }

    /** center map between start and finish points */
	public void setMapCenterBetweenPoints() {

		// The activity returns the center with the zoom level carried in the altitude field.
		GeoPoint newCenter = superMapActivity.calculateMapCenter();

		if (superMapActivity.data != null && superMapActivity.data.size() > 0 && mapView != null) {
			
			
			double latitudeCenter = newCenter.getLatitude();
			double longitudeCenter = newCenter.getLongitude();

			mapView.getModel().mapViewPosition.setCenter(new LatLong(latitudeCenter, longitudeCenter));

			mapView.getModel().mapViewPosition.setZoomLevel((byte)newCenter.getAltitude());
			
		} else {
			
			setDefaultCenter();
		}
		
		
	}

	/**
	 * An empty stored value gives 0.0; a non-numeric value makes Double.valueOf throw.
	 */
	private double getLongitudeCenter() {

		String longitudeString = myPreferencesManager.loadStringPreferences ("longitude_center");
		Log.d(LOG_TAG, "centerLongitudeString= " + longitudeString);
		return !longitudeString.equals("") ? Double.valueOf(longitudeString) : 0.0;
	}

	private double getLatitudeCenter() {
		
		String latitudeString = myPreferencesManager.loadStringPreferences ("latitude_center");
		Log.d(LOG_TAG, "centerLatitudeString= " + latitudeString);
		return !latitudeString.equals("") ?  Double.valueOf(latitudeString) : 0.0;
	}

	/**
	 * createInstance must run before the MapView is built and before any drawable is converted to
	 * a mapsforge bitmap. Zoom is limited to levels 7–20. The tile cache, named "mapcache", is
	 * sized from the tile size, a screen ratio of 1 and the overdraw factor.
	 */
	private void initMap(FrameLayout linearLayout) {

		AndroidGraphicFactory.createInstance(superMapActivity.getApplication());

		mapView = new MapView(superMapActivity);

		mapView.setClickable(true);

		mapView.getMapScaleBar().setVisible(true);
		mapView.setBuiltInZoomControls(false);

		mapView.getMapZoomControls().setZoomLevelMin((byte) 7);
		mapView.getMapZoomControls().setZoomLevelMax((byte) 20);

		linearLayout.addView(mapView);
		
		
		this.tileCache = AndroidUtil.createTileCache(superMapActivity, "mapcache",
				mapView.getModel().displayModel.getTileSize(), 1f,
				this.mapView.getModel().frameBufferModel.getOverdrawFactor());


	}


    String mapFileName;
	String mapUrl;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Only route activities get the calculate-route item, whose selection runs
        // drawDistanceIfGuide.
        if (superMapActivity instanceof RouteMapActivity) {
            inflater.inflate(R.menu.map_guide_calc_route, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.map_guide_calc_route:
                drawDistanceIfGuide();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	public void findMyLocation() {

		// Uses the overlay's last known fix; without one, a "position not found" toast is shown.
		if (myLocationOverlay != null && myLocationOverlay.getLastLocation() != null) {

			mapView.getModel().mapViewPosition.setCenter(new LatLong(myLocationOverlay.getLastLocation().getLatitude(), myLocationOverlay.getLastLocation().getLongitude()));

		} else {

            Toast.makeText(superMapActivity, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();

		}

	}

	public void showRoteDistance() {

		if (superMapActivity instanceof RouteMapActivity) {

			// Shows the activity's total distance with " km." appended; the label is left blank if
			// the total is null.
			TextView distance = (TextView) fragmentView.findViewById(R.id.map_osm_fragment_vector_route_distance);

			distance.setVisibility(View.VISIBLE);
			String allDistance = ((RouteMapActivity) superMapActivity).getAllDistance();

			if (allDistance != null) {
				distance.setText(allDistance + " km.");
			}

		}

	}

	public void showWholeRouteOnMap() {
		// Frames the last routed endpoints, again taking the zoom level from the returned
		// altitude.
		GeoPoint newCenter = superMapActivity.calcCenterBtw2Point(fromLat, fromLon, toLat, toLon);

		double latitiude = newCenter.getLatitude();
		double longitude= newCenter.getLongitude();

		mapView.getModel().mapViewPosition.setCenter(new LatLong(latitiude, longitude));
		mapView.getModel().mapViewPosition.setZoomLevel((byte)newCenter.getAltitude());
	}

	private void showCircles() {



		// All circles are hidden, then both small circles are shown at 0; the big circle is shown
		// only for EasyMapActivity.
		superMapActivity.hideCircles();

		superMapActivity.showFirstSmallCircle(0);
		superMapActivity.showSecondSmallCircle(0);

		if (superMapActivity instanceof EasyMapActivity) {
			((EasyMapActivity) superMapActivity).showBigCircle(0);
		}


	}

	private void setDefaultCenter() {
		Log.d(LOG_TAG, "setDefaultCenter");

		// The zoom is two levels above the activity's altitude, so 11 becomes 13. The center comes
		// from preferences and is (0, 0) when none is stored.
		int zoomLevel = superMapActivity.getAltitudeForMapCenter() + 2;

		mapView.getModel().mapViewPosition.setZoomLevel((byte) zoomLevel);
		mapView.getModel().mapViewPosition.setCenter(new LatLong(getLatitudeCenter(), getLongitudeCenter()));

	}

}
