/*
 * Shows an array of MarkersSorted entries as list rows, each with the entry's "address" value and
 * its distance, and turns a tap into a search result. getView reuses or inflates a row, gives it a
 * pressed/focused highlight, fills the title and distance views and attaches a click handler. The
 * handler inserts the chosen place into the markers database as a user point under a random server
 * id. It then zeroes the saved map position and zoom, returns the coordinates and that id to
 * SearchActivity, and finishes it. The context passed in must be that SearchActivity, because the
 * handler casts it.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Random;
import java.util.logging.Logger;

public class SearchAddressOfflineAdapter extends BaseAdapter {

    Logger log = Helper.getMyLog(SearchAddressOfflineAdapter.class.getName());
    Context context;
    /**
     * Rows in display order; each entry supplies an item map (keys "address", "name", "latitude",
     * "longitude") and a distance.
     */
    MarkersSorted array[];
    TextView textView;
    TextView coordinates;
    LinearLayout layout;
    MyPreferencesManager myPreferencesManager;
    /**
     * Every getView call rebuilds these, so the fields only hold the drawables of the most
     * recently bound row.
     */
    StateListDrawable states;
    ShapeDrawable pressedSd;
    ShapeDrawable focusedSd;
    ShapeDrawable normalSd;

    public SearchAddressOfflineAdapter(Context context, MarkersSorted array[])
    {
        this.context = context;
        this.array = array;
        // One preferences manager, created here, is shared by every row's click handler.
        myPreferencesManager = new MyPreferencesManager(this.context);
    }

    @Override
    public int getCount() {
        return array.length;
    }

    @Override
    public Object getItem(int i) {
        // getView reads rows straight from array by position, so no item or id is exposed here.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as it is; only a missing one is inflated, with attachToRoot
        // false so that the list attaches it itself.
        if (view == null) {
            view = inflater.inflate(R.layout.search_by_address_adapter, viewGroup, false);
        }

        // StateListDrawable uses the first entry whose states match, so pressed and focused
        // (Lavender) must be added before the empty set, which matches any state and gives white.
        states = new StateListDrawable();
        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[] {android.R.attr.state_pressed}, pressedSd);
        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[] {android.R.attr.state_focused}, focusedSd);
        normalSd = new ShapeDrawable(new RectShape());
        normalSd.getPaint().setColor(Color.WHITE);
        states.addState(new int[] {}, normalSd);
        //noinspection deprecation
        view.setBackgroundDrawable(states);

        textView = (TextView) view.findViewById(R.id.search_by_address_adapter_title);
        coordinates = (TextView) view.findViewById(R.id.search_by_address_adapter_coordinate);

        final HashMap<String, String> item = this.array[position].item;
        // A missing "address" key falls back to an empty string, so toString here and in the click
        // handler never meets null.
        final Object address = item.get("address") != null ? item.get("address") : "";

        textView.setText(address.toString());
        float distance = this.array[position].distance;

        // The distance is treated as kilometres: for 8 km, a US or GB locale shows 8 / 1.609344 =
        // 4.97 miles and other locales show 8.00 km. A zero distance sets no text.
        if (distance != 0)
        {
            if (java.util.Locale.getDefault().getCountry().equals("US") || java.util.Locale.getDefault().getCountry().equals("GB"))
            {
                distance = (float) (distance / 1.609344);
                coordinates.setText(String.format("%.2f",distance) + " " + context.getString(R.string.default_mills));
            }
            else
            {
                coordinates.setText(String.format("%.2f",distance) + " " + context.getString(R.string.default_kilometers));
            }
        }

        layout = (LinearLayout)  view.findViewById(R.id.search_by_address_adapter_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DbManager dataSource = new MarkersDbHelper(context);

                ContentValues values = new ContentValues();

                Random random = new Random();
                // The same random number is stored as server_id and returned as the
                // search_server_id extra.
                int rndServerId = random.nextInt();
                values.put("server_id", rndServerId);
                // The stored name comes from the item's own "name" key, not from the address shown
                // in the row.
                values.put("name", item.get("name"));
                values.put("country", "");
                values.put("city", "");
                values.put("address", address.toString());
                values.put("icon_url", "");
                values.put("latitude", item.get("latitude"));
                values.put("longitude", item.get("longitude"));
                values.put("more_info_url", "");
                values.put("favorite", 0);
                values.put("user_point", 1);
                values.put("description", "");

                // Each tap opens its own helper and closes it right after the single insert.
                dataSource.insert(values);
                dataSource.closeDatabase();

                myPreferencesManager.saveFloatPreferences("last_latitude", 0);
                myPreferencesManager.saveFloatPreferences("last_longitude", 0);
                myPreferencesManager.saveIntPreferences("last_zoom", 0);

                Intent resultData = new Intent();
                // Coordinates are kept as strings in the item and parsed here; a missing or
                // non-numeric value throws at this point, after the insert has already run.
                resultData.putExtra("latitude", Double.valueOf(item.get("latitude")));
                resultData.putExtra("longitude", Double.valueOf(item.get("longitude")));
                resultData.putExtra("search_server_id", String.valueOf(rndServerId));

                // The cast throws ClassCastException unless the adapter was built with a
                // SearchActivity context.
                SearchActivity activity = (SearchActivity) context;
                activity.setResult(Activity.RESULT_OK, resultData);
                activity.finish();
            }
        });

        return view;
    }
}
