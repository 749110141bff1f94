/*
 * Binds a JSONArray of downloadable routes to list rows and, when a row's button is pressed,
 * replaces the app's stored user routes with that one. Each item is a JSON object whose "points"
 * value is an array of days, and each day is an array of point server ids. The press handler
 * counts existing routes and asks for confirmation before overwriting them. exportRouteToDb then
 * passes the days to createRoute, which deletes old routes and route points, inserts one "Day N"
 * route per day, and hands over to addPointsToRoute to attach each day's points and finish the
 * host activity.
 */
package com.beldario.cityguides204.map_module.route;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.RouteDbHelper;
import com.beldario.cityguides204.database.RoutePointsDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.Settings;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DownloadRouteAdapter extends BaseAdapter {

    Context context;
    JSONArray items;
    String appId = "";

    public DownloadRouteAdapter(Context c, JSONArray items) {
        context = c;
        this.items = items;
        // Read once; every route query and delete below is scoped by this cached value when the
        // database version is above 1.
        appId = new Settings().getAppId(c);
    }

    @Override
    public int getCount() {
        return items.size();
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
            v = inflater.inflate(R.layout.route_download_item, parent, false);

        holder.titleTv = (TextView) v.findViewById(R.id.route_download_item_title);
        holder.descTv = (TextView) v.findViewById(R.id.route_download_item_desc);
        holder.countTv = (TextView) v.findViewById(R.id.route_download_item_count);
        holder.open = (Button) v.findViewById(R.id.route_download_item_open);
        holder.open.setBackgroundColor(new TitleColorManager(context).getTitleColor());

        final Object obj = items.get(position);
        if (obj != null) {
            HashMap<String, Object> item = (JSONObject) obj;
            Object t = item.get("title");
            if (t != null)
                holder.titleTv.setText(t.toString());
            Object d = item.get("description");
            if (d != null)
                holder.descTv.setText(d.toString());
            Object p = item.get("points");
            if (p != null) {
                JSONArray points = (JSONArray) p;
                // The count is the number of days, not points: points [[a,b],[c]] shows "Total
                // days: 2".
                holder.countTv.setText("Total days: " + points.size());

            }
        }

        holder.open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteDbHelper routeDbHelper = new RouteDbHelper(context);
                routeDbHelper.createTableIfMissing();
                SparseArray<HashMap<String, String>> routes;
                // Above version 1 only rows with this app's app_id are counted; otherwise every
                // route row counts.
                int ver = routeDbHelper.databaseVersion();
                if (ver > 1) {
                    routes = routeDbHelper.select(new String[]{"id"}, "app_id=?", new String[]{appId});
                } else routes = routeDbHelper.select(new String[]{"id"});
                routeDbHelper.closeDatabase();

                // Any existing route would be overwritten, so the user must confirm first. Cancel
                // does nothing, and with no routes the import starts at once.
                if (routes.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.your_route_will_deleted));

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            exportRouteToDb(obj);
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    builder.show();
                } else exportRouteToDb(obj);
            }
        });


        return v;
    }

    /**
     * Logs a download event when hosted by DownloadRouteActivity, then extracts the points array
     * (null when the key is absent) and passes it to createRoute. A null item goes no further than
     * the event.
     */
    final void exportRouteToDb(Object item) {
        if (context instanceof DownloadRouteActivity)
            ((DownloadRouteActivity) context).sendEvent("route activity", "download", "download press = " + context.getPackageName());
        if (item != null) {
            JSONObject pair = (JSONObject) item;
            Object t = pair.get("title");
            String name = "undefined";
            if (t != null)
                name = t.toString();
            Object d = pair.get("description");
            String desc = "undefined";
            if (d != null)
                desc = d.toString();

            // add points
            JSONArray points = null;
            Object p = pair.get("points");
            if (p != null) {
                points = (JSONArray) p;
            }

            // delete old routes
            createRoute(points);

        }


    }

    /**
     * Does nothing when points is null. Old routes are deleted with the same app_id scoping used
     * when counting them, and the route points table is cleared in full when it exists. Both
     * happen before new routes are inserted.
     */
    private void createRoute(JSONArray points) {
        if (points != null) {
            RouteDbHelper routeDbHelper = new RouteDbHelper(context);
            int ver = routeDbHelper.databaseVersion();
            if (ver > 1) {
                routeDbHelper.delete("app_id=?", new String[]{appId});
            } else routeDbHelper.deleteAll();

            RoutePointsDbHelper rpdbh = new RoutePointsDbHelper(context);
            if (rpdbh.ensureTableExists()) rpdbh.deleteAll();
            rpdbh.closeDatabase();

            //create route
            for (int i = 0; i < points.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("name", "Day " + (i + 1));
                cv.put("type", "user");
                if (ver > 1) {
                    cv.put("app_id", appId);
                }
                routeDbHelper.insert(cv);
            }
            // Closed here because addPointsToRoute opens its own helper to read back the new ids.
            routeDbHelper.closeDatabase();

            //add points to created route
            addPointsToRoute(points);
        }
    }

    /**
     * Reads back the route ids just created and pairs day i with routes.get(i), the entry keyed i
     * in the SparseArray returned by select. If the number of routes differs from the number of
     * days, nothing is saved and the activity stays open.
     */
    private void addPointsToRoute(JSONArray points) {
        RoutePointSaveHelper rpsh = new RoutePointSaveHelper(context);
        RouteDbHelper rdbh = new RouteDbHelper(context);
        SparseArray<HashMap<String, String>> routes;
        if (rdbh.databaseVersion() > 1) {
            routes = rdbh.select(new String[]{"id"}, "app_id=?", new String[]{appId});
        } else routes = rdbh.select(new String[]{"id"});
        rdbh.closeDatabase();
        if (routes.size() == points.size()) {
            for (int i = 0; i < points.size(); i++) {
                Object obj = points.get(i);
                String id = routes.get(i).get("id");
                if (obj != null) {
                    JSONArray days = (JSONArray) obj;
                    for (int j = 0; j < days.size(); j++) {
                        Object point = days.get(j);
                        if (point != null) {
                            // Each point is saved by its server id under its day's route id. With
                            // [[a,b],[c]], a and b go to the first route and c to the second.
                            String pointId = point.toString();
                            rpsh.savePointByServerId(pointId, id);
                        }
                    }
                }
            }
            //finish activity when all will be done
            if (context instanceof DownloadRouteActivity) {
                ((DownloadRouteActivity) context).finish();
            }
        }

    }

    static class ViewHolder {
        TextView titleTv;
        TextView descTv;
        TextView countTv;
        Button open;
    }
}
