/*
 * Downloads one URL on a background thread, parses the body as JSON, and hands the result to the
 * screen that started the task. The type string chosen at construction decides whether the loader
 * is shown and which screen method receives the result. The context is cast to the screen class
 * that matches that type, so the two must agree or a ClassCastException follows. A failed request,
 * a non-success response or unparseable text all deliver null, and each receiver handles null in
 * its own way. Every constructor casts the context to Activity to build the analytics tracker.
 */
package com.beldario.cityguides204.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.analytics.GuideTracker;
import com.beldario.cityguides204.binder_module.NewBindActivity;
import com.beldario.cityguides204.binder_module.RegionBindActivity;
import com.beldario.cityguides204.map_module.MapGalleryActivity;
import com.beldario.cityguides204.map_module.SearchActivity;
import com.beldario.cityguides204.map_module.contact_page.ContactPageActivity;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides204.map_module.route.DownloadRouteActivity;
import com.beldario.cityguides204.start.StartActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MyTaskGet extends AsyncTask<String, Void, Object> {
    String LOG_TAG = "MyTask";
    Context context;
    /**
     * Defaults to 0. Only the ContactPageActivity callback receives it.
     */
    int itemPosition = 0;
    ProgressBar loader;
    String type;
    /**
     * Stays 0 unless parsing fails, when it becomes 1. Only the AddressSearchFragment receiver is
     * given this value.
     */
    int error_type;
    Tracker tracker;

    Logger log = Helper.getMyLog(MyTaskGet.class.getName());

    public MyTaskGet(Context context, String type) {

        this.context = context;
        this.type = type;
        tracker = new GuideTracker((Activity) this.context).getTracker();
    }

    public MyTaskGet(Context context, String type, ProgressBar loader) {

        this.loader = loader;
        this.context = context;
        this.type = type;
        tracker = new GuideTracker((Activity) this.context).getTracker();
    }

    public MyTaskGet(Context context, String type, int itemPosition, ProgressBar loader) {

        this.loader=loader;
        this.context = context;
        this.type = type;
        this.itemPosition = itemPosition;
        tracker = new GuideTracker((Activity) this.context).getTracker();

    }

    /**
     * Only urls[0] is fetched, and any further arguments are ignored. A response outside the 2xx
     * range leaves json null without changing error_type.
     */
    @Override
    public Object doInBackground(String... urls) {

        Object json = null;
        OkHttpClient client = new OkHttpClient();
        Log.d(LOG_TAG, "url = " + urls[0]);
        try {
            Request req = new Request.Builder().url(urls[0]).build();
            Response resp = client.newCall(req).execute();
            if (resp.isSuccessful()) {

                String jsonStr = resp.body().string();

                JSONParser obj = new JSONParser();
                // json-simple returns a JSONObject, a JSONArray or a plain value depending on the
                // text, which is why the task's result type is Object.
                json = obj.parse(jsonStr);

            }
        }
        catch (IOException ex) {
            // Network failures are reported to analytics only for the start screen. Every other
            // type fails with just a null result.
            if(type.equals("StartActivity"))
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("start")
                            .setAction("main json")
                            .setLabel("IOException")
                            .build()
            );
        }
        catch (ParseException ex) {
            if(type.equals("StartActivity"))
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("start")
                            .setAction("main json")
                            .setLabel("ParseException")
                            .build()
            );
            // Unlike the IOException path, a parse failure also sets error_type to 1, which
            // reaches the address search together with the null result.
            error_type = 1;
        }
        return json;
    }

    @Override
    protected void onPostExecute(Object json) {
        super.onPostExecute(json);
        Log.d(LOG_TAG, "onPostExecute");
        // The loader is hidden even for types whose onPreExecute never showed it.
        if(loader!=null)
        loader.setVisibility(View.INVISIBLE);
        startMyActivity(json);
    }

    @Override
    protected void onPreExecute() {
        // Start and left-menu loads run with no visible loader. Every other type shows the loader
        // when one was passed in.
        if(!type.equals("StartActivity"))
        if (!type.equals("LeftMenuHelper"))
            if(loader!=null)
            loader.setVisibility(View.VISIBLE);
    }

    private void startMyActivity(Object json) {
        Log.d(LOG_TAG, "startMyActivity = " + type);

        if (type.equals("DownloadRouteActivity")) {
            ((DownloadRouteActivity) context).loadResults(json);
        }

        if (type.equals("ContactPageActivity")) {
            ((ContactPageActivity) context).loadMyView(json, itemPosition);
        }

        if (type.equals("StartActivity")) {
            StartActivity startActivity = (StartActivity) context;

            // If the download failed, the start screen falls back to main JSON read from a file,
            // so parsing still runs.
            if (json==null)
                json=startActivity.mainJsonHelper.getMainJsonFromFile();

            startActivity.mainJsonHelper.parseMainJson(json);
        }

        if (type.equals("StartActivity_RefreshMap")) {
            StartActivity startActivity = (StartActivity) context;

        }

        if (type.equals("LeftMenuHelper")) {

            MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
            if (json != null) {
                // Only a successful load overwrites the cached leftmenu preference. A null result
                // leaves the previous value in place.
                myPreferencesManager.saveStringPreferences("leftmenu", json.toString());
            }

        }

        if (type.equals("MapGalleryActivity")) {
            MapGalleryActivity mapGalleryActivity = (MapGalleryActivity) context;
            mapGalleryActivity.loadMyView(json);
        }

        if (type.equals("AddressSearchFragment")) {
            SearchActivity searchActivity = (SearchActivity) context;
            searchActivity.addressSearchFragment.loadResults(json, error_type);
        }

        if (type.equals("AddressSearchFragment_Yandex")) {
            SearchActivity searchActivity = (SearchActivity) context;
            // If the fragment is null when the result arrives, the result is dropped.
            if(searchActivity.addressSearchFragment!=null) {
                String address = null;
                if (json != null) {
                    // These receivers take the JSON re-serialized as a string, or null if the load
                    // failed.
                    address = json.toString();
                }
                searchActivity.addressSearchFragment.parseYandexRequest(address);
            }

        }

        if (type.equals("AddressSearchFragment_Bing")) {
            SearchActivity searchActivity = (SearchActivity) context;
            if(searchActivity.addressSearchFragment!=null) {
                String address = null;
                if (json != null) {
                    address = json.toString();
                }
                searchActivity.addressSearchFragment.parseBingAddress(address);
            }

        }

        if (type.equals("WeatherWidget")) {
            MainActivity mainActivity = (MainActivity) context;
            mainActivity.showWeather(json);

        }


        if (type.equals("EasyMapActivity_Yandex")) {
            EasyMapActivity easyMapActivity = (EasyMapActivity) context;

            if (json != null) {
                // The second argument is 0 for this Yandex type and 1 for the Bing type below, so
                // one parser method serves both sources.
                easyMapActivity.easyMapSearchHelper.parseAddressJson(json.toString(), 0);
            } else {
                easyMapActivity.easyMapSearchHelper.parseAddressJson(null, 0);
            }

        }

        if (type.equals("EasyMapActivity_Bing")) {
            EasyMapActivity easyMapActivity = (EasyMapActivity) context;
            if (json != null) {
                easyMapActivity.easyMapSearchHelper.parseAddressJson(json.toString(), 1);
            } else {
                easyMapActivity.easyMapSearchHelper.parseAddressJson(null, 1);
            }

        }

        if (type.equals("NewBindActivity")) {
            ((NewBindActivity) context).loadResults(json);
        }

        if (type.equals("RegionBindActivity")) {
            RegionBindActivity regionBindActivity = (RegionBindActivity) context;
            regionBindActivity.loadResults(json);

        }

    }


}
