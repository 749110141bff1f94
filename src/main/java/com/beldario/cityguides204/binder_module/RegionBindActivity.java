/*
 * Lists regions fetched from the URL in the "url" intent extra. onCreate adds a ListView to the
 * drawer and starts a MyTaskGet request. loadResults stores each region's name in preferences
 * under a key built from its code, then hands only the codes, in answer order, to
 * RegionListAdapter. Without the extra no request runs, the list stays empty and the action bar
 * title is left unchanged.
 */
package com.beldario.cityguides204.binder_module;

import android.os.Bundle;
import android.widget.ListView;

import com.beldario.cityguides204.helper.MyTaskGet;
import com.beldario.cityguides204.helper.SubActivity;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;

public class RegionBindActivity extends SubActivity {

    ListView listView;

    @Override
    public void setTag() {
        TAG = "RegionBindActivity";
    }

    @Override
    public void setActionBarTitle() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        mDrawer.addView(listView, 0);

        String url = getIntent().getStringExtra("url");
        if (url != null) {
            new MyTaskGet(this, "RegionBindActivity").execute(url);
        }
    }

    // the region list: [{"code": ..., "name": ...}]
    public void loadResults(Object json) {
        // A non-array answer returns early, so no preference is written and the list is left as it
        // was.
        if (!(json instanceof JSONArray)) {
            return;
        }
        ArrayList<String> codes = new ArrayList<>();
        for (Object o : (JSONArray) json) {
            JSONObject region = (JSONObject) o;
            // Each entry must carry both code and name, because toString is called on the values
            // directly.
            String code = region.get("code").toString();
            // For example, {"code": "de", "name": "Germany"} saves "Germany" under
            // "region_bind_activity_name_de", where the adapter can look it up by code.
            myPreferencesManager.saveStringPreferences("region_bind_activity_name_" + code, region.get("name").toString());
            codes.add(code);
        }
        listView.setAdapter(new RegionListAdapter(this, codes));
    }
}
