/*
 * Hides the delete icon and shows the route loader and routing info, as a Runnable that can run on
 * the UI thread.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

class ShowRouteLoaderRunnable implements Runnable
{
	final MapOsmForgeFragment fragment;

	ShowRouteLoaderRunnable(MapOsmForgeFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void run()
	{
		fragment.deleteIcon.setVisibility(View.GONE);
		fragment.routeLoader.setVisibility(View.VISIBLE);
		fragment.routingInfo.setVisibility(View.VISIBLE);
	}
}
