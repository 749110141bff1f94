/*
 * Shows its layout and side menu when created, then starts a background fetch of the address
 * passed in the "url" extra when one is given.
 */
package com.beldario.cityguides204.binder_module;

import android.os.Bundle;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.MyTaskGet;
import com.beldario.cityguides204.helper.SubActivity;

public class BindActivity extends SubActivity {

    ListView listView;
    BinderListAdapter adapter;

    @Override
    public void setTag() {
        TAG = "BindActivity";
    }

    @Override
    public void setActionBarTitle() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binder);
        super.loadLeftMenu();
        loadData();
    }

    /**
     * Without a "url" extra the task is built but never run, so nothing is fetched.
     */
    public void loadData() {
        String url = getIntent().getStringExtra("url");
        MyTaskGet myTaskGet = new MyTaskGet(this, "BindActivity");
        if(url != null) {
            myTaskGet.execute(url);
        }
    }

    /**
     * Drops the list and adapter references when the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        listView = null;
        adapter = null;
    }
}
