/*
 * A contact-page activity variant whose rows are the route points stored for the current mapId. It
 * uses RoutePointsDbHelper's own column list, and its tag and title hooks mirror the other
 * variants.
 */
package com.beldario.cityguides204.map_module.contact_page;

import android.util.SparseArray;

import com.beldario.cityguides204.database.RoutePointsDbHelper;

import java.util.HashMap;

public class RouteContactActivity extends ContactPageActivity {

	@Override
	protected SparseArray<HashMap<String, String>> getAllMarkers() {
		RoutePointsDbHelper routePointsDbHelper = new RoutePointsDbHelper(this);
	    String[] columns = RoutePointsDbHelper.columns;
	    String selection = "map_id=?";
	    // mapId comes from the parent activity and is expected to be set before loading.
	    String[] selectionArgs = new String[] { mapId };
	    SparseArray<HashMap<String, String>> markers = routePointsDbHelper.select(columns, selection, selectionArgs);
	    routePointsDbHelper.closeDatabase();
	    return markers;
	}
	
	@Override
	public void setTag() {
		TAG = "RouteContactActivity";
	}

	@Override
	public void setActionBarTitle() {
		//do nothing	
	}

}
