/*
 * Shows a list of saved markers, each a MarkersSorted entry with an item map and a distance, and
 * wires each row's actions. The constructor reads one map name from MapListDb, using the first
 * entry's map_id, and that name becomes the type label on every row. getView builds each row. It
 * looks up the item's route in two tables to label the open control, sets the favorite star
 * through FavoriteHelper, and attaches the share, edit, route and row-click handlers. A row click
 * goes through open(), which either returns coordinates to the calling activity or hands the item
 * to SuperMapActivity. refreshListView swaps in a new array and redraws.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.IntentChooser;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.route.FavoriteRouteMapActivity;
import com.beldario.cityguides204.map_module.route.RouteActivity;

import java.util.HashMap;
import java.util.Locale;

public class FavoritesMarkersAdapter extends BaseAdapter {
    final String LOG_TAG = "MarkersAdapter";

    Context context;
    SuperMapActivity superMapActivity;
    int mainColor;
    MarkersSorted[] array;
    String itemTypeText = "";
    FavoriteHelper favoriteHelper;

    /**
     * superMapActivity is set only when the context is a SuperMapActivity, so it stays null
     * elsewhere, and every sendEvent call below checks for that. If the array is null or empty,
     * mapId stays empty, no lookup runs and itemTypeText remains "".
     */
    public FavoritesMarkersAdapter(Context context, MarkersSorted[] array) {
        this.context = context;
        if (this.context instanceof SuperMapActivity) {
            superMapActivity = (SuperMapActivity) this.context;
        }
        this.array = array;

        TitleColorManager titleColorManager = new TitleColorManager(this.context);

        mainColor = titleColorManager.getTitleColor();

        // The database file name comes from Settings, with LOG_TAG passed along to it.
        MapListDb mapListDb = new MapListDb(this.context, new Settings().getDbFileName(this.context, LOG_TAG));

        String mapId = "";
        if (this.array != null && this.array.length > 0) {
            mapId = this.array[0].item.get("map_id");
        }

        if (mapListDb.ensureTableExists()) {
            if (mapId != null && !mapId.equals("")) {

                // Only the map_name column is fetched, and only the first returned row is read
                // below.
                SparseArray<HashMap<String, String>> data = mapListDb.select(new String[]{"map_name"}, "map_id=?", new String[]{mapId}, null, null, null, null);
                mapListDb.closeDatabase();

                if (data != null && data.size() > 0)
                    itemTypeText = data.get(0).get("map_name");
            }
        }
        mapListDb.closeDatabase();

        favoriteHelper = new FavoriteHelper(this.context);
    }

    /**
     * Inside FavoriteListActivity or FavoriteRouteMapActivity, the item's coordinates and
     * server_id go back as a RESULT_OK result and the activity finishes. In any other host the
     * context is cast to SuperMapActivity. The context must be an Activity. Double.valueOf throws
     * if latitude or longitude is null or not numeric.
     */
    final void open(HashMap<String, String> item) {

        Activity activity = (Activity) context;
        if (activity instanceof FavoriteListActivity || activity instanceof FavoriteRouteMapActivity) {

            Intent intent = new Intent();

            intent.putExtra("latitude", Double.valueOf((String) item.get("latitude")));
            intent.putExtra("longitude", Double.valueOf((String) item.get("longitude")));
            intent.putExtra("search_server_id", (String) item.get("server_id"));

            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            ((SuperMapActivity) context).openContactPageActivity(item);
        }
    }

    /**
     * Creating the IntentChooser is the whole action, given the "route" type and the map id.
     */
    final void openRoutePoints(String mapId, String mapName) {
        new IntentChooser(context, "route", mapId, "");
    }

    /**
     * This starts RouteActivity in selectable mode for this server_id, so the result comes back to
     * the hosting activity under request code 5444. The cast requires the context to be a
     * FavoriteMapActivity, and any other host throws ClassCastException.
     */
    final void openRoutes(String serverId) {
        Intent intent = new Intent(context, RouteActivity.class);
        intent.putExtra("is_selectable_action", true);
        intent.putExtra("server_id", serverId);

        ((FavoriteMapActivity) context).startActivityForResult(intent, 5444);
    }

    @Override
    public int getCount() {
        // The array must be non-null here, because the constructor and refreshListView store it
        // unchecked.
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

    /**
     * A new ViewHolder is filled on every call. A recycled view only skips inflation, and its
     * child views are looked up again and their listeners reassigned.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null)
            view = inflater.inflate(R.layout.favorite_markers_adapter, parent, false);

        holder.title = (TextView) view
                .findViewById(R.id.favorite_markers_adapter_title);

        holder.cite = (TextView) view
                .findViewById(R.id.favorite_markers_adapter_cite);

        holder.itemType = (TextView) view
                .findViewById(R.id.favorite_markers_adapter_type);

        holder.icon = (ImageView) view
                .findViewById(R.id.favorite_markers_adapter_icon);

        holder.favoriteButton = (ImageView) view.findViewById(R.id.favorite_markers_adapter_favorite_button);

        holder.editButton = (ImageView) view.findViewById(R.id.favorite_markers_adapter_edit);

        holder.description = (TextView) view.findViewById(R.id.favorite_markers_adapter_description);
        holder.descriptionLayout = (LinearLayout) view.findViewById(R.id.favorite_markers_adapter_description_layout);
        holder.open = (TextView) view.findViewById(R.id.favorite_markers_adapter_open);

        holder.share = (ImageView) view.findViewById(R.id.favorite_markers_adapter_share);

        // item is a raw HashMap, so each value read from it is cast to String.
        final HashMap item = array[position].item;

        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text for name "Cafe", latitude "48.1" and longitude "11.5" reads
                // "Cafe (48.1, 11.5)".
                sendIntent.putExtra(Intent.EXTRA_TEXT, (String) item.get("name") + " (" + (String) item.get("latitude") + ", " + (String) item.get("longitude") + ")");
                sendIntent.setType("text/plain");
                context.startActivity(sendIntent);
            }

        });

        final String description = (String) item.get("description");

        // When a description is present, tapping it opens AddUserPointActivity for the item's id,
        // the same target as the edit button.
        if (description != null && !description.equals("")) {
            holder.descriptionLayout.setVisibility(View.VISIBLE);
            holder.description.setText(description);
            holder.descriptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, AddUserPointActivity.class);
                    i.putExtra("id", (String) item.get("id"));
                    context.startActivity(i);
                }

            });
        } else {
            holder.descriptionLayout.setVisibility(View.GONE);
        }

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (superMapActivity != null)
                    superMapActivity.sendEvent("favorite map list", "edit button press");
                Intent i = new Intent(context, AddUserPointActivity.class);
                i.putExtra("id", (String) item.get("id"));
                context.startActivity(i);
            }

        });

        // The route label takes two lookups. The route points table maps the item's server_id to a
        // map_id, then the route table gives the name for that id.
        RoutePointsDbHelper pointsDbHelper = new RoutePointsDbHelper(context);
        // The table is created first so that the ensureTableExists check that follows normally
        // passes and the select runs.
        pointsDbHelper.createTableIfMissing();

        if (pointsDbHelper.ensureTableExists()) {
            final SparseArray<HashMap<String, String>> mapIdList = pointsDbHelper.select(new String[]{"map_id"}, "server_id=?", new String[]{(String) item.get("server_id")});
            pointsDbHelper.closeDatabase();

            // Only the first matching route point is used, so a point stored under several routes
            // shows the first one returned.
            if (mapIdList.size() > 0) {
                final HashMap<String, String> map = mapIdList.get(0);
                RouteDbHelper routeDbHelper = new RouteDbHelper(context);
                final SparseArray<HashMap<String, String>> routeItemData = routeDbHelper.select(new String[]{"name"}, "id=?", new String[]{map.get("map_id")});
                routeDbHelper.closeDatabase();
                if (routeItemData.size() > 0) {
                    holder.open.setText(routeItemData.get(0).get("name").toUpperCase());
                    holder.open.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (superMapActivity != null)
                                superMapActivity.sendEvent("favorite map list", "open route", "loads");

                            openRoutePoints(map.get("map_id"), routeItemData.get(0).get("name"));
                        }

                    });
                }
            } else {
                // Without a route the control reads "no route", and tapping it opens the route
                // picker through openRoutes.
                holder.open.setText(context.getString(R.string.no_route).toUpperCase());
                holder.open.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (superMapActivity != null)
                            superMapActivity.sendEvent("favorite map list", "add point to route", "loads");
                        openRoutes((String) item.get("server_id"));
                    }

                });
            }

        }

        // A result of 0 selects the filled-star drawable, and any other value selects the outline
        // star.
        if (favoriteHelper.checkObjectIdInDB((String) item.get("server_id")) == 0) {
            holder.favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_grey600_24dp));
        } else {
            holder.favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_star_outline_grey600_24dp));
        }

        // Click handling for the star is passed to FavoriteHelper together with the item.
        favoriteHelper.setOnClickListenerFromMarkers(holder.favoriteButton, item, null, null, false);

        Object objName = item.get("name");
        if (objName != null)
            holder.title.setText(objName.toString());
        // A distance of exactly 0 leaves the cite text empty. Other values are treated as
        // kilometres. In the US or GB locale, 5.0 becomes 5.0 / 1.609344 = 3.11 miles.
        // String.format uses the default locale, so the decimal separator can be a comma.
        if (array[position].distance != 0) {
            float mils;

            // Miles for US and UK locales, kilometres elsewhere
            if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                mils = (float) (array[position].distance / 1.609344);
                holder.cite.setText(String.format("%.2f", mils) + " "
                        + context.getString(R.string.default_mills));
            } else
                holder.cite.setText(String.format("%.2f", array[position].distance) + " "
                        + context.getString(R.string.default_kilometers));

            // Distances use the same colour as the title bar, read once in the constructor.
            holder.cite.setTextColor(mainColor);

        } else
            holder.cite.setText("");

        String author = (String) item.get("author");
        String imageUrl = (String) item.get("icon_url");

        // Picasso loads the icon asynchronously and shows the placeholder until it arrives. With
        // no URL the icon is hidden.
        if (imageUrl != null && !imageUrl.equals("")) {
            holder.icon.setVisibility(View.VISIBLE);
            Picasso.with(context).load(imageUrl).placeholder(R.drawable.ic_noimage_small).into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // Every row shows the same label, resolved once in the constructor.
        if (itemTypeText != null && !itemTypeText.equals("")) {
            holder.itemType.setText(itemTypeText);
        } else {
            holder.itemType.setText("");
        }

        if (author != null && author.equals("Yelp")) {

        } else if (author != null && author.equals("Foursquare")) {

        } else {


        }

        holder.recommendedBookmark = (ImageView) view
                .findViewById(R.id.favorite_markers_adapter_recommended);

        String recommendedString = (String) item.get("recommended");

        // The bookmark shows only when the value parses to 1. A non-numeric string makes
        // Integer.valueOf throw NumberFormatException.
        if (recommendedString != null && Integer.valueOf(recommendedString) == 1)
            holder.recommendedBookmark.setVisibility(View.VISIBLE);
        else
            holder.recommendedBookmark.setVisibility(View.GONE);

        Activity activity = (Activity) context;
        // Tapping anywhere else on the row goes through open with this row's item.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                open(item);
            }
        });

        return view;
    }

    /**
     * Only the array changes. itemTypeText keeps the map name the constructor resolved.
     */
    public void refreshListView(MarkersSorted[] array) {
        this.array = array;
        notifyDataSetChanged();
    }

    /**
     * This holds the child views of one row for a single getView call. It is not attached to the
     * view, so nothing is reused across calls.
     */
    static class ViewHolder {
        TextView title;
        TextView cite;
        TextView itemType;
        ImageView icon;
        ImageView recommendedBookmark;
        ImageView favoriteButton;
        ImageView editButton;
        TextView description;
        LinearLayout descriptionLayout;
        TextView open;
        ImageView share;
    }
}
