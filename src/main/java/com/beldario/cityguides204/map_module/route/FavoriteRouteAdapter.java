/*
 * Binds distance-sorted favourite markers to rows that let the user add each marker to the route
 * given by routeId. The constructor looks up the map name for the first marker's map_id once and
 * uses it as the type label on every row. getView fills in name, distance and icon, then
 * checkItemInRoute searches the route points table for the marker's server_id. It shows either the
 * route the marker belongs to or an add prompt. Tapping a row calls addPointToRoute, which saves
 * the point only if no route holds it yet and then redraws that row through the same check.
 */
package com.beldario.cityguides204.map_module.route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.FavoriteHelper;
import com.beldario.cityguides204.map_module.MarkersSorted;
import com.beldario.cityguides204.map_module.SuperMapActivity;

import java.util.HashMap;
import java.util.Locale;

public class FavoriteRouteAdapter extends BaseAdapter {

	final String LOG_TAG = "MarkersAdapter";

	Context context;
    MarkersSorted[] array;
    String itemTypeText = "";
	String appId = "";
	String routeId = "";
    FavoriteHelper favoriteHelper;
	RoutePointSaveHelper routePointSaveHelper;
    int mainColor;

	public FavoriteRouteAdapter(Context context, MarkersSorted[] array, String routeId) {
		super();
		this.context = context;
        this.array = array;
		this.routeId = routeId;
		// The save helper and colour are created once and reused for every row and click.
		routePointSaveHelper = new RoutePointSaveHelper(this.context);
        mainColor = new TitleColorManager(this.context).getTitleColor();
		appId = new Settings().getAppId(context);

		MapListDb mapListDb = new MapListDb(this.context, new Settings().getDbFileName(this.context, LOG_TAG));
        String mapId = "";
        // Only the first marker's map_id is consulted, so a null or empty array leaves the type
        // label empty.
        if(this.array != null && this.array.length > 0) {
            HashMap<String, String> item = this.array[0].item;
            mapId = item.get("map_id");
        }
		// The name lookup runs only when the table exists and a non-empty map_id was found. If no
		// row matches, itemTypeText stays empty.
		if(mapListDb.ensureTableExists()) {
			if(mapId != null && !mapId.equals("")) {
				SparseArray<HashMap<String, String>> selectedMap = mapListDb.select(
						new String[]{"map_name"},
						"map_id=?",
						new String[]{mapId},
						null, null, null, null);
				mapListDb.closeDatabase();
				if(selectedMap != null && selectedMap.size() > 0) {
					itemTypeText = selectedMap.get(0).get("map_name");
				}
			}
		}

		favoriteHelper = new FavoriteHelper(this.context);
	}

	@Override
	public int getCount() {
		return array.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = convertView;
		if (v == null)
            v = inflater.inflate(R.layout.favorite_route_adapter, parent, false);

		holder.title = (TextView) v.findViewById(R.id.favorite_route_adapter_title);
		holder.cite = (TextView) v.findViewById(R.id.favorite_route_adapter_cite);
		holder.itemType = (TextView) v.findViewById(R.id.favorite_route_adapter_type);
		holder.icon = (ImageView) v.findViewById(R.id.favorite_route_adapter_icon);
		holder.open = (TextView) v.findViewById(R.id.favorite_route_adapter_add);
        holder.routeNumber = (TextView) v.findViewById(R.id.favorite_route_adapter_route_number);
		
        // Row text, the add control's colour and the click listener are all set only when the
        // marker map is non-null.
        final HashMap<String, String> item = array[position].item;
        if (item != null) {
			holder.open.setBackgroundColor(mainColor);
            Object t = item.get("name");
            if (t != null)
                holder.title.setText(t.toString());

            // A distance of 0 leaves the cite text unchanged. For country US or UK the value is
            // shown in miles: 5.0 km / 1.609344 = 3.107, printed "3.11". Elsewhere kilometres are
            // shown with two decimals, and String.format uses the default locale's decimal
            // separator.
            if(array[position].distance != 0) {
                if(Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("UK")) {
                    float milles = (float)((array[position].distance)/1.609344);
                    holder.cite.setText(String.format("%.2f", milles) + " "  + context.getString(R.string.default_mills));
                }
                else {
                    holder.cite.setText(String.format("%.2f", array[position].distance) + " "  + context.getString(R.string.default_kilometers));
                }
                holder.cite.setTextColor(mainColor);
            }

            // Runs on every bind, so the route label reflects the database at the moment the row
            // is drawn.
            checkItemInRoute(holder, item.get("server_id"));

            String iconUrl = item.get("icon_url");
            if (iconUrl != null && !iconUrl.equals("")) {
                holder.icon.setVisibility(View.VISIBLE);
                Picasso.with(context).load(iconUrl).placeholder(R.drawable.ic_noimage_small).into(holder.icon);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
			Log.d(LOG_TAG, "Point 9");
            if (itemTypeText != null && !itemTypeText.equals(""))
                holder.itemType.setText(itemTypeText);
            else holder.itemType.setText("");

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPointToRoute(item, holder);
                }
            });
        }

		return v;
	}

    /**
     * Notifies the map activity first when hosted by one. The lookup matches server_id across the
     * whole route points table, not just routeId, so a point that is already in any route opens
     * the already-added dialog instead of being saved.
     */
    final void addPointToRoute(HashMap<String, String> item, ViewHolder holder) {
        if (context instanceof SuperMapActivity)
            ((SuperMapActivity) context).saveMapTriggerForAddPointToRoute();
        RoutePointsDbHelper rpdbh = new RoutePointsDbHelper(context);
        SparseArray<HashMap<String, String>> pointArray = rpdbh.select(new String[]{"id"}, "server_id=?", new String[]{item.get("server_id")});
        if (pointArray.size() == 0) {
            String itemId = item.get("server_id");
            routePointSaveHelper.savePointByServerId(itemId, routeId);
            // Re-checking the row straight after the save turns its add control into the route
            // name at once.
            checkItemInRoute(holder, itemId);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.point_already_added_to_route));
            builder.setPositiveButton(context.getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }
    }

	/**
	 * Creates the route points table if missing so the select has something to read. The point's
	 * map_id value is used as the route id, filtered by this app's app_id when the route points
	 * database version is above 1. The matching route's name, uppercased, labels both views and
	 * the control turns grey; if no route row is found, both views keep their previous text.
	 */
	private void checkItemInRoute(ViewHolder holder, String itemId) {
		RoutePointsDbHelper rpdbh = new RoutePointsDbHelper(context);
		rpdbh.createTableIfMissing();
		SparseArray<HashMap<String, String>> pointArray = rpdbh.select(new String[]{"map_id"}, "server_id=?", new String[]{itemId});
		if(pointArray.size() > 0) {
			Log.d(LOG_TAG, "Point 5");
			HashMap<String, String> pointData = pointArray.get(0);
			RouteDbHelper routeDbHelper = new RouteDbHelper(context);
			SparseArray<HashMap<String, String>> routes;
			if(rpdbh.databaseVersion() > 1) {
				routes = routeDbHelper.select(new String[]{"name"}, "id=? AND app_id=?", new String[]{pointData.get("map_id"), appId});
			}
			else routes = routeDbHelper.select(new String[]{"name"}, "id=?", new String[]{pointData.get("map_id")});
			routeDbHelper.closeDatabase();
			if(routes.size() > 0) {
				holder.routeNumber.setText(routes.get(0).get("name").toUpperCase());
				holder.open.setText(routes.get(0).get("name").toUpperCase());
				holder.open.setBackgroundColor(Color.GRAY);
			}
		} else {
			holder.routeNumber.setText(context.getString(R.string.no_route).toUpperCase());
			holder.open.setText(context.getString(R.string.default_add));
		}
	}

	/**
	 * Swaps in a new sorted array and redraws; the map name label computed in the constructor is
	 * not recomputed.
	 */
	public void refreshListView(MarkersSorted[] sizeArray) {
		array = sizeArray;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView title;
        TextView routeNumber;
		TextView cite;
		ImageView icon;
		TextView itemType;
		TextView open;
	}
}
