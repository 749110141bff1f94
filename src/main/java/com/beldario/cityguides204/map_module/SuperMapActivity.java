/*
 * Base of every map screen: a list, an online (Google) map or an offline (mapsforge) map, chosen
 * by the map_trigger extra and switched by the bar above them. Subclasses load their points into
 * data through getAllMarkers and fill the list through setMyAdapter; the fragments read data and
 * call back into this class for the info window, the circles, the map centre, the offline map
 * download and the buy dialog.
 */
package com.beldario.cityguides204.map_module;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.billing.BillingHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.DownloadHelper;
import com.beldario.cityguides204.helper.GeoPoint;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.MapForgeDownloadHelper;
import com.beldario.cityguides204.helper.SubActivity;
import com.beldario.cityguides204.helper.UnZipHelper;
import com.beldario.cityguides204.map_module.contact_page.FavoriteContactPageActivity;
import com.beldario.cityguides204.map_module.contact_page.NormalContactPageActivity;
import com.beldario.cityguides204.map_module.contact_page.RouteContactActivity;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

public abstract class SuperMapActivity extends SubActivity {
    final String LOG_TAG = "SuperMapActivity";

    public SparseArray<HashMap<String, String>> data;
    public ListView lv;
    public ActionBarDrawerToggle mDrawerToggle;
    public MapHelper mapHelper;
    /**
     * From the "url" extra: the category's map_id, or the route id on route screens.
     */
    public String mapId;
    public String serverId;
    /**
     * "Normal", "Editable" or "Route"; picks the contact page that openContactPageActivity opens.
     */
    public String mapType;
    /**
     * "list", "online_map" or "offline_map": the fragment replaceFragment shows.
     */
    public String mapTrigger;
    /**
     * The map that replaceFragmentToLastMap returns to: the last one shown, at first the one
     * pref map_setting_type_user asks for (2 = offline).
     */
    String lastMapTrigger;
    /**
     * Name filter read by getAllMarkers; null or empty means no filter.
     */
    public String textQuery = null;

    /**
     * Only the fragment on screen is set; the other two are null.
     */
    public MapListViewFragment mapListViewFragment;
    public MyMapFragment myMapFragment;
    public MapOsmForgeFragment mapOsmForgeFragment;

    public InfoWindowHelper infoWindowHelper;
    public MyLocationManager myLocationManager;
    public DownloadHelper downloadHelper;
    public BillingHelper billingHelper;
    MapForgeDownloadReceiver mapForgeDownloadReceiver;

    public boolean isNeedMapCenter;
    public boolean isRoutingShow;
    public boolean isUserPremium;
    public Logger log = Helper.getMyLog(SuperMapActivity.class.getName());
    public Marker marker;
    public int titleColor;

    public LinearLayout switcherLayout;
    View listButton, onlineMapButton, offlineMapButton;
    public View textQueryLayout;
    public TextView textQueryTv;
    CircleView bigCircle;
    CircleSmallView firstSmallCircle, secondSmallCircle;

    protected abstract SparseArray<HashMap<String, String>> getAllMarkers();

    protected abstract BaseAdapter getMarkersAdapter();

    protected abstract void hideInfoWindow();

    protected abstract void showInfoWindow(HashMap<String, String> item, View mapView, GoogleMap googleMap);

    protected abstract void setMyAdapter(Location location, CircleView circleView, CircleSmallView circleSmallView);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The easy map brings its own toolbar above the screen; the others get the map-type drawer.
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        if (this instanceof EasyMapActivity)
            getLayoutInflater().inflate(R.layout.easy_map_toolbar, contentLayout);
        getLayoutInflater().inflate(R.layout.super_map_activity, contentLayout);
        mDrawer.addView(contentLayout, 0);
        if (!(this instanceof EasyMapActivity)) {
            mDrawer.addView(getLayoutInflater().inflate(R.layout.map_type_drawer, mDrawer, false));
            findViewById(R.id.map_type_drawer_online).setOnClickListener(new OnlineMapClickListener(this));
            findViewById(R.id.map_type_drawer_offline).setOnClickListener(new OfflineMapClickListener(this));
        }

        Intent intent = getIntent();
        mapId = intent.getStringExtra("url");
        serverId = intent.getStringExtra("server_id");
        mapTrigger = intent.getStringExtra("map_trigger");
        if (mapTrigger == null)
            mapTrigger = "list";
        lastMapTrigger = myPreferencesManager.loadIntPreferences("map_setting_type_user") == 2 ? "offline_map" : "online_map";
        isNeedMapCenter = intent.getBooleanExtra("is_need_map_center", false);
        isRoutingShow = intent.getBooleanExtra("isRoutingShow", false);
        isUserPremium = myPreferencesManager.loadIntPreferences("offline_map_access") == 1;
        titleColor = new TitleColorManager(this).getTitleColor();

        mapHelper = new MapHelper(myPreferencesManager);
        myLocationManager = new MyLocationManager(this, LOG_TAG);
        downloadHelper = new MapForgeDownloadHelper(this);
        billingHelper = new BillingHelper(this, false, "map");

        switcherLayout = (LinearLayout) findViewById(R.id.super_map_switcher_layout);
        switcherLayout.setBackgroundColor(titleColor);
        listButton = findViewById(R.id.super_map_switcher_list);
        listButton.setOnClickListener(new ListClickListener(this));
        onlineMapButton = findViewById(R.id.super_map_switcher_online);
        onlineMapButton.setOnClickListener(new OnlineMapClickListener(this));
        offlineMapButton = findViewById(R.id.super_map_switcher_offline);
        offlineMapButton.setOnClickListener(new OfflineMapClickListener(this));
        findViewById(R.id.super_map_switcher_map_type).setOnClickListener(new MapTypeClickListener(this, 0));
        findViewById(R.id.super_map_switcher_refresh).setOnClickListener(new RefreshClickListener(this));
        findViewById(R.id.super_map_switcher_sort).setOnClickListener(new SortClickListener(this));
        findViewById(R.id.super_map_switcher_second_sort).setOnClickListener(new SecondSortClickListener(this));
        findViewById(R.id.super_map_switcher_my_location).setOnClickListener(new MyLocationClickListener(this));

        textQueryLayout = findViewById(R.id.super_map_text_query_layout);
        textQueryTv = (TextView) findViewById(R.id.super_map_text_query_tv);
        findViewById(R.id.super_map_text_query_clear).setOnClickListener(new TextSearchClickListener(this));

        bigCircle = (CircleView) findViewById(R.id.super_map_circle);
        firstSmallCircle = (CircleSmallView) findViewById(R.id.super_map_circle_small_first);
        secondSmallCircle = (CircleSmallView) findViewById(R.id.super_map_circle_small_second);

        infoWindowHelper = new InfoWindowHelper(this);

        mapForgeDownloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, getMapFileName());
        IntentFilter downloadIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadIntentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(mapForgeDownloadReceiver, downloadIntentFilter);
        if (intent.getBooleanExtra("isNeedShowSearch", false))
            startActivityForResult(new Intent(this, SearchActivity.class), 1002);
        if (isRoutingShow)
            startActivityForResult(new Intent(this, RoutingActivity.class).putExtra("title", intent.getStringExtra("title"))
                    .putExtra("backToMainMenu", intent.getBooleanExtra("backToMainMenu", false)), 174);
    }

    /**
     * The points are loaded and the first fragment is shown here rather than in onCreate, because
     * subclasses set up what getAllMarkers needs after super.onCreate.
     */
    @Override
    public void onStart() {
        if (mapListViewFragment == null && myMapFragment == null && mapOsmForgeFragment == null) {
            getAllMarkers();
            replaceFragment();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        myLocationManager.startPeriodicUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        myLocationManager.stopPeriodicUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver unregisters itself once it has unzipped the map in this activity.
        try {
            unregisterReceiver(mapForgeDownloadReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(LOG_TAG, "download receiver already unregistered");
        }
        if (billingHelper.mService != null)
            unbindService(billingHelper.mServiceConn);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001)
            billingHelper.activityGetResult(resultCode, data);
        // a point picked in SearchActivity: show that point
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            serverId = data.getStringExtra("search_server_id");
            refreshAllPossibleFragments();
        }
    }

    /**
     * The offline map's location overlay asks for the location permission but is no activity, so
     * the answer is handed on to it here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mapOsmForgeFragment != null && mapOsmForgeFragment.myLocationOverlay != null)
            mapOsmForgeFragment.myLocationOverlay.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the fragment mapTrigger names; anything but the two maps shows the list.
     */
    public void replaceFragment() {
        Fragment fragment;
        mapListViewFragment = null;
        myMapFragment = null;
        mapOsmForgeFragment = null;
        if (mapTrigger.equals("offline_map")) {
            fragment = mapOsmForgeFragment = new MapOsmForgeFragment();
            allocateOfflineMapButton();
        } else if (mapTrigger.equals("online_map")) {
            fragment = myMapFragment = new MyMapFragment();
            allocateButton(onlineMapButton);
        } else {
            fragment = mapListViewFragment = new MapListViewFragment();
            allocateButton(listButton);
        }
        if (!mapTrigger.equals("list"))
            lastMapTrigger = mapTrigger;
        getSupportFragmentManager().beginTransaction().replace(R.id.super_map_fragment_container, fragment).commitNow();
    }

    public void replaceFragmentToLastMap() {
        mapTrigger = lastMapTrigger;
        replaceFragment();
    }

    private void allocateButton(View button) {
        listButton.setAlpha(0.5f);
        onlineMapButton.setAlpha(0.5f);
        offlineMapButton.setAlpha(0.5f);
        button.setAlpha(1f);
    }

    public void allocateOfflineMapButton() {
        allocateButton(offlineMapButton);
    }

    /**
     * Reloads the points and hands them to the fragment on screen.
     */
    public void refreshAllPossibleFragments() {
        getAllMarkers();
        if (mapOsmForgeFragment != null)
            mapOsmForgeFragment.refreshAllMarkers();
        if (myMapFragment != null)
            myMapFragment.refreshAllMarkers(true);
        if (mapListViewFragment != null) {
            setMyAdapter(myLocationManager.getLocation(), null, null);
            mapListViewFragment.checkNoItemsText();
        }
    }

    /**
     * Switches pref maplist_sort_type between distance (0) and name (1) and sorts the list again.
     */
    public void applySort() {
        int sortType = myPreferencesManager.loadIntPreferences("maplist_sort_type");
        myPreferencesManager.saveIntPreferences("maplist_sort_type", sortType == 0 ? 1 : 0);
        if (mapListViewFragment != null)
            setMyAdapter(myLocationManager.getLocation(), null, null);
    }

    public void applyTextSearch(String query) {
        textQuery = query;
        refreshAllPossibleFragments();
    }

    public void showTextQueryDialog() {
        EditText input = new EditText(this);
        input.setText(textQuery);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.default_search))
                .setView(input)
                .setPositiveButton(getString(R.string.default_ok), new TextSearchDialogListener(this, input))
                .setNegativeButton(getString(R.string.default_cancel), new EmptyDialogListener(this))
                .show();
    }

    public void findMyLocation() {
        if (mapOsmForgeFragment != null)
            mapOsmForgeFragment.findMyLocation();
        if (myMapFragment != null)
            myMapFragment.findMyLocation();
    }

    public void hideCircles() {
        bigCircle.setVisibility(View.GONE);
        firstSmallCircle.setVisibility(View.GONE);
        secondSmallCircle.setVisibility(View.GONE);
    }

    private void showCircle(View circle, View.OnClickListener listener) {
        circle.setOnClickListener(listener);
        circle.setVisibility(View.VISIBLE);
    }

    /**
     * Type 1 (the list) leads to the map, type 0 (a map) back to the list.
     */
    public void showBigCircle(int type) {
        bigCircle.setIcon(getResources().getDrawable(type == 1 ? android.R.drawable.ic_menu_mapmode : android.R.drawable.ic_menu_agenda));
        showCircle(bigCircle, type == 1 ? new MapTypeClickListener(this, 1) : new ListClickListener(this));
    }

    /**
     * Type 0 (a map) finds my location, type 1 (the list) changes the sort order.
     */
    public void showFirstSmallCircle(int type) {
        firstSmallCircle.setIcon(getResources().getDrawable(type == 0 ? android.R.drawable.ic_menu_mylocation : android.R.drawable.ic_menu_sort_by_size));
        showCircle(firstSmallCircle, type == 0 ? new MyLocationClickListener(this) : new SortClickListener(this));
    }

    public void showSecondSmallCircle(int type) {
        secondSmallCircle.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_rotate));
        showCircle(secondSmallCircle, new RefreshClickListener(this));
    }

    public void openContactPageActivity(HashMap<String, String> item) {
        Class<?> contactPage = NormalContactPageActivity.class;
        if ("Route".equals(mapType))
            contactPage = RouteContactActivity.class;
        else if ("Editable".equals(mapType))
            contactPage = FavoriteContactPageActivity.class;
        Intent intent = new Intent(this, contactPage);
        intent.putExtra("map_id", item.get("map_id"));
        intent.putExtra("server_id", item.get("server_id"));
        intent.putExtra("id", item.get("id") != null ? Integer.parseInt(item.get("id")) : -1);
        startActivity(intent);
    }

    /**
     * Centre and zoom (in the altitude) that frame every point of data.
     */
    public GeoPoint calculateMapCenter() {
        double minLatitude = 90, maxLatitude = -90, minLongitude = 180, maxLongitude = -180;
        for (int i = 0; data != null && i < data.size(); i++) {
            double latitude = mapHelper.getLatitudeFromHashMap(data.valueAt(i));
            double longitude = mapHelper.getLongitudeFromHashMap(data.valueAt(i));
            if (latitude == 0 && longitude == 0)
                continue;
            minLatitude = Math.min(minLatitude, latitude);
            maxLatitude = Math.max(maxLatitude, latitude);
            minLongitude = Math.min(minLongitude, longitude);
            maxLongitude = Math.max(maxLongitude, longitude);
        }
        return calcCenterBtw2Point(minLatitude, minLongitude, maxLatitude, maxLongitude);
    }

    public GeoPoint calcCenterBtw2Point(double latitude1, double longitude1, double latitude2, double longitude2) {
        return new GeoPoint((latitude1 + latitude2) / 2, (longitude1 + longitude2) / 2,
                getZoomForSpan(latitude1 - latitude2, longitude1 - longitude2));
    }

    /**
     * The zoom that shows the whole guide area (prefs map_border_*); the fragments zoom two levels
     * closer for their default view.
     */
    public int getAltitudeForMapCenter() {
        try {
            return getZoomForSpan(
                    Double.parseDouble(myPreferencesManager.loadStringPreferences("map_border_top"))
                            - Double.parseDouble(myPreferencesManager.loadStringPreferences("map_border_bottom")),
                    Double.parseDouble(myPreferencesManager.loadStringPreferences("map_border_right"))
                            - Double.parseDouble(myPreferencesManager.loadStringPreferences("map_border_left")));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    /**
     * A 256-pixel tile spans 360 / 2^zoom degrees, so a span of 0.1 degree gives zoom 11; a single
     * point gets 16.
     */
    private int getZoomForSpan(double latitudeSpan, double longitudeSpan) {
        double span = Math.max(Math.abs(latitudeSpan), Math.abs(longitudeSpan));
        return span == 0 ? 16 : Math.min(16, (int) (Math.log(360 / span) / Math.log(2)));
    }

    /**
     * "city.zip" in pref offline_map_name gives "city"; the map is mobotex/city-gh/city.map.
     */
    public String getMapFileName() {
        return myPreferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
    }

    /**
     * Hides the offline map's download toolbar when the map is installed, or readies its download
     * button; the easy map does the same with its right drawer.
     */
    public void checkDownloadButton() {
        File mapFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + getMapFileName() + "-gh/", getMapFileName() + ".map");
        boolean isMapInstalled = !getMapFileName().equals("") && mapFile.exists();
        if (mapOsmForgeFragment != null && mapOsmForgeFragment.downloadLayout != null) {
            mapOsmForgeFragment.downloadLayout.setVisibility(isMapInstalled ? View.GONE : View.VISIBLE);
            if (!isMapInstalled)
                mapOsmForgeFragment.readyToDownload();
        }
        if (this instanceof EasyMapActivity) {
            if (isMapInstalled) {
                ((EasyMapActivity) this).hideDownloadButtonOnRightDrawer();
            } else {
                ((EasyMapActivity) this).showDownloadButtonOnRightDrawer();
                ((EasyMapActivity) this).readyToDownload();
            }
        }
    }

    /**
     * Downloads "<name>.zip" from pref offline_map_url with ".zip" made "-v2.zip", of the size in
     * pref offline_map_file_size_v2 (bytes).
     */
    public void startDownload() {
        float mapDataSize = 0;
        try {
            mapDataSize = Float.parseFloat(myPreferencesManager.loadStringPreferences("offline_map_file_size_v2"));
        } catch (NumberFormatException e) {
            Log.d(LOG_TAG, "no offline map size");
        }
        String mapUrl = myPreferencesManager.loadStringPreferences("offline_map_url").replace(".zip", "-v2.zip");
        downloadHelper.beginDownload(mapDataSize, mapUrl, getMapFileName() + ".zip", DownloadHelper.VECTOR_MAP, true);
    }

    public void stopDownload() {
        downloadHelper.stopDownload(DownloadHelper.VECTOR_MAP);
    }

    /**
     * Unzips mobotex/<name>.zip once DownloadManager reports its download successful.
     */
    public void startUnzip() {
        File zipFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/", getMapFileName() + ".zip");
        if (!zipFile.exists())
            return;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadHelper.getEnqueue(DownloadHelper.VECTOR_MAP));
        Cursor cursor = downloadHelper.getDownloadManager().query(query);
        if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
            ProgressBar progressBar = mapOsmForgeFragment != null ? mapOsmForgeFragment.progressBar : null;
            TextView percentText = mapOsmForgeFragment != null ? mapOsmForgeFragment.percentText : null;
            new UnZipHelper().unzipFile(this, zipFile, progressBar, percentText, tracker);
        }
        cursor.close();
    }

    /**
     * Asks a user without premium to buy when the offline map is sold (pref is_offline_map_paid
     * not "0"): only paid (Cancel goes back to the online map) when the device language differs
     * from the guide's, otherwise free (the map can be tried).
     */
    public void setUpBuyLayout() {
        if (myPreferencesManager.loadIntPreferences("offline_map_access") == 1
                || myPreferencesManager.loadStringPreferences("is_offline_map_paid").equals("0"))
            return;
        boolean isPaid = billingHelper.isAccessToOfflineMapPaid();
        sendEvent("buy alert", isPaid ? "only paid" : "free", "show");
        String alertText = getString(R.string.but_premium_you_will_get);
        if (isPaid)
            alertText += ", " + getString(R.string.map_offline_map).toLowerCase();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertText + ".");
        if (isPaid) {
            builder.setPositiveButton(getString(R.string.buy), new PaidBuyDialogListener(this));
            builder.setNegativeButton(getString(R.string.default_cancel), new PaidCancelDialogListener(this));
            builder.setCancelable(false);
        } else {
            builder.setPositiveButton(getString(R.string.buy), new FreeBuyDialogListener(this));
            builder.setNegativeButton(getString(R.string.close), new FreeTryDialogListener(this));
        }
        builder.show();
    }

    /**
     * Remembers the view the user adds route points from, for the next screen that adds some.
     */
    public void saveMapTriggerForAddPointToRoute() {
        myPreferencesManager.saveStringPreferences("map_trigger_for_add_point_to_route", mapTrigger);
    }
}
