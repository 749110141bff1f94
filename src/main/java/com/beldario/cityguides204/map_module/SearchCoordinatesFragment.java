/*
 * Lets the user enter a latitude and a longitude, each as a whole part and a fractional part, and
 * saves that point as a marker row. It then zeroes the saved map position and zoom and returns the
 * coordinates to whatever started the hosting SearchActivity. onAttach stores the host activity.
 * onCreateView and the search click listener use it for analytics, the database context,
 * preferences and the activity result, and onPause uses it to hide the keyboard. The inflated view
 * is kept in a field.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MarkersDbHelper;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.MyPreferencesManager;

import java.util.Random;

public class SearchCoordinatesFragment extends Fragment {
    /**
     * Set in onAttach, so it must be attached before onCreateView, whose analytics call
     * dereferences it unconditionally.
     */
    SearchActivity searchActivity;
    View fragmentView;

    final String LOG_TAG="SearchCoordinates";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than SearchActivity.
        searchActivity =(SearchActivity) activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        // A view from an earlier onCreateView may still sit in its old parent, so it is detached
        // before a new view is inflated and stored in the field.
        if (fragmentView != null) {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }

        // On InflateException the field keeps its previous value; if that is null, the wiring
        // below is skipped and null is returned as the view.
        try {
            fragmentView = inflater.inflate(R.layout.search_coordinates, container, false);
        } catch (InflateException e) {
        }


        //analytics
        searchActivity.sendEvent("search", "coordinates search", "loads");

        if(fragmentView!=null) {
            // Each coordinate comes from two fields, the part before the decimal point and the
            // part after it.
            final EditText latitudeText1 = (EditText) fragmentView.findViewById(R.id.search_coordinates_latitude_start1);
            final EditText latitudeText2 = (EditText) fragmentView.findViewById(R.id.search_coordinates_latitude_end1);
            final EditText longitudeText1 = (EditText) fragmentView.findViewById(R.id.search_coordinates_longitude_start1);
            final EditText longitudeText2 = (EditText) fragmentView.findViewById(R.id.search_coordinates_longitude_end1);
            Button searchButton = (Button) fragmentView.findViewById(R.id.search_coordinates_search);
            // The button background takes the title colour from TitleColorManager.
            searchButton.setBackgroundColor(new TitleColorManager(searchActivity).getTitleColor());

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //analytics
                    searchActivity.sendEvent("search", "coordinates search",  "search press");

                    double latitude;
                    try{
                        // The two parts are joined with a dot, so "48" and "8566" give 48.8566,
                        // and "-33" with "87" gives -33.87. Both fields empty give ".", which
                        // throws NumberFormatException and shows the toast. An empty fractional
                        // part gives "48.", which parses as 48.0.
                        latitude = Double.valueOf(latitudeText1.getText().toString() + "." + latitudeText2.getText().toString());
                    }catch(NumberFormatException e){
                        Toast.makeText(searchActivity, "Invalid latitude", Toast.LENGTH_LONG).show();
                        return;
                    }
                    double longitude;
                    try{
                        // Parsed only after latitude succeeds, so at most one error toast appears
                        // per press.
                        longitude = Double.valueOf(longitudeText1.getText().toString() + "." + longitudeText2.getText().toString());
                    }catch(NumberFormatException e){
                        Toast.makeText(searchActivity, "Invalid longitude", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // MarkersDbHelper is used through the DbManager type; it is opened for this
                    // one insert and closed right after it.
                    DbManager markersDbHelper = new MarkersDbHelper(searchActivity);

                    ContentValues row = new ContentValues();

                    Random rand = new Random();
                    // A random int, possibly negative, stands as this row's server_id; the same
                    // value goes back in the result as a string, tying the result to the inserted
                    // row.
                    int searchServerId = rand.nextInt();

                    row.put("server_id", searchServerId);
                    // The display name is the two parsed values, e.g. "48.8566, 2.3522".
                    row.put("name", String.valueOf(latitude) + ", " + String.valueOf(longitude));
                    row.put("country", "");
                    row.put("city", "");
                    row.put("address", "");
                    row.put("icon_url", "");
                    row.put("latitude", latitude);
                    row.put("longitude", longitude);
                    row.put("more_info_url", "");
                    // Stored with favorite 0 and user_point 1; the descriptive text columns are
                    // empty strings.
                    row.put("favorite", 0);
                    row.put("user_point", 1);
                    row.put("description", "");

                    // Inserted and closed before the activity finishes.
                    markersDbHelper.insert(row);
                    markersDbHelper.closeDatabase();

                    //position and zoom dropped
                    MyPreferencesManager prefs = new MyPreferencesManager(searchActivity);
                    // Saved latitude, longitude and zoom are all written as zero before returning.
                    prefs.saveFloatPreferences("last_latitude", 0);
                    prefs.saveFloatPreferences("last_longitude", 0);
                    prefs.saveIntPreferences("last_zoom", 0);

                    //return values to calling activity
                    Intent intent = new Intent();
                    // The coordinates travel as double extras, and the id travels as a String
                    // extra.
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    intent.putExtra("search_server_id", String.valueOf(searchServerId));
                    // The result must be set before finish() so that it is delivered to the
                    // caller.
                    searchActivity.setResult(Activity.RESULT_OK, intent);
                    searchActivity.finish();
                }
            });

        }

        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard through the host whenever the fragment pauses.
        searchActivity.hideSoftKeyboard();
    }
}
