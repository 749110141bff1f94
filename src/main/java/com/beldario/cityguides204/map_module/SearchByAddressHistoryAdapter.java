/*
 * Lists earlier search picks from a SparseArray of string maps, each row showing the stored name
 * and its distance from a device location given at construction. Rows get a pressed/focused
 * highlight, and their coordinates are parsed while the row is bound. Unlike the other search
 * adapters, a tap writes nothing to the database. It returns the stored coordinates, name and
 * server_id to SearchActivity, zeroes the saved map position and zoom, and finishes the activity.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.MyPreferencesManager;

import java.util.HashMap;

public class SearchByAddressHistoryAdapter extends BaseAdapter {

    Context context;
    /**
     * Keys are looked up by list position, so they are expected to run from 0 to size()-1; a
     * missing key gives a null item, and getView fails on it.
     */
    SparseArray<HashMap<String, String>> data;
    TextView textView;
    TextView coordinateTextView;
    LinearLayout layout;
    /**
     * Read once from the given manager; the manager itself is not kept.
     */
    Location myLocation;
    Location location;
    /**
     * Kept as a field, starting at 0; each row recomputes it only when myLocation is set.
     */
    float distance;
    StateListDrawable states;
    ShapeDrawable pressedSd;
    ShapeDrawable focusedSd;
    ShapeDrawable normalSd;

    public SearchByAddressHistoryAdapter(Context context, SparseArray<HashMap<String, String>> data_history, MyLocationManager myLocationManager) {

        this.data = data_history;
        this.context = context;
        myLocation = myLocationManager.getLocation();
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_by_address_adapter, parent, false);
        }

        // Entries are matched in order, so pressed and focused (Lavender) come before the empty
        // set, which matches any state and gives white.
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
        convertView.setBackgroundDrawable(states);

        final HashMap<String, String> item = this.data.get(position);

        // Parsed once per bind and kept final, so the click handler returns exactly these values;
        // a missing or non-numeric string throws here.
        final double latitude = Double.valueOf(item.get("latitude"));
        final double longitude = Double.valueOf(item.get("longitude"));

        coordinateTextView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);
        location = new Location("location");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        if (myLocation != null)
        {
            // Metres to kilometres: 12000 m becomes 12 km, shown as 7.46 miles in US or GB locales
            // and 12.00 km elsewhere.
            distance = location.distanceTo(myLocation);
            distance = distance / 1000;
        }

        if (distance != 0)
        {
            if (java.util.Locale.getDefault().getCountry().equals("US") || java.util.Locale.getDefault().getCountry().equals("GB"))
            {
                // Miles go into a separate local, so the kilometre value in the field is left
                // unchanged.
                float miles = (float) (distance / 1.609344);
                coordinateTextView.setText(String.format("%.2f",miles) + " " + context.getString(R.string.default_mills));
            }
            else
            {
                coordinateTextView.setText(String.format("%.2f",distance) + " " + context.getString(R.string.default_kilometers));
            }
        }

        textView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
        textView.setText(item.get("name"));

        layout = (LinearLayout) convertView.findViewById(R.id.search_by_address_adapter_layout);
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent resultData = new Intent();
                resultData.putExtra("latitude", latitude);
                resultData.putExtra("longitude", longitude);
                resultData.putExtra("name", item.get("name"));
                // The stored server_id string is passed back unchanged; no new id is made for a
                // history pick.
                resultData.putExtra("search_server_id", item.get("server_id"));

                SearchActivity activity = (SearchActivity) context;
                // The result is set first and finish comes last, so the activity returns this
                // result after the saved position is zeroed.
                activity.setResult(Activity.RESULT_OK, resultData);

                MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
                myPreferencesManager.saveFloatPreferences("last_latitude", 0);
                myPreferencesManager.saveFloatPreferences("last_longitude", 0);
                myPreferencesManager.saveIntPreferences("last_zoom", 0);

                activity.finish();
            }
        });

        return convertView;
    }
}
