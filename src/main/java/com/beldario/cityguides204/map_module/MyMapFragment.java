/*
 * Shows the host activity's list of place rows as markers on a Google MapView and saves
 * long-pressed points as user markers in the markers database. onAttach keeps the host
 * SuperMapActivity and builds an icon helper. onActivityCreated creates the preferences manager
 * and asks for the map, which arrives in onMapReady. onMapReady then sets up the UI, draws the
 * markers, places the camera and applies the location, traffic and map-type settings. onResume
 * repeats the drawing and camera steps, and onPause saves the camera to preferences and clears the
 * map. itemsMap links each marker to its data row, and savedMarker remembers the selected marker
 * so its normal icon can be put back.
 */
package com.beldario.cityguides204.map_module;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.helper.GeoPoint;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides204.map_module.helper.MarkerIconHelper;
import com.beldario.cityguides204.map_module.route.FavoriteRouteMapActivity;
import com.beldario.cityguides204.map_module.route.RouteMapActivity;

import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MyMapFragment extends Fragment
        implements OnMarkerDragListener, OnMapReadyCallback {

    final String LOG_TAG = "MyMapFragment";
    View fragmentView;

    /**
     * Null until onMapReady delivers it, so most methods below check for null before touching it.
     */
    GoogleMap map;
    MapView mapView;
    SupportMapFragment supportMapFragment;

    SuperMapActivity superMapActivity;

    MarkerIconHelper markerIconHelper;

    /**
     * Each marker maps to the HashMap<String, String> row it was built from. addMarkersToMap fills
     * it, and the click listener and restoreMarker read it back.
     */
    HashMap<Marker, Object> itemsMap = new HashMap<Marker, Object>();
    MyPreferencesManager myPreferencesManager;
    /**
     * The marker now showing the selected pin. selectMarker sets it and restoreMarker gives it
     * back its row icon.
     */
    Marker savedMarker;
    /**
     * Set by the my-location change listener from mapTuning. It stays null until the first fix,
     * and findMyLocation does nothing until then.
     */
    Location currentLocation;

    Logger log = Helper.getMyLog(MyMapFragment.class.getName());

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "onActivityCreated");
        // Created here, so chooseMapCenter, setTrafficType and the other preference readers only
        // work once this method has run. getMapAsync is called after this line, so onMapReady
        // always finds the manager ready.
        myPreferencesManager = new MyPreferencesManager(superMapActivity);
        try {
            // If fragmentView is null because inflation failed, this throws NullPointerException,
            // and the catch below reports it as an event instead of crashing.
            View mapContainer = fragmentView.findViewById(R.id.map_fragment_mymap);
            if (mapContainer != null) {
                mapView = (MapView) mapContainer;
                // MapView needs its lifecycle forwarded by hand. It gets onCreate here, and
                // onResume, onPause, onLowMemory and onDestroy in the matching methods below.
                mapView.onCreate(savedInstanceState);
                mapView.getMapAsync(this);
            }
        } catch (NullPointerException e) {
            superMapActivity.sendEvent("errors", "online map", "on activity created");
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be a SuperMapActivity, or this cast throws ClassCastException. With
        // retain-instance on, this runs again after each activity recreation and refreshes the
        // reference.
        this.superMapActivity = (SuperMapActivity) activity;
        markerIconHelper = new MarkerIconHelper(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // A retained fragment still holds its earlier view, which is detached from its old parent
        // here before a new layout is inflated.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
        }
        try {
            // attachToRoot is false because the fragment manager adds the returned view itself. On
            // InflateException, fragmentView keeps its previous value, which may be null, and that
            // value is returned.
            fragmentView = inflater.inflate(R.layout.map_fragment, container, false);
        } catch (InflateException e) {
            log.log(Level.SEVERE, "InflateException", e);
        }
        // The fragment object survives configuration changes, so itemsMap, savedMarker and
        // currentLocation keep their values across activity recreation.
        setRetainInstance(true);
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes a nested map fragment if one is held. Any exception from building or committing
        // the transaction is logged instead of thrown.
        if (supportMapFragment != null
                && getFragmentManager() != null
                && getFragmentManager().beginTransaction() != null) {

            try {
                getFragmentManager()
                        .beginTransaction()
                        .remove(supportMapFragment)
                        .commit();
                supportMapFragment = null;
                log.info("supportMapFragment removed");
            } catch (Exception e) {
                log.log(Level.SEVERE, "Unknown exception", e);
            }

        }

        // Detaches the view so that a retained instance does not keep it tied to the container
        // being destroyed.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null)
                parent.removeView(fragmentView);
            log.info("fragmentView removed");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(LOG_TAG, "Map ready");
        // The order matters. Listeners are installed before markers are drawn, and the camera is
        // placed after addMarkersToMap, which may already have centred on a single item.
        map = googleMap;
        mapTuning();
        showRoteDistance();
        showCircles();
        refreshAllMarkers(true);
        chooseMapCenter();
        addMyLocation();
        setTrafficType();
        setMapType();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
        Log.d(LOG_TAG, "onPause");
        // The camera is saved before map.clear() so chooseMapCenter can restore it on resume. The
        // markers are redrawn in onResume.
        saveLastCoordinate();
        if (map != null) {
            map.clear();
            Log.d(LOG_TAG, "map.setMyLocationEnabled(false)");
            // When neither location permission is granted, the method returns here, so
            // hideInfoWindow below is skipped in that case.
            if (ActivityCompat.checkSelfPermission(superMapActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(superMapActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // setMyLocationEnabled requires one of the location permissions, which is why it comes
            // after the check above.
            map.setMyLocationEnabled(false);
        }
        hideInfoWindow();
    }

    /**
     * Closes the activity's info window and also resets the overlay circles through showCircles.
     */
    private void hideInfoWindow() {
        if (superMapActivity != null) {
            superMapActivity.hideInfoWindow();
            showCircles();
        }
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        refreshAllMarkers(true);
        chooseMapCenter();
        addMyLocation();
        setTrafficType();
        setMapType();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the saved-state bundle from ever being empty by writing a fixed key/value pair
        // before the superclass saves its own state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Each parseable row becomes a marker. For example, latitude "53.9" and longitude "27.56" give
     * a marker at (53.9, 27.56) with the icon MarkerIconHelper picks for that row. A row whose
     * latitude or longitude string does not parse is skipped.
     */
    public void addMarkersToMap() {
        if (map != null && superMapActivity != null && superMapActivity.data != null) {
            for (int i = 0; i < superMapActivity.data.size(); i++) {
                HashMap<String, String> dataItem = superMapActivity.data.get(i);
                String latitudeString = dataItem.get("latitude");
                double latitude;
                try {
                    latitude = Double.valueOf(latitudeString);
                } catch (NumberFormatException e) {
                    Log.d(LOG_TAG, "latitude NumberFormatException");
                    continue;
                }
                String longitudeString = dataItem.get("longitude");
                double longitude;
                try {
                    longitude = Double.valueOf(longitudeString);
                } catch (NumberFormatException e) {
                    continue;
                }
                BitmapDescriptor icon = getItemIcon(dataItem);
                MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(
                        latitude, longitude));
                markerOptions.icon(icon);
                Marker marker = map.addMarker(markerOptions);
                itemsMap.put(marker, dataItem);
                // With exactly one row, that marker is selected right away so its info window
                // opens, and it is centred on if the activity asks for centring.
                if (superMapActivity.data.size() == 1) {
                    selectMarker(dataItem, marker);
                    if (superMapActivity.isNeedMapCenter == true) {
                        setMapCenterBetweenPoints();
                    }
                }
            }

            // Listeners are installed again on every refresh and replace the earlier ones.
            // Returning false keeps the map's default marker-click handling after the previous
            // selection is restored and the new one selected.
            map.setOnMarkerClickListener(new OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    restoreMarker();
                    superMapActivity.marker = marker;
                    // The cast holds because addMarkersToMap only stores data rows as values.
                    HashMap<String, String> dataItem = (HashMap<String, String>) itemsMap.get(marker);
                    selectMarker(dataItem, marker);
                    return false;
                }
            });

            // Tapping empty map area deselects the current marker and closes the info window.
            map.setOnMapClickListener(new OnMapClickListener() {
                @Override
                public void onMapClick(LatLng ll) {
                    restoreMarker();
                }
            });

        }
    }

    /**
     * Picks the camera in priority order. First is the saved camera when the host is
     * FavoriteRouteMapActivity, then a one-time centre between points when isNeedMapCenter is set.
     * Next comes any saved camera, then the data centre, then the default centre. A stored 0 in
     * latitude, longitude or zoom counts as no saved camera. For example, a route map with data
     * and isNeedMapCenter true centres on the points and clears the flag, so the next resume uses
     * the saved camera.
     */
    public void chooseMapCenter() {
        double latitude = myPreferencesManager.loadFloatPreferences("last_latitude");
        double longitude = myPreferencesManager.loadFloatPreferences("last_longitude");
        int altitude = myPreferencesManager.loadIntPreferences("last_zoom");
        if ((superMapActivity instanceof FavoriteRouteMapActivity)
                && latitude != 0 && longitude != 0 && altitude != 0) {
            setMapFocus(new LatLng(latitude, longitude), altitude);
        } else if (superMapActivity.data != null
                && superMapActivity.data.size() > 0
                && superMapActivity.isNeedMapCenter) {
            superMapActivity.isNeedMapCenter = false;
            setMapCenterBetweenPoints();
        } else if (latitude != 0 && longitude != 0 && altitude != 0) {
            setMapFocus(new LatLng(latitude, longitude), altitude);
        } else if (superMapActivity.data != null
                && superMapActivity.data.size() > 0
                && map != null) {
            setMapCenterBetweenPoints();
        } else {
            setDefaultCenter();
        }
    }

    /**
     * The bitmap comes from MarkerIconHelper based on the row's fields and is wrapped as a map
     * icon.
     */
    private BitmapDescriptor getItemIcon(HashMap<String, String> dataItem) {
        return BitmapDescriptorFactory.fromBitmap(markerIconHelper.getBitmapIcon(dataItem));
    }

    /**
     * Turns on the my-location layer when either the fine or the coarse location permission is
     * granted.
     */
    private void addMyLocation() {
        if (map != null) {
            if (ActivityCompat.checkSelfPermission(superMapActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(superMapActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    private void mapTuning() {
        if (map != null) {
            // Initialises the Maps SDK so the BitmapDescriptorFactory and CameraUpdateFactory
            // calls elsewhere can be used.
            MapsInitializer.initialize(superMapActivity);
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setIndoorLevelPickerEnabled(false);
            UiSettings uiSettingsBase = map.getUiSettings();
            uiSettingsBase.setMapToolbarEnabled(false);
            uiSettingsBase.setMyLocationButtonEnabled(false);
            map.setOnMyLocationButtonClickListener(new OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // With no location fix yet, a short toast tells the user. Returning false lets
                    // the map run its default button action.
                    if (map.getMyLocation() == null) {
                        Toast.makeText(superMapActivity, getString(R.string.map_my_position_not_found),
                                Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
            map.setOnMapLongClickListener(new OnMapLongClickListener() {

                @Override
                public void onMapLongClick(LatLng ll) {
                    // A long press stores the pressed point as a new user marker and redraws the
                    // map.
                    saveTempPointInUserDb(ll);
                }
            });

            map.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    currentLocation = location;
                }
            });

        }
    }

    /**
     * Closes the info window and gives the previously selected marker its normal icon back, found
     * through its itemsMap row. savedMarker is not cleared, and an IllegalArgumentException from
     * setIcon is only logged.
     */
    final void restoreMarker() {
        Log.d(LOG_TAG, "restoreMarker");
        hideInfoWindow();
        if (savedMarker != null) {
            HashMap<String, String> dataItem = (HashMap<String, String>) itemsMap.get(savedMarker);
            if (dataItem != null) {
                try {
                    savedMarker.setIcon(getItemIcon(dataItem));
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, "" + e);
                }
            }
        }

    }

    /**
     * Inserts the point as a user row with user_point 1, favorite 0 and a random int as server_id.
     * The name is the coordinates to four decimals, so (53.90451, 27.56112) becomes "53.9045,
     * 27.5611" with the default locale's decimal mark. The database is closed right after the
     * insert, and the same random id is passed on to showLongClickInfoWindow.
     */
    final void saveTempPointInUserDb(LatLng ll) {
        DbManager dbManager = new MarkersDbHelper(superMapActivity);
        ContentValues values = new ContentValues();
        int random = new Random().nextInt();
        values.put("server_id", random);
        values.put("name",
                String.format("%.4f", ll.latitude) + ", "
                        + String.format("%.4f", ll.longitude));
        values.put("country", "");
        values.put("city", "");
        values.put("address", "");
        values.put("icon_url", "");

        values.put("latitude", ll.latitude);
        values.put("longitude", ll.longitude);

        values.put("more_info_url", "");
        values.put("favorite", 0);
        values.put("user_point", 1);
        values.put("description", "");
        dbManager.insert(values);
        dbManager.closeDatabase();
        showLongClickInfoWindow(random);

    }

    /**
     * Opens the activity's info window for the row, records the marker for restoreMarker, and
     * swaps its icon for the selected pin.
     */
    final void selectMarker(HashMap<String, String> dataItem, Marker marker) {
        superMapActivity.showInfoWindow(dataItem, null, map);
        savedMarker = marker;
        marker.setIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.selected_pin));
    }

    /**
     * map.clear() removes every marker before addMarkersToMap draws the current data again. When
     * removeWindows is true, the info window is closed first.
     */
    public void refreshAllMarkers(boolean removeWindows) {
        if (removeWindows) {
            hideInfoWindow();
        }
        if (map != null) {
            map.clear();
        }
        addMarkersToMap();
    }

    /**
     * Stores the camera target as floats and the zoom cast to int, so a zoom of 14.7 is saved as
     * 14. chooseMapCenter reads these three values back.
     */
    protected void saveLastCoordinate() {
        if (map != null) {
            myPreferencesManager.saveFloatPreferences("last_latitude", (float) map
                    .getCameraPosition().target.latitude);
            myPreferencesManager.saveFloatPreferences("last_longitude", (float) map
                    .getCameraPosition().target.longitude);
            myPreferencesManager.saveIntPreferences("last_zoom", (int) map
                    .getCameraPosition().zoom);
        }
    }

    /**
     * Zoom is the activity's altitude plus 2. The coordinates come from string preferences, and an
     * empty string means 0. For example, altitude 10 with "53.9" and "27.56" gives the camera at
     * (53.9, 27.56) at zoom 12.
     */
    private void setDefaultCenter() {
        int defaultMapAltitude = superMapActivity
                .getAltitudeForMapCenter() + 2;
        String centerLatitudeString = myPreferencesManager
                .loadStringPreferences("latitude_center");
        Log.d(LOG_TAG, "centerLatitudeString= " + centerLatitudeString);
        double defaultMapLatitude = 0;
        if (!centerLatitudeString.equals(""))
            defaultMapLatitude = Double.valueOf(centerLatitudeString);

        String centerLongitudeString = myPreferencesManager
                .loadStringPreferences("longitude_center");
        Log.d(LOG_TAG, "centerLongitudeString= " + centerLongitudeString);
        double defaultMapLongitude = 0;
        if (!centerLongitudeString.equals(""))
            defaultMapLongitude = Double.valueOf(centerLongitudeString);
        if (map != null) {
            Log.d(LOG_TAG, "set camera position");
            setMapFocus(new LatLng(defaultMapLatitude, defaultMapLongitude),
                    defaultMapAltitude);
        }
    }

    /**
     * Uses the activity's calculateMapCenter for both the centre and the zoom. Without data or a
     * map, it falls back to the default centre.
     */
    public void setMapCenterBetweenPoints() {
        if (superMapActivity.data != null
                && superMapActivity.data.size() > 0
                && map != null) {
            GeoPoint center = superMapActivity
                    .calculateMapCenter();
            double lat = center.getLatitude();
            double lon = center.getLongitude();
            setMapFocus(new LatLng(lat, lon), center.getAltitude());
        } else {
            setDefaultCenter();
        }
    }

    /**
     * The altitude value is used as the zoom level. moveCamera jumps there with no animation.
     */
    public void setMapFocus(LatLng latLng, int altitude) {
        if (map != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                    latLng, altitude);
            map.moveCamera(cu);
        }
    }

    /**
     * Centres on the last fix reported by the location listener at a fixed zoom of 12.
     */
    public void findMyLocation() {
        if (currentLocation != null) {
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            setMapFocus(new LatLng(latitude, longitude), 12);
        }
    }

    /**
     * The stored map_type_online value maps 0 to normal, 1 to hybrid, 2 to satellite and 3 to
     * terrain. Any other value leaves the current map type as it is.
     */
    private void setMapType() {
        if (map != null) {
            int mapType = 0;
            if (myPreferencesManager != null)
                mapType = myPreferencesManager.loadIntPreferences("map_type_online");
            if (mapType == 0) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (mapType == 1) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else if (mapType == 2) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (mapType == 3) {
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            }
        }
    }

    /**
     * Traffic is shown only when the stored value is exactly 1. Any other value, including a
     * missing one read as 0, turns it off.
     */
    private void setTrafficType() {
        if (map != null) {
            if (myPreferencesManager.loadIntPreferences("map_is_traffic_on") == 1) {
                map.setTrafficEnabled(true);
            } else {
                map.setTrafficEnabled(false);
            }
        }
    }

    /**
     * Hides the activity's circles and shows the two small ones again with argument 0. An
     * EasyMapActivity host also gets its big circle.
     */
    private void showCircles() {
        superMapActivity.hideCircles();
        superMapActivity.showFirstSmallCircle(0);
        superMapActivity.showSecondSmallCircle(0);
        if (superMapActivity instanceof EasyMapActivity) {
            ((EasyMapActivity) superMapActivity).showBigCircle(0);
        }
    }

    /**
     * Hands the new row's id to the activity as serverId, has the activity reload its markers,
     * then redraws the map with the info window closed.
     */
    private void showLongClickInfoWindow(int id) {
        superMapActivity.serverId = String.valueOf(id);
        superMapActivity.getAllMarkers();
        refreshAllMarkers(true);
    }

    /**
     * Only for a RouteMapActivity host: makes the distance label visible and appends " km.", so
     * "12.4" shows as "12.4 km.". A null distance leaves the label visible with its old text.
     */
    public void showRoteDistance() {
        if (superMapActivity instanceof RouteMapActivity) {
            TextView tv = (TextView) fragmentView
                    .findViewById(R.id.map_fragment_route_distance);
            tv.setVisibility(View.VISIBLE);
            String allDistance = ((RouteMapActivity) superMapActivity)
                    .getAllDistance();
            if (allDistance != null)
                tv.setText(allDistance + " km.");
        }
    }

}
