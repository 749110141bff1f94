/*
 * Shows the map settings screen as a list with one entry, the map type label, drawn by
 * MapSettingsAdapter.
 */
package com.beldario.cityguides204.map_module;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.SubActivity;

public class MapSettingsActivity extends SubActivity
{
	final String LOG_TAG = "MapSettingsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");
		setContentView(R.layout.map_settings_activity);

		String[] items = new String[]
		{ getString(R.string.map_settings_type) };

		ListView lv = (ListView) findViewById(R.id.map_settings_lv);
		lv.setAdapter(new MapSettingsAdapter(this, items));
	}

	@Override
	public void setTag()
	{
		// SubActivity calls this hook to set its TAG.
		TAG = "MapSettingsActivity";
	}

	@Override
	public void setActionBarTitle()
	{
	}
}
