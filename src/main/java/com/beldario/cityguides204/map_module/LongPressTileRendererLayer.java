/*
 * A mapsforge tile layer that turns a long press into a temporary point saved in the user
 * database, on EasyMapActivity and MapActivity screens only.
 */
package com.beldario.cityguides204.map_module;

import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;

class LongPressTileRendererLayer extends TileRendererLayer
{
	final MapOsmForgeFragment fragment;

	LongPressTileRendererLayer(MapOsmForgeFragment fragment, TileCache tileCache, MapDataStore mapDataStore,
			MapViewPosition mapViewPosition, boolean isTransparent, boolean renderLabels, GraphicFactory graphicFactory)
	{
		super(tileCache, mapDataStore, mapViewPosition, isTransparent, renderLabels, graphicFactory);
		this.fragment = fragment;
	}

	@Override
	public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY)
	{
		if (fragment.superMapActivity instanceof EasyMapActivity || fragment.superMapActivity instanceof MapActivity)
			fragment.saveTempPointInUserDb(tapLatLong);
		// Returning false leaves the press unconsumed, so other layers still receive it.
		return false;
	}
}
