/*
 * Computes a GraphHopper route off the main thread for MapOsmForgeFragment and reports the outcome
 * on the UI thread. doInBackground asks the fragment's tmpHopp for a bidirectional Dijkstra route
 * without turn instructions. onPostExecute then shows the route, or shows a message and removes
 * any route. errorCode carries the kind of failure from the background thread to onPostExecute.
 */
package com.beldario.cityguides204.map_module;

import android.os.AsyncTask;
import android.widget.Toast;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.beldario.cityguides204.R;

import java.util.logging.Level;

class CalcRouteTask extends AsyncTask<Void, Void, GHResponse>
{
	final MapOsmForgeFragment fragment;
	final double fromLat;
	final double fromLon;
	final double toLat;
	final double toLon;
	final boolean isCoordinatesWrong;
	/**
	 * 0 means no exception; 1 and 2 are set in doInBackground and read only in onPostExecute.
	 */
	int errorCode = 0;

	CalcRouteTask(MapOsmForgeFragment fragment, double fromLat, double fromLon, double toLat, double toLon,
			boolean isCoordinatesWrong)
	{
		this.fragment = fragment;
		this.fromLat = fromLat;
		this.fromLon = fromLon;
		this.toLat = toLat;
		this.toLon = toLon;
		this.isCoordinatesWrong = isCoordinatesWrong;
	}

	@Override
	protected GHResponse doInBackground(Void... v)
	{
		GHResponse response = null;
		// A start coordinate of exactly 0.0 counts as no position. No request is made, and the
		// null result ends in the "route not found" message.
		if (fromLat != 0.0 && fromLon != 0.0)
		{
			try
			{
				GHRequest req = new GHRequest(fromLat, fromLon, toLat, toLon).setAlgorithm("dijkstrabi");
				req.getHints().put("instructions", false).put("douglas.minprecision", 1);
				response = fragment.tmpHopp.route(req);
			}
			catch (IllegalStateException e)
			{
				fragment.log.log(Level.SEVERE, "IllegalStateException", e);
				// 1 selects the routing_map_not_found message in onPostExecute.
				errorCode = 1;
			}
			catch (NullPointerException e)
			{
				fragment.log.log(Level.SEVERE, "NullPointerException", e);
				errorCode = 2;
			}
			catch (RuntimeException e)
			{
				fragment.log.log(Level.SEVERE, "RuntimeException", e);
				errorCode = 2;
			}
		}
		return response;
	}

	@Override
	protected void onPostExecute(GHResponse resp)
	{

		// The outside-the-map warning appears whether or not routing succeeded.
		if (isCoordinatesWrong)
			Toast.makeText(fragment.superMapActivity, fragment.getString(R.string.location_outside_the_map),
					Toast.LENGTH_LONG).show();
		// A response that carries errors is handled like a missing one.
		if (resp != null && !resp.hasErrors())
		{
			fragment.showRoute(resp);
		}
		else
		{ // handle errors
			fragment.superMapActivity.sendEvent("map", "vector", "end calc route with error");
			if (errorCode == 1)
			{
				Toast.makeText(fragment.superMapActivity, fragment.getString(R.string.routing_map_not_found),
						Toast.LENGTH_SHORT).show();
				fragment.deleteRoute();
			}
			else
			{
				Toast.makeText(fragment.superMapActivity, fragment.getString(R.string.routing_route_not_found),
						Toast.LENGTH_SHORT).show();
				fragment.deleteRoute();
			}
		}
	}
}
