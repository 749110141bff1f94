package com.beldario.cityguides204.map_module;

import android.view.View;

class MapOsmForgeFragmentClosure5 implements Runnable
{
	final MapOsmForgeFragment fragment;

	MapOsmForgeFragmentClosure5(MapOsmForgeFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void run()
	{
		fragment.routingInfo.setVisibility(View.GONE);
	}
}
