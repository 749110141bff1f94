/*
 * A contact-page activity variant that loads markers from the main database. It first reads the
 * stored SQLite version into currentVersion to pick the column list, then chooses the rows by
 * mapId, itemId or serverId in that order of priority.
 */
package com.beldario.cityguides204.map_module.contact_page;

import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.database.VersionDbHelper;
import com.beldario.cityguides204.helper.Settings;

import java.util.HashMap;

public class NormalContactPageActivity extends ContactPageActivity {
	final String LOG_TAG = "NormalContactPageAct";
	
	@Override
	protected SparseArray<HashMap<String, String>> getAllMarkers() {
		Settings settings = new Settings();
		// The file name is resolved once and shared by the markers and version databases.
		String mainDbFileName = settings.getDbFileName(this, LOG_TAG);
		MarkersDb markersDb = new MarkersDb(this, mainDbFileName);
		MarkersDbHelper markersDbHelper = new MarkersDbHelper(this);
		
		String[] columns;
		String selection;
		String[] selectionArgs;
		String groupBy = null;
		String having = null;
		String orderBy = "id";
		String limit = null;
		VersionDbHelper versionDb = new VersionDbHelper(this, mainDbFileName);
	    // If the version table is absent, currentVersion keeps whatever value it already had.
	    boolean isVersionTableExists = versionDb.ensureTableExists();
	    if (isVersionTableExists) {
	      SparseArray<HashMap<String, String>> sqliteData = versionDb.select(new String[] { "sqlite" });
	      if (sqliteData != null && sqliteData.size() != 0) {
	    	  // A version value that is not numeric makes Integer.valueOf throw
	    	  // NumberFormatException.
	    	  currentVersion = Integer.valueOf(sqliteData.get(0).get("sqlite"));
	      }
	    } 
	    versionDb.closeDatabase();
	    
	    // currentVersion also decides whether ContactPageFragment.loadMyView writes ratings back.
	    if (currentVersion > 1) {// newer databases also have contact, description and rating columns
	    	columns = new String[] { "latitude",
		    		"longitude", "name", "icon_url", "server_id", "more_info_url", "favorite","id", "map_id", "author", "gallery_author", "gallery", "user_point", "address", "description", 
		    		"tel_ext", "website", "email", "opening_hours", "descriptionAuthor", "descriptionUrl", "ratingPlus", "ratingMinus"};
	    } else {
	    	columns = new String[] { "latitude",
		    		"longitude", "name", "icon_url", "server_id", "more_info_url", "favorite","id", "map_id", "author", "gallery_author", "gallery", "user_point", "address", "description"};
	    }
	    
	    SparseArray<HashMap<String, String>> markers;
		// A non-empty mapId wins; an itemId of -1 means none was given, and the serverId branch is
		// the fallback.
		if (mapId != null && !mapId.equals("")) {
			selection = "map_id=?";
		    selectionArgs = new String[] { mapId };
		    markers = markersDb.select(columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} else if (itemId != -1) {
			// This branch always uses the short column list and the separate helper database,
			// whatever the version.
			columns = new String[] { "latitude",
		    		"longitude", "name", "icon_url", "server_id", "more_info_url", "favorite","id", "map_id", "author", "gallery_author", "gallery", "user_point", "address", "description"};
			selection = "id=?";
		    selectionArgs = new String[] { String.valueOf(itemId) };
		    markers = markersDbHelper.select(columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} else {
			Log.d(LOG_TAG, "server id = " + serverId);
		    selection = "server_id=?";
		    selectionArgs = new String[] { serverId };
		    markers = markersDb.select(columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
	    // Both databases are closed after whichever branch ran.
	    markersDb.closeDatabase();
	    markersDbHelper.closeDatabase();
	    return markers;
	}

	@Override
	public void setTag() {
		TAG = "NormalContactPageAct";
	}
	
	@Override
	public void setActionBarTitle() {
		//do nothing
	}

}
