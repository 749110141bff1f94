/*
 * Lists related apps in a SubActivity. onCreate adds a ListView to the drawer and starts a
 * MyTaskGet GET request. It fetches the URL from the "url" intent extra or, without one, the
 * relations address built from Settings. loadResults receives the parsed answer and fills the list
 * through BinderListAdapter.
 */
package com.beldario.cityguides204.binder_module;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.MyTaskGet;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;

import org.json.simple.JSONArray;

public class NewBindActivity extends SubActivity {

    /**
     * Created in onCreate and empty until loadResults gets a JSON array.
     */
    ListView listView;

    @Override
    public void setTag() {
        TAG = "NewBindActivity";
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.drawer_offline_maps));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        mDrawer.addView(listView, 0);

        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = Settings.MAIN_URL + Settings.APP_RELATIONS;
        }
        new MyTaskGet(this, "NewBindActivity").execute(url);
    }

    // the apps list: [{"name": ..., "package": ...}]
    public void loadResults(Object json) {
        // Any other answer, such as a JSON object or null, leaves the list empty without a
        // message.
        if (json instanceof JSONArray) {
            listView.setAdapter(new BinderListAdapter(this, (JSONArray) json));
        }
    }
}
