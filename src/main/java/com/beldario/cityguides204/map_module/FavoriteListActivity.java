/*
 * Shows every stored favorite as a list. onCreate reads rows with favorite=1 from the favorites
 * store, sorts them with MapHelper and hands them to a MarkersAdapter. When there are none, it
 * shows the empty tip instead.
 */
package com.beldario.cityguides204.map_module;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.helper.SubActivity;

import java.util.HashMap;

public class FavoriteListActivity extends SubActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_listview);
		TextView noUserMarkers = (TextView) findViewById(R.id.map_listView_no_user_markers_tip);
		ListView listView = (ListView) findViewById(R.id.map_listView);
		listView.setPadding(0, 0, 0, 0);
		DbManager dbManager = new MarkersDbHelper(this);
		SparseArray<HashMap<String, String>> data = dbManager.select(
                new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "more_info_url", "favorite", "id", "map_id", "map_name", "author"},
                "favorite=?", new String[]{"1"}, null, null, "id", null);
		// The null check covers a select that returns nothing. With no rows the list gets no
		// adapter and only the tip is visible.
		if (data != null && data.size() > 0) {
			noUserMarkers.setVisibility(View.GONE);
            MapHelper mapHelper = new MapHelper(myPreferencesManager);
            MarkersSorted[] sortedData = mapHelper.sortData(null, data);
			BaseAdapter markersAdapter = new MarkersAdapter(this, sortedData, null, null);
			listView.setAdapter(markersAdapter);
		} else {
			noUserMarkers.setVisibility(View.VISIBLE);
		}
		// Closed only after the adapter has been built from the selected rows.
		dbManager.closeDatabase();
	}

    @Override
    public void setTag() {
        TAG ="FavoriteListActivity";
    }


    @Override
    public void setActionBarTitle() {

    }
}
