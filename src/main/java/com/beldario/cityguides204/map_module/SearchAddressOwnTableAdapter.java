/*
 * Follows the same row layout and tap flow as the offline address list, but takes the address text
 * from the "msa_address" key. That address is also stored as the point's name and returned as the
 * "name" extra. getView reuses or inflates a row, fills the title and distance, and binds a click
 * handler. The handler inserts a user point with a random server id into the markers database,
 * zeroes the saved map position and zoom, and hands the coordinates, name and id back to
 * SearchActivity before finishing it. No pressed-state background is set on the rows.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

public class SearchAddressOwnTableAdapter extends BaseAdapter {

    final String LOG_TAG = "SearchAddressOwnTableAdapter";
    MyPreferencesManager myPreferencesManager;
    Logger log = Helper.getMyLog(SearchAddressOwnTableAdapter.class.getName());
    TextView textView;
    TextView coordinates;
    LinearLayout layout;
    /**
     * Rows in display order; the item maps are read for "msa_address", "latitude" and "longitude".
     */
    MarkersSorted[] array;
    Context context;

    public SearchAddressOwnTableAdapter(Context context, MarkersSorted[] array)
    {
        this.context = context;
        this.array = array;
        // Created once and shared by all click handlers of this adapter.
        myPreferencesManager = new MyPreferencesManager(this.context);
    }

    @Override
    public int getCount() {
        return array.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows are read directly from array in getView, so no item or id is exposed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

     LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only a missing row is inflated; a recycled one keeps its views and gets new text below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_by_address_adapter, parent, false);
        }

        textView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
        coordinates = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);

        final HashMap<String, String> item = this.array[position].item;

        // A missing "msa_address" becomes an empty string, which is then both the title and the
        // stored name.
        final Object address = item.get("msa_address") != null ? item.get("msa_address") : "";

        textView.setText(address.toString());

        float distance = this.array[position].distance;

        // The distance is taken as kilometres: 3.2 km shows as 1.99 miles in US or GB locales and
        // as 3.20 km elsewhere. Zero writes nothing.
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

        layout = (LinearLayout)  convertView.findViewById(R.id.search_by_address_adapter_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DbManager dataSource = new MarkersDbHelper(context);

                ContentValues values = new ContentValues();

                Random random = new Random();
                // The random id is saved as server_id and sent back as a string extra, so both
                // sides carry the same number.
                int rndServerId = random.nextInt();
                values.put("server_id", rndServerId);
                // The address doubles as the name, so the stored point and the returned "name"
                // extra match the row's title.
                values.put("name", address.toString());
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

                // The helper is opened per tap and closed straight after the insert.
                dataSource.insert(values);
                dataSource.closeDatabase();

                myPreferencesManager.saveFloatPreferences("last_latitude", 0);
                myPreferencesManager.saveFloatPreferences("last_longitude", 0);
                myPreferencesManager.saveIntPreferences("last_zoom", 0);

                Intent resultData = new Intent();
                // The latitude and longitude strings are parsed here; a missing or malformed value
                // throws after the row has already been inserted.
                resultData.putExtra("latitude", Double.valueOf(item.get("latitude")));
                resultData.putExtra("longitude", Double.valueOf(item.get("longitude")));
                resultData.putExtra("name", address.toString());
                resultData.putExtra("search_server_id", String.valueOf(rndServerId));

                // The context must be the SearchActivity that shows this list, or the cast fails.
                SearchActivity activity = (SearchActivity) context;
                activity.setResult(Activity.RESULT_OK, resultData);
                activity.finish();
            }
        });

        return convertView;
    }



}
