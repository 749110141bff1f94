package com.beldario.cityguides204.map_module;

import android.view.View;

class MapOsmForgeFragmentClosure implements View.OnClickListener
{
	final MapOsmForgeFragment fragment;

	MapOsmForgeFragmentClosure(MapOsmForgeFragment fragment)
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
