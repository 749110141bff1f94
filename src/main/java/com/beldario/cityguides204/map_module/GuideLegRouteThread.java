/*
 * Waits on a background thread for the fragment to report ready, checking once a second for up to
 * seven seconds. It then computes the guide leg between item and nextItem. The leg is computed
 * even when the wait runs out, but an interrupt ends the thread without routing.
 */
package com.beldario.cityguides204.map_module;

import java.util.HashMap;

class GuideLegRouteThread extends Thread
{
	final MapOsmForgeFragment fragment;
	final HashMap nextItem;

	final HashMap item;
	/**
	 * Counts the one-second waits so far; the loop stops at 7.
	 */
	int x = 0;

	GuideLegRouteThread(MapOsmForgeFragment fragment, HashMap item, HashMap nextItem)
	{
		this.fragment = fragment;
		this.item = item;
		this.nextItem = nextItem;
	}

	@Override
	public void run()
	{
		while (!fragment.isReady() && x < 7)
		{
			try
			{
				// wait for the roads graph to load
				sleep(1000);
				x++;
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		fragment.calcPathForGuide(item, nextItem);
	}
}
