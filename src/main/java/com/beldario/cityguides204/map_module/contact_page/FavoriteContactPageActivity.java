/*
 * A contact-page activity variant whose rows are the markers with favorite set to "1", ordered by
 * id. It overrides the loader, the tag and the action-bar title hook of ContactPageActivity.
 */
package com.beldario.cityguides204.map_module.contact_page;

import android.util.SparseArray;

import com.beldario.cityguides204.database.MarkersDbHelper;

import java.util.HashMap;

public class FavoriteContactPageActivity extends ContactPageActivity {

	@Override
	protected SparseArray<HashMap<String, String>> getAllMarkers() {
		MarkersDbHelper markersDbHelper = new MarkersDbHelper(this);
	    // This list has none of the contact, description-credit or rating columns.
	    String[] columns = new String[] { "latitude",
	    		"longitude", "name", "icon_url", "server_id", "more_info_url", "favorite","id", "map_id", "author", "gallery_author", "gallery", "user_point", "address", "description" };
	    String selection = "favorite=?";
	    String[] selectionArgs = new String[] { "1" };
	    String groupBy = null;
	    String having = null;
	    String orderBy = "id";
	    String limit = null;
	    SparseArray<HashMap<String, String>> markers = markersDbHelper.select(columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	    // The helper is closed before returning, so the caller only gets the loaded rows.
	    markersDbHelper.closeDatabase();
	    return markers;
	}

	@Override
	public void setTag() {
		TAG = "FavoriteContactPageActivity";
	}
	
	@Override
	public void setActionBarTitle() {
		//do nothing
	}

}
