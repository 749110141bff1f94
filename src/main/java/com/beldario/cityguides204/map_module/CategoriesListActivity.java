/*
 * Shows every map category from the main database in a list inside the drawer layout. The activity
 * also offers a menu entry that opens the add-company screen. onCreate inflates the layout into
 * mDrawer before setCategories runs, because setCategories looks up the list view in that layout.
 */
package com.beldario.cityguides204.map_module;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;

import java.util.HashMap;

public class CategoriesListActivity extends SubActivity {

	/**
	 * Queries map_id and map_name ordered by name, wraps the rows in a category adapter and
	 * attaches it to the list.
	 */
	private void setCategories() {
		final ListView listView;
		
		listView = (ListView)this.findViewById(
				R.id.categories_list_listview);
		
		String mainDbFileName = new Settings().getDbFileName(this,
				"CategoriesListActivity");
		MapListDb mapListDb = new MapListDb(this, mainDbFileName);
		
		SparseArray<HashMap<String, String>> result = 
			mapListDb.select(new String[]{"map_id", "map_name"}, "map_name ASC");

		SearchPoiCategoriesAdapter adapter = 
				new SearchPoiCategoriesAdapter(this, result, false);
		
		// The database is closed only after the adapter has been built from the already fetched
		// rows.
		mapListDb.close();
		listView.setAdapter(adapter);
	}
	
	private void startAddCompany() {
		final Intent intent = 
				new Intent(CategoriesListActivity.this, AddYourCompanyActivity.class);
	
		startActivity(intent);
	}
    
	@Override
	public void setTag() {
		// The tag value is also the caller name passed to getDbFileName in setCategories.
		TAG = "CategoriesListActivity";
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
        
        final View mainLayout = inflater.inflate(R.layout.categories_list, null, false);
        
        // Inserting at index 0 puts the content as the first child of the drawer.
        mDrawer.addView(mainLayout, 0);
        setCategories();
    }
    
    @Override
	public void setActionBarTitle() {
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.categories, menu);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isProcessed;

		// The add item is consumed here; every other item falls through to the SubActivity
		// handling.
		switch (item.getItemId()) {
		case R.id.categories_add:
			startAddCompany();
			isProcessed = true;
			break;
		default:
			isProcessed = super.onOptionsItemSelected(item);
			break;
		}
		return isProcessed;
	}
    
    
}
