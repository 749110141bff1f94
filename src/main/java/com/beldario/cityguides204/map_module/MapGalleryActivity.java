/*
 * Shows a swipeable picture gallery, using either pictures passed in the launching intent or, when
 * none are passed, a list fetched over HTTP for the current app id and device language. In fetched
 * mode each picture has a server id. The page listener tracks the current id, and the add-to-route
 * button copies that point's marker row into the route points table under the app's first route,
 * first creating a route named "Day 1" if the app has none. checkBtn greys the button and shows
 * the point's name. onPause saves the last page index, and fetched mode restores it.
 */
package com.beldario.cityguides204.map_module;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.ads.AdBannerHelper;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.MyTaskGet;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;
import com.beldario.cityguides204.images.GalleryFragment;

import java.util.HashMap;
import java.util.Locale;

import org.json.simple.JSONObject;

public class MapGalleryActivity extends SubActivity {

    /**
     * True when the intent carried no picture URLs. In that mode the add-to-route button is shown
     * and checkBtn updates the button colour and the name label; otherwise checkBtn does nothing.
     */
    public boolean isAllPicsMode = false;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Parallel arrays indexed by pager position, and the length of picsUrls sets the page count.
     * serverIds is filled only by loadMyView, so it stays null when the pictures come from the
     * intent.
     */
    String[] picsUrls;
    String[] picsAuthors;
    String[] picsLicenses;
    String[] picsNames;
    String[] serverIds;
    TextView pageCounterTv;
    TextView nameTv;
    ProgressBar pb;
    /**
     * Page to open first: the intent's pic_position, or in fetched mode the index onPause saved
     * for this app id.
     */
    int myPosition;
    /**
     * Last selected page, written to preferences in onPause.
     */
    int lastPicNumber = 0;
    Button addToRoute;
    /**
     * Server id of the page on screen; the button handler and checkBtn both act on it.
     */
    String currentServerId = "";
    int mainColor = 0;
    String appId = "";
    /**
     * Set as a side effect of isPointInRoute, then read by the name label and the route toasts.
     */
    String currentName = "";

    /**
     * Opened in onCreate and closed in onDestroy, and shared by isPointInRoute, addToRoute and
     * getMaxOrderId.
     */
    RoutePointsDbHelper routePointsTable;
    MarkersDb markersTable;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_gallery_activity);
        // Read before the mode branch below, because loadPicsByUrl and the saved-page key both
        // depend on it.
        appId = new Settings().getAppId(MapGalleryActivity.this);
        mainColor = new TitleColorManager(this).getTitleColor();
        routePointsTable = new RoutePointsDbHelper(this);
        routePointsTable.open();
        markersTable = new MarkersDb(this, new Settings().getDbFileName(this, "MapGalleryActivity"));
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (getSupportActionBar() != null))
            getSupportActionBar().hide();
        pb = (ProgressBar) findViewById(R.id.gallery_pb);
        pageCounterTv = (TextView) findViewById(R.id.gallery_pages_counter);
        nameTv = (TextView) findViewById(R.id.gallery_page_name);
        addToRoute = (Button) findViewById(R.id.gallery_to_route);
        addToRoute.setBackgroundColor(mainColor);
        addToRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent("gallery", "add to route", "click");
                addToRoute(currentServerId);
            }
        });
        // The adapter indexes authors, names and licenses with the same position as URLs, so these
        // arrays need at least as many entries as picsUrls.
        picsUrls = getIntent().getStringArrayExtra("pics_urls");
        picsAuthors = getIntent().getStringArrayExtra("pics_authors");
        picsNames = getIntent().getStringArrayExtra("pics_names");
        picsLicenses = getIntent().getStringArrayExtra("pics_licenses");
        myPosition = getIntent().getIntExtra("pic_position", 0);
        // With no URLs, the pager is not built here; loadMyView builds it once the fetched data
        // arrives.
        if (picsUrls == null || picsUrls.length == 0) {
            isAllPicsMode = true;
            myPosition = myPreferencesManager.loadIntPreferences("last_pic_gallery_" + appId);
            loadPicsByUrl();
        }else {
            isAllPicsMode = false;
            initPager();
        }

        if (isAllPicsMode)
            addToRoute.setVisibility(View.VISIBLE);
        else
            addToRoute.setVisibility(View.GONE);

        loadAds();
    }

    /**
     * Hides the banner container when the offline_map_access preference equals 1. Otherwise it
     * adds a banner ad view, takes its unit id from preferences and requests an ad.
     */
    private void loadAds() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.gallery_adView);
        if(myPreferencesManager.loadIntPreferences("offline_map_access") == 1){
            rl.setVisibility(View.GONE);
        }else{
            rl.setVisibility(View.VISIBLE);
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            AdBannerHelper adBannerHelper = new AdBannerHelper();
            adBannerHelper.setAdUnitIdFromPrefs(adView, myPreferencesManager);
            rl.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * With an empty appId no request is sent, so the gallery stays empty. Otherwise it queries
     * with the device language code and the app id, and MyTaskGet shows the progress bar while it
     * runs.
     */
    private void loadPicsByUrl() {
        if (!appId.equals("")) {
            String currentLanguage = Locale.getDefault().getLanguage();
            String url = "http://api.guides.example/api.php?action=getPics&lang=" + currentLanguage + "&appId=" + appId;
            MyTaskGet myTaskGet = new MyTaskGet(MapGalleryActivity.this, "MapGalleryActivity", pb);
            myTaskGet.execute(url);
        }
    }

    /**
     * Switch fragments to view images
     */
    private void initPager() {
        // Run only once picsUrls is non-null, because both the adapter's page count and the
        // counter text read its length.
        mPager = (ViewPager) findViewById(R.id.map_gallery_activity_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Stored for onPause. The server id is updated only when serverIds has an entry
                // for this page, and serverIds is null in intent mode.
                lastPicNumber = position;
                if (serverIds != null && serverIds.length > position)
                    currentServerId = serverIds[position];

                // Selecting the page at index 10 (the eleventh picture) sends an activation event,
                // and it does so each time that page is selected.
                if (position == 10)
                    sendEvent("activation", "gallery", "load");

                // The counter is one-based: position 0 of 12 pictures shows "(1/12)".
                pageCounterTv.setText(String.format("(%d/%d)", (position+1), picsUrls.length));
                checkBtn();
            }
        });

        // If myPosition is outside the array, the pager stays on page 0 and neither the counter
        // nor the current server id is set here.
        if (picsUrls != null && picsUrls.length > myPosition) {
            // Starts the counter at 1; the selection listener registered above rewrites it when
            // the page changes.
            pageCounterTv.setText(String.format("(%d/%d)", 1, picsUrls.length));
            mPager.setCurrentItem(myPosition);

            if (serverIds != null && serverIds.length > myPosition)
                currentServerId = serverIds[myPosition];
            checkBtn();
        }
    }

    /**
     * Uses grey 0xFF888888 when the current point is already in the route and the theme colour
     * otherwise, then shows the name that isPointInRoute just looked up.
     */
    final void checkBtn() {
        if (isAllPicsMode) {
            if (isPointInRoute(currentServerId))
                addToRoute.setBackgroundColor(0xFF888888);
            else
                addToRoute.setBackgroundColor(mainColor);
            nameTv.setText(currentName);
        }
    }

    /**
     * Checks the route points table first; a match returns true and takes the name from there.
     * Otherwise the name comes from the markers table and the result stays false. The name is
     * reset first, so an unknown id leaves the label empty.
     */
    private boolean isPointInRoute(String serverId) {
        boolean isInRoute = false;
        currentName = "";
        SparseArray<HashMap<String,String >> array = routePointsTable.select(new String[]{"name"}
                , "server_id=?", new String[]{serverId});
        if (array.size() > 0){
            isInRoute = true;
            currentName = array.get(0).get("name");
        }else {
            array = markersTable.select(new String[]{"name"}, "server_id=?"
                    , new String[]{serverId});
            if (array.size() > 0)
                currentName = array.get(0).get("name");
        }

        return isInRoute;
    }

    /**
     * Finds or creates the app's route, then copies the point's marker row into the route points
     * table unless that server id is already there. The markers database file is tried first and
     * MarkersDbHelper second, and each path that succeeds ends with a toast and checkBtn.
     */
    final void addToRoute(String serverId) {
        if (serverId == null) {
            Toast.makeText(this, "Error. Server id is null.", Toast.LENGTH_LONG).show();
            sendEvent("gallery", "error", "server id is null");
            return;
        }

        // The routes table is opened locally and closed on every path, before any later return.
        RouteDbHelper routesTable = new RouteDbHelper(this);
        routesTable.open();
        String appId = new Settings().getAppId(this);
        Log.d("MapGalleryActivity", "app id = " + appId);
        if (appId.equals("")) {
            Toast.makeText(this, "Error. App id is null.", Toast.LENGTH_LONG).show();
            sendEvent("gallery", "error", "appId is empty");
            routesTable.close();
            return;
        }

        SparseArray<HashMap<String, String>> routesArray = routesTable.select(new String[]{"id"}
                , "app_id=?", new String[]{appId});
        Log.d("MapGalleryActivity", "userRoutes.size() = " + routesArray.size());

        // If this app has no route yet, a user route "Day 1" is inserted; the select that follows
        // then reads its id.
        if (routesArray.size() == 0) {
            ContentValues newRoute = new ContentValues();
            newRoute.put("name", "Day 1");
            newRoute.put("type", "user");
            newRoute.put("app_id", appId);
            routesTable.insert(newRoute);
        }
        // Takes the id from the first row. If no row comes back even after the insert, it sends an
        // event and stops.
        SparseArray<HashMap<String, String>> routeIdArray = routesTable.select(new String[]{"id"}, "app_id=?", new String[]{appId});
        String id = "";
        if (routeIdArray.size() > 0)
            id = routeIdArray.get(0).get("id");
        else {
            sendEvent("gallery", "error", "id is empty");
            routesTable.close();
            return;
        }
        routesTable.close();
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(this, "MapGalleryActivity");
        if (routePointsTable == null) {
            Toast.makeText(this, "Error. Db is empty", Toast.LENGTH_SHORT);
            return;
        }
        SparseArray<HashMap<String, String>> array = routePointsTable.select(new String[]{"id"}
                , "server_id=?", new String[]{serverId});
        // A row in the route points table with this server id means the point is already added, so
        // the else branch only shows a toast.
        if (array.size() == 0) {
            // add to new db
            String[] columns = new String[] {
                    "latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite",
                    "map_id", "author", "gallery_author", "gallery", "user_point", "address", "description", "tel_ext",
                    "website", "email", "opening_hours", "descriptionAuthor", "descriptionUrl", "ratingPlus", "ratingMinus"};
            // Example of the copy: the marker's own map_id is replaced by the route id, say "3".
            // route_id gets the same "3", and my_order gets the next order number in that route.
            MarkersDb markersTable = new MarkersDb(this, dbFileName);
            SparseArray<HashMap<String, String>> array2 = markersTable.select(columns, "server_id=?", new String[]{serverId});
            markersTable.close();
            if (array2 != null && array2.size() > 0) {
                ContentValues data = new ContentValues();
                for (String key : array2.get(0).keySet()) data.put(key, array2.get(0).get(key));
                data.put("map_id", id);
                data.put("route_id", data.getAsString("map_id"));
                data.put("my_order", getMaxOrderId(id));
                routePointsTable.insert(data);
                showSuccessToast();
                checkBtn();
            } else {
                // Fallback when the markers database file has no row for this id. If the
                // MarkersDbHelper table is empty as well, it reports the id as not found.
                MarkersDbHelper markersDbHelper = new MarkersDbHelper(this);
                if (markersDbHelper.getCount() < 1){
                    Toast.makeText(this, "Error. Server id not found.", Toast.LENGTH_LONG).show();
                    sendEvent("gallery", "error", "server id not found");
                    return;
                }
                SparseArray<HashMap<String, String>> originalArray = markersDbHelper.select(MarkersDbHelper.columns, "server_id=?", new String[]{serverId});
                if (originalArray.size() > 0) {
                    ContentValues data = new ContentValues();
                    for (String key : originalArray.get(0).keySet()) data.put(key, originalArray.get(0).get(key));
                    data.put("map_id", id);
                    data.put("route_id", data.getAsString("map_id"));
                    data.put("my_order", getMaxOrderId(id));
                    routePointsTable.insert(data);
                    showSuccessToast();
                    checkBtn();
                } else {
                    Toast.makeText(this, "Error. Server id not found.", Toast.LENGTH_LONG).show();
                    sendEvent("gallery", "error", "server id not found");
                }
            }
        } else {
            Log.d("MapGalleryActivity", "data = " + array.get(0));
            Toast.makeText(this, getString(R.string.the_location) + " "
                    + currentName + " "
                    + getString(R.string.has_already_been_added_to_your_route), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses currentName, so it shows the name last read by isPointInRoute.
     */
    private void showSuccessToast() {
        Toast.makeText(this, getString(R.string.the_location) + " "
                + currentName + " "
                + getString(R.string.has_been_added_to_your_route_successfully), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns 0 for a route with no points; otherwise it returns one more than the highest
     * my_order. A value that does not parse counts as 0, so orders 0, 2 and 5 give 6.
     */
    private int getMaxOrderId(final String routeId) {
        int max = 0;
        SparseArray<HashMap<String, String>> orderIds = routePointsTable.select(new String[]{"my_order"}
                , "map_id=?", new String[]{routeId});
        if (orderIds.size() != 0) {
            for (int i = 0; i < orderIds.size(); i++) {
                int order = 0;
                HashMap<String, String> table = orderIds.get(i);
                try {
                    order = Integer.parseInt(table.get("my_order"));
                } catch (Exception e) { }

                if (order > max)
                    max = order;
            }
            max++;
        }
        return max;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        routePointsTable.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The key includes the app id, so each app keeps its own last page.
        myPreferencesManager.saveIntPreferences("last_pic_gallery_"+appId, lastPicNumber);
    }


    /**
     * Expects a JSONObject whose "gallery" array holds objects with picture_url, author,
     * pictureLicense, picLink and server_id; picLink fills picsNames. A missing value becomes an
     * empty string. A null element stops the load without building the pager. Any cast or parse
     * failure shows "Gallery error" and sends an event.
     */
    public void loadMyView(Object data) {
        try {
            if (data == null)
                return;
            JSONObject props = (JSONObject) data;

            // load gallery images

            org.json.simple.JSONArray array = (org.json.simple.JSONArray) props.get("gallery");
            if (array == null || array.size() <= 0){
                sendEvent("gallery", "no photo", appId);
                Toast.makeText(this, "No photos for this location", Toast.LENGTH_LONG).show();
                return;
            }
            // All five arrays take the gallery size, so pager position i matches gallery element
            // i.
            picsUrls = new String[array.size()];
            picsAuthors = new String[array.size()];
            picsLicenses = new String[array.size()];
            picsNames = new String[array.size()];
            serverIds = new String[array.size()];
            for (int i = 0; i < array.size(); i++) {
                JSONObject table = (JSONObject) array.get(i);
                if (table == null)
                    return;
                Object value = table.get("picture_url");
                if (value != null)
                    picsUrls[i] = value.toString();
                else
                    picsUrls[i] = "";
                value = table.get("author");
                if (value != null)
                    picsAuthors[i] = value.toString();
                else
                    picsAuthors[i] = "";
                value = table.get("pictureLicense");
                if (value != null)
                    picsLicenses[i] = value.toString();
                else
                    picsLicenses[i] = "";
                value = table.get("picLink");
                if (value != null)
                    picsNames[i] = value.toString();
                else
                    picsNames[i] = "";
                value = table.get("server_id");
                if (value != null)
                    serverIds[i] = value.toString();
                else
                    serverIds[i] = "";
            }
            // Builds the pager only after every array is filled, because the adapter reads all of
            // them.
            initPager();

        }catch (Exception e) {
            Toast.makeText(this, "Gallery error", Toast.LENGTH_LONG).show();
            sendEvent("gallery", "load my view error", appId);
        }
    }

    @Override
    public void setTag() {
        TAG = "MapGalleryActivity";
    }

    @Override
    public void setActionBarTitle() {

    }

    /**
     * Makes one GalleryFragment per URL and passes the picture's URL, author, name and license as
     * arguments. The state adapter can destroy off-screen fragments and rebuild them from those
     * arguments.
     */
    class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return picsUrls.length;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putString("pic_url", picsUrls[position]);
            bundle.putString("pic_author", picsAuthors[position]);
            bundle.putString("pic_name", picsNames[position]);
            bundle.putString("pic_license", picsLicenses[position]);
            GalleryFragment fragment = new GalleryFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
