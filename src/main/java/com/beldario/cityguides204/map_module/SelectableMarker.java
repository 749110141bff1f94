/*
 * A map marker that selects its item when tapped on its bitmap. A tap elsewhere hides the info
 * window and resets the last selected marker's icon. The layer at markersLayerIndex is then
 * redrawn.
 */
package com.beldario.cityguides204.map_module;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

class SelectableMarker extends Marker
{
	final MapOsmForgeFragment fragment;
	final Context context;
	final HashMap item;

	SelectableMarker(MapOsmForgeFragment fragment, LatLong latLong, Bitmap bitmap, int horizontalOffset,
			int verticalOffset, Context context, HashMap item)
	{
		super(latLong, bitmap, horizontalOffset, verticalOffset);
		this.fragment = fragment;
		this.context = context;
		this.item = item;
	}

	@Override
	public boolean onTap(LatLong tapLatLong, Point viewPosition, Point tapPoint)
	{
		// contains tests the tap against the marker's bitmap area around viewPosition. A hit is
		// consumed by returning true.
		if (contains(viewPosition, tapPoint))
		{
			fragment.selectMarker(context, this, item);
			return true;
		}
		else
		{
			if (fragment.superMapActivity.infoWindowHelper != null)
				fragment.hideInfoWindow();

			if (fragment.lastMarker != null && fragment.lastItem != null)
			{
				// The icon is rebuilt from lastItem, the same source used for unselected markers.
				Drawable marker = fragment.markerIconHelper.getDrawableIcon(fragment.lastItem);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					fragment.lastBitmap = AndroidGraphicFactory.convertToBitmap(marker);
					// mapsforge bitmaps are reference counted; the extra count keeps this bitmap
					// alive while lastMarker holds it.
					fragment.lastBitmap.incrementRefCount();
					fragment.lastMarker.setBitmap(fragment.lastBitmap);
				}

				Layers layers = fragment.mapView.getLayerManager().getLayers();

				// Guards against markersLayerIndex pointing past the layers currently on the map.
				if (layers.size() > fragment.markersLayerIndex)
				{
					layers.get(fragment.markersLayerIndex).requestRedraw();
				}
			}
			Log.d("MapOsmForgeFragment", "NO point viewPosition= " + viewPosition.toString());
			Log.d("MapOsmForgeFragment", "NO point tapPoint= " + tapPoint.toString());
			// A miss stays unconsumed, so other markers can test the same tap.
			return false;
		}

	}

}
