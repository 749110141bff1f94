/*
 * Hides the fragment's routingInfo view. Android views may only be changed on the UI thread, so
 * this must be posted there.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;

class HideRoutingInfoRunnable implements Runnable
{
	final MapOsmForgeFragment fragment;

	HideRoutingInfoRunnable(MapOsmForgeFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void run()
	{
		fragment.routingInfo.setVisibility(View.GONE);
	}
}
