/*
 * Handles a click by sending a "delete route" event through the fragment's activity and then
 * removing the route from the MapOsmForgeFragment.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

class DeleteRouteClickListener implements View.OnClickListener
{
	final MapOsmForgeFragment fragment;

	DeleteRouteClickListener(MapOsmForgeFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.superMapActivity.sendEvent("map", "vector", "delete route");
		fragment.deleteRoute();
	}
}
