/*
 * Binds an array of sorted marker entries to list rows that show a name, icon, distance, map
 * category, description and favourite star. The constructor reads the user's saved routes and
 * favourite count once, updates the optional badge views, and keeps a routes flag that is later
 * passed to each row's favourite click handler. Category names are looked up by map id in a
 * database and cached in a map shared across binds. Tapping a row either returns the place to a
 * calling favourites screen or opens its contact page. refreshListView swaps in a new array and
 * rebinds the list.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.route.FavoriteRouteMapActivity;

import java.util.HashMap;
import java.util.Locale;

public class MarkersAdapter extends BaseAdapter {
    final String LOG_TAG = "MarkersAdapter";
    MarkersSorted[] array;
    Context context;
    /**
     * True only when the route table exists and holds at least one row; otherwise it stays false.
     */
    boolean isUserHaveRoutes = false;
    int mainColor;
    FavoriteHelper favoriteHelper;
    CircleView circleView;
    CircleSmallView circleSmallView;
    /**
     * Stays null when the route table does not exist.
     */
    SparseArray<HashMap<String,String>> routes;

    /**
     * Holds one row's views; getView builds a fresh holder on every bind instead of storing it on
     * the row.
     */
    static class ViewHolder {
        TextView title;
        ImageView icon;
        TextView distanceTv;
        TextView itemType;
        TextView descriptionTv;
        ImageView favoriteButton;
    }


    public MarkersAdapter(Context context, MarkersSorted[] array, CircleView circleView, CircleSmallView circleSmallView) {
        this.context = context;
        this.array = array;
        mainColor = new TitleColorManager(this.context).getTitleColor();
        this.circleView = circleView;
        this.circleSmallView = circleSmallView;

        RouteDbHelper routeDbHelper = new RouteDbHelper(this.context);
        // Routes are selected only when the table check succeeds; the database is closed either
        // way.
        if (routeDbHelper.ensureTableExists()) {
            String columns[] = new String[]{"id", "name"};
            routes = routeDbHelper.select(columns, "id ASC");
            if (routes.size() > 0) {
                isUserHaveRoutes = true;
            }
        }
        routeDbHelper.closeDatabase();

        favoriteHelper = new FavoriteHelper(this.context);

        int favCount = favoriteHelper.getFavoriteCount();
        // Either badge view may be null. A favourite count of zero starts the vibration on the
        // large circle.
        if (circleView != null) {
            circleView.setCircleText(""+favCount);
            if (favCount == 0) {
                circleView.startVibration();
            }
        }

        if (circleSmallView != null) {
            // The small circle animates in only when there are favourites but no saved routes.
            if (favCount > 0 && !isUserHaveRoutes) {
                circleSmallView.showCircleWithAnimate();
            }
        }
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

    /** Кэш для itemType, чтобы не обращаться к базе каждый раз */
    HashMap<String, String> itemTypes = new HashMap<String, String>();


    /**
     * Returns an empty string when the id is null or empty. A non-empty cached name is returned
     * directly. A name cached as empty counts as a miss, so that id is queried again on every
     * bind. On a miss, the first row's map_name for the id is read, cached and returned.
     */
    private String getTypeByMapId(String mapId) {
        String mapName = "";
        if (mapId != null && !mapId.equals("")) {
            mapName = itemTypes.get(mapId);
            if (mapName != null && !mapName.equals("")) {
                // Found in cache
            } else {
                Settings settings = new Settings();
                // A database is opened for each cache miss and closed after the lookup, whether or
                // not the table exists.
                MapListDb mapListDb = new MapListDb(context, settings.getDbFileName(context, LOG_TAG));
                if (mapListDb.ensureTableExists()) {
                    SparseArray<HashMap<String, String>> arrayData = mapListDb.select(
                            new String[] {"map_name"}, "map_id=?", new String[]{mapId }, null, null, null, null);
                    if (arrayData != null && arrayData.size() > 0) {
                        mapName = arrayData.get(0).get("map_name");
                        itemTypes.put(mapId, mapName);

                    }
                }
                mapListDb.closeDatabase();
            }
        }
        return mapName;
    }



    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View rowView = view;
        if (view == null) {
            // Inflates against the parent without attaching, so the list's layout params apply. A
            // recycled view is reused as it is and fully rebound below.
            rowView = inflater.inflate(R.layout.contacts_listview_item, parent, false);
        }

        holder.title = (TextView) rowView.findViewById(R.id.contacts_listview_title);
        holder.icon = (ImageView) rowView.findViewById(R.id.contacts_listview_icon);
        holder.distanceTv = (TextView) rowView.findViewById(R.id.contacts_listview_cite);
        holder.itemType = (TextView) rowView.findViewById(R.id.contacts_listview_type);
        holder.descriptionTv = (TextView) rowView.findViewById(R.id.markers_adapter_description);
        holder.favoriteButton = (ImageView) rowView.findViewById(R.id.contacts_listview_favorite_button);

        final HashMap<String, String> item = array[position].item;
        
        Object name = item.get("name");
        if (name != null) {
            String title = name.toString();
            holder.title.setText(title);
        } else {
            holder.title.setText("");
        }
        String iconUrl = item.get("icon_url");
        // Picasso loads the icon asynchronously and shows a placeholder meanwhile; a missing or
        // empty URL hides the icon.
        if (iconUrl != null && !iconUrl.equals("")) {
            holder.icon.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(iconUrl)
                    .placeholder(R.drawable.ic_noimage_small)
                    .into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        
        // A distance of exactly 0 leaves the distance text empty.
        if (array[position].distance != 0) {
            String distance;
            // Distance is labelled as kilometres, and for US or GB locales it is divided by
            // 1.609344 to give miles. For example, 5.0 becomes 3.1069 and shows as "3.11".
            // String.format uses the default locale, so the decimal separator may be a comma.
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                float mills = (float) (array[position].distance / 1.609344);
                distance = String.format("%.2f", mills) + " " + context.getString(R.string.default_mills);

            } else {
                distance = String.format("%.2f", array[position].distance) + " " + context.getString(R.string.default_kilometers);
            }

            holder.distanceTv.setText(distance);
            holder.distanceTv.setTextColor(mainColor);
        } else {
            holder.distanceTv.setText("");
        }

        // The row's map_id selects the category label through the cached lookup.
        String typeId = item.get("map_id");
        String itemType = getTypeByMapId(typeId);
        holder.itemType.setText(itemType);

        String description = item.get("description");
        if (description != null && !description.equals("")) {
            holder.descriptionTv.setVisibility(View.VISIBLE);
            holder.descriptionTv.setText(description);
        } else {
            holder.descriptionTv.setVisibility(View.GONE);
        }

        // The star is filled when server_id is already among the favourites and outlined
        // otherwise; it loads through Picasso like the icon.
        boolean isFavoriteExist = favoriteHelper.checkObjectIdInDBFast(item.get("server_id"));
        if (isFavoriteExist) {
            Picasso.with(context).load(R.drawable.ic_star_black_36dp).into(holder.favoriteButton);
        } else {
            Picasso.with(context).load(R.drawable.ic_star_border_black_36dp).into(holder.favoriteButton);
        }

        // FavoriteHelper handles the star's clicks. It receives this row's item, both badge views
        // and the routes flag.
        favoriteHelper.setOnClickListenerFromMarkers(holder.favoriteButton, item, circleView, circleSmallView, isUserHaveRoutes);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(item);
            }
        });

        return rowView;
    }

    /**
     * When the host is the favourites list or the favourite route map, the place's latitude,
     * longitude, name and server id go back as an OK result and that activity finishes. Any other
     * host must be a SuperMapActivity or the cast fails. Double.valueOf throws if latitude or
     * longitude is missing or not numeric.
     */
    final void open(HashMap<String, String> item) {
        Activity activity = (Activity) context;
        if ((activity instanceof FavoriteListActivity) || (activity instanceof FavoriteRouteMapActivity)) {
            Intent data = new Intent();
            data.putExtra("latitude", Double.valueOf(item.get("latitude")));
            data.putExtra("longitude", Double.valueOf(item.get("longitude")));
            data.putExtra("name", item.get("name"));
            data.putExtra("search_server_id", item.get("server_id"));
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            ((SuperMapActivity) context).openContactPageActivity(item);
        }
    }

    /**
     * Replaces the backing array and triggers a rebind. The new array must not be null, because
     * its length is logged.
     */
    public void refreshListView(MarkersSorted[] arrayNew) {
        this.array = arrayNew;
        Log.d(LOG_TAG, "array.length = " + arrayNew.length);
        notifyDataSetChanged();
    }
}
