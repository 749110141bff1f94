/*
 * Lists geocoded AddressItem results for a search query, showing each address and its
 * straight-line distance from a device location. That location is read once in the constructor,
 * and each getView builds a Location for its row and measures the distance to it. Tapping a row
 * stores the address as a user point in the markers database, named after the search query and
 * keyed by a random server id. It then zeroes the saved map position and zoom, returns the
 * coordinates, address and id to SearchActivity, and finishes it.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.search.AddressItem;

import java.util.ArrayList;
import java.util.Random;

public class SearchByAddressAdapter extends BaseAdapter {

    Context context;
    /**
     * The list passed in is used directly, not copied, so its size and order define the rows.
     */
    ArrayList<AddressItem> addressItems;
    TextView textView;
    TextView coordinates;
    Location location;
    /**
     * Fixed for the adapter's lifetime; when it is null, every row shows no distance.
     */
    Location myLocation;
    LinearLayout layout;
    /**
     * Becomes the stored name of any point inserted from this list.
     */
    String searchQuery;
    String masterType;

    public SearchByAddressAdapter(Context context, ArrayList<AddressItem> addressItems, String searchQuery, String masterType, MyLocationManager myLocationManager)
    {
        this.addressItems = addressItems;
        this.context = context;
        this.searchQuery = searchQuery;
        this.masterType = masterType;
        // the passed manager is not used; a new one without listener supplies the location
        this.myLocation = new MyLocationManager(this.context, null).getLocation();

    }

    @Override
    public int getCount() {
        return addressItems.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_by_address_adapter, parent,false);
        }

        final AddressItem item = this.addressItems.get(position);

        // Reused across rows as a scratch object; only its latitude and longitude are set before
        // measuring.
        location = new Location("location");
        location.setLatitude(item.getLatitude());
        location.setLongitude(item.getLongitude());

        // Zero stands for unknown: with no device location, nothing is written to the distance
        // view.
        float distance = 0;
        if (myLocation != null)
        {
            // distanceTo returns metres, so dividing by 1000 gives kilometres. For example, 2500 m
            // becomes 2.5 km, shown as 1.55 miles in US or GB locales and 2.50 km elsewhere.
            distance = location.distanceTo(myLocation);
            distance = distance / 1000;
        }

        textView = (TextView) convertView.findViewById(R.id.search_by_address_adapter_title);
        textView.setText(item.getAddress());

        coordinates = (TextView) convertView.findViewById(R.id.search_by_address_adapter_coordinate);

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

        layout = (LinearLayout) convertView.findViewById(R.id.search_by_address_adapter_layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DbManager dataSource = new MarkersDbHelper(context);

                ContentValues values = new ContentValues();

                Random random = new Random();
                // The random id is saved with the point and returned as the search_server_id
                // string.
                int server_id = random.nextInt();
                values.put("server_id", server_id);
                // The query, not the address, is the name, so every point chosen from one search
                // gets the same name.
                values.put("name", searchQuery);
                values.put("country", "");
                values.put("city", "");
                values.put("address", item.getAddress());
                values.put("icon_url", "");
                values.put("latitude", item.getLatitude());
                values.put("longitude", item.getLongitude());
                values.put("more_info_url", "");
                values.put("favorite", 0);
                values.put("user_point", 1);
                values.put("description", "");

                dataSource.insert(values);
                dataSource.closeDatabase();

                // A manager is built on each tap; all three saved values are set to 0 before the
                // result is returned.
                MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
                myPreferencesManager.saveFloatPreferences("last_latitude", 0);
                myPreferencesManager.saveFloatPreferences("last_longitude", 0);
                myPreferencesManager.saveIntPreferences("last_zoom", 0);

                Intent resultData = new Intent();
                resultData.putExtra("latitude", item.getLatitude());
                resultData.putExtra("longitude", item.getLongitude());
                resultData.putExtra("name", item.getAddress());
                resultData.putExtra("search_server_id", String.valueOf(server_id));

                // The cast requires a SearchActivity context; any other context throws here.
                SearchActivity activity = (SearchActivity) context;
                activity.setResult(Activity.RESULT_OK, resultData);
                activity.finish();
            }
        });

        return convertView;
    }
}
