/*
 * Loads the offline routing graph for the fragment in the background and retries on failure.
 * saveDoInBackground raises graphLoadAttempts, sets prepareInProgress and builds a new GraphHopper
 * in fragment.tmpHopp. It then loads the graph from a folder picked by routingType. onPostExecute
 * clears prepareInProgress on success or failure.
 */
package com.beldario.cityguides204.map_module;

import android.graphics.Path;
import android.os.Environment;
import android.util.Log;

import com.graphhopper.GraphHopper;

import java.io.File;

class LoadGraphTask extends GHAsyncTask<Void, Void, Path>
{
	final MapOsmForgeFragment fragment;
	final String routingType;

	LoadGraphTask(MapOsmForgeFragment fragment, String routingType)
	{
		this.fragment = fragment;
		this.routingType = routingType;
	}

	@Override
	protected Path saveDoInBackground(Void... v)
	{
		fragment.graphLoadAttempts++;
		fragment.prepareInProgress = true;
		fragment.tmpHopp = new GraphHopper().forMobile();
		fragment.tmpHopp.setCHWeighting("fastest");
		File routeFile;
		// Car graphs live in mobotex/<mapFileName>. Every other type uses
		// mobotex/<mapFileName>-gh/<mapFileName>.
		if (routingType.equals("car"))
		{
			Log.d("MapOsmForgeFragment", "Auto");
			routeFile = new File(Environment.getExternalStorageDirectory(), "/mobotex/");
		}
		else
		{
			Log.d("MapOsmForgeFragment", "Foot");
			routeFile = new File(Environment.getExternalStorageDirectory(), "/mobotex/"
					+ fragment.mapFileName
					+ "-gh/");
		}

		fragment.tmpHopp.load(new File(routeFile, fragment.mapFileName).getAbsolutePath());
		Log.d("MapOsmForgeFragment", "found graph " + fragment.tmpHopp.getGraphHopperStorage().toString() + ", nodes:"
				+ fragment.tmpHopp.getGraphHopperStorage().getNodes());
		return null;
	}

	@Override
	protected void onPostExecute(Path o)
	{
		if (hasError())
		{
			Log.d("MapOsmForgeFragment", "An error happend while creating graph:" + getErrorMessage());
			// The counter is reset only on success. After failures with the counter at 1 and 2,
			// loadGraphStorage is called again; at 3 it stops.
			if (fragment.graphLoadAttempts < 3)
				fragment.loadGraphStorage(routingType);

		}
		else
		{
			Log.d("MapOsmForgeFragment", "Finished loading graph.");
			fragment.graphLoadAttempts = 0;
		}
		fragment.prepareInProgress = false;

	}
}
