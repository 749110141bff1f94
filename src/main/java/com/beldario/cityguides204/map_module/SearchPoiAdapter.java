/*
 * Binds search results, held in a SparseArray of string maps keyed by row position, into list
 * rows. A row whose map has "map_name" is a category, and clicking it opens through IntentChooser.
 * Other rows are objects. Their type label is looked up by map_id in MapListDb, or in MainMenuDb
 * by button_id when that table check fails. They also show a distance in miles or kilometres and a
 * favourite bookmark. Clicking an object returns its coordinates as the SearchActivity result
 * after zeroing the saved map position. The database file name is resolved once in the constructor
 * and reused by every lookup.
 */
package com.beldario.cityguides204.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.DbManager;
import com.beldario.cityguides204.database.MainMenuDb;
import com.beldario.cityguides204.database.MapListDb;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.IntentChooser;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;

import java.util.HashMap;
import java.util.Locale;

public class SearchPoiAdapter extends BaseAdapter{
    final String LOG_TAG="SearchPoiAdapter";

    Context context;
    /**
     * getView reads this with get(position), so a row binds only when a key equals its position; a
     * missing key gives a null map.
     */
    SparseArray<HashMap<String, String>> array;

    public SearchPoiAdapter(Context c, SparseArray<HashMap<String, String>> _array){
        context=c;
        array=_array;

        // Field initialisers run before the constructor body, so this value replaces the ""
        // default declared at the bottom of the class.
        mainDbFileName = new Settings().getDbFileName(context, LOG_TAG);
    }

    /**
     * Reassigned on every getView to the current row's views; they hold nothing between calls.
     */
    TextView title;
    TextView cite;
    TextView typeText;
    ImageView favoriteBookmark;

    /**
     * New drawables are built on every bind, including for recycled views.
     */
    ShapeDrawable pressedSd;
    ShapeDrawable focusedSd;
    ShapeDrawable normalSd;
    StateListDrawable states;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater ltInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = convertView;

        // A recycled view is reused as is; a new one is inflated without a parent.
        if (convertView == null) {
            view = ltInflater.inflate(R.layout.search_poi_item, null);
        }

        // Lavender shows when the row is pressed or focused and white otherwise. The empty state
        // set matches every state, and StateListDrawable uses the first match, so that entry has
        // to be added last.
        states = new StateListDrawable();
        pressedSd = new ShapeDrawable(new RectShape());
        pressedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_pressed}, pressedSd);
        focusedSd = new ShapeDrawable(new RectShape());
        focusedSd.getPaint().setColor(context.getResources().getColor(R.color.Lavender));
        states.addState(new int[]{android.R.attr.state_focused}, focusedSd);
        normalSd = new ShapeDrawable(new RectShape());
        normalSd.getPaint().setColor(Color.WHITE);
        states.addState(new int[]{}, normalSd);

        view.setBackgroundDrawable(states);

        title=(TextView)view.findViewById(R.id.search_poi_title);
        cite=(TextView)view.findViewById(R.id.search_poi_cite);
        typeText=(TextView)view.findViewById(R.id.search_poi_type);
        favoriteBookmark=(ImageView)view.findViewById(R.id.search_poi_favorite);

        final HashMap map = array.get(position);

        // With a null map the view is returned without rebinding and keeps whatever a recycled
        // view last showed.
        if(map!=null) {

            final String s = (String) map.get("map_name");

            // The presence of map_name alone decides the category branch.
            if(s!=null) { //means category

                title.setText(s);
                title.setTextSize(20f);
                title.setTypeface(Typeface.DEFAULT);
                cite.setVisibility(View.GONE);
                typeText.setVisibility(View.GONE);
                favoriteBookmark.setVisibility(View.GONE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //analytics
                    if (context instanceof SearchActivity) {
                        ((SearchActivity) context).sendEvent("search", "poi search by name", "finish search category");
                    }
                        // The IntentChooser is constructed only for its effect; it gets the "map"
                        // kind, the category's map_id and its name.
                        new IntentChooser(context, "map", (String) map.get("map_id"), s);
                    }
                });

            }else { //means objects inside category

                //name
                final Object o = map.get("name");
                // When name is absent, the title keeps its previous text and size.
                if (o != null) {
                    title.setText(o.toString());
                    title.setTextSize(16f);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                }
                // type
                mapList = new MapListDb(context, mainDbFileName);
                TitleColorManager t = new TitleColorManager(context);

                // When ensureTableExists returns true, the type is map_name from the map list.
                // Otherwise the same map_id is matched against button_id in the main menu, and its
                // title is used.
                if (mapList.ensureTableExists()) {
                    Log.d(LOG_TAG, "mapId= " + (String) map.get("map_id"));
                    String[] projection = {"map_name"};
                    SparseArray<HashMap<String, String>> array =
                            mapList.select(projection, "map_id=?", new String[]{(String) map.get("map_id")},
                                    null, null, null, null);
                    mapList.closeDatabase();
                    // Only the first matching row is used; no match hides the type label.
                    if (array != null && array.size() > 0) {
                        HashMap<String, String> m = array.get(0);
                        typeText.setText(m.get("map_name"));
                        typeText.setTextColor(t.getTitleColor());
                        typeText.setVisibility(View.VISIBLE);
                    } else {
                        typeText.setVisibility(View.GONE);
                    }
                } else {
                    // The fallback lookup also opens and closes its own database per bind.
                    mainMenuDb = new MainMenuDb(context, mainDbFileName);
                    String[] projection = {"title"};
                    SparseArray<HashMap<String, String>> array =
                            mainMenuDb.select(projection, "button_id=?", new String[]{(String) map.get("map_id")},
                                    null, null, null, null);
                    mainMenuDb.closeDatabase();
                    if (array != null && array.size() > 0) {
                        HashMap<String, String> m = array.get(0);
                        typeText.setText(m.get("title"));
                        typeText.setTextColor(t.getTitleColor());
                        typeText.setVisibility(View.VISIBLE);
                    } else {
                        typeText.setVisibility(View.GONE);
                    }

                }

                //distance
                final Object distance = map.get("distance");
                // The distance string is treated as kilometres. For example, "5" becomes 5 /
                // 1.609344 = 3.11 miles when the default locale's country is US or GB, and "5.00"
                // kilometres elsewhere. String.format uses the default locale, so the decimal
                // separator may be a comma.
                if(distance!=null && !distance.toString().equals("")){
                    float d = Float.parseFloat(distance.toString());
                    float miles;
                    cite.setVisibility(View.VISIBLE);
                    if(Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")){ //means that we are in US or UK
                        miles= (float) (d / 1.609344);
                        cite.setText(String.format("%.2f", miles) + " " + context.getString(R.string.default_mills));
                    }else{
                        cite.setText(String.format("%.2f", d) + " " + context.getString(R.string.default_kilometers));
                    }
                }else{
                    // Only the text is cleared here; visibility stays as previously set.
                    cite.setText("");
                }

                //fav
                String fav = (String) map.get("favorite");
                // The bookmark shows only when favorite parses to 1; non-numeric text throws
                // NumberFormatException.
                if(fav!=null && !fav.equals("") && Integer.valueOf(fav)==1){
                    favoriteBookmark.setVisibility(View.VISIBLE);
                }else{
                    favoriteBookmark.setVisibility(View.GONE);
                }

                //final
                final double latitude = Double.valueOf((String) map.get("latitude"));
                final double longitude = Double.valueOf((String) map.get("longitude"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    //analytics
                    if (context instanceof SearchActivity) {
                        ((SearchActivity) context).sendEvent("search", "poi search by name", "finish search object");
                    }

                        // Result extras carry the coordinates as doubles and the stored server_id
                        // string unchanged.
                        Intent intent = new Intent();
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("name", o.toString());
                        intent.putExtra("search_server_id", (String) map.get("server_id"));
                        // The cast requires the context to be a SearchActivity; only the analytics
                        // call above has an instanceof check.
                        SearchActivity activity = (SearchActivity) context;
                        activity.setResult(Activity.RESULT_OK, intent);

                        //position and zoom dropped
                        MyPreferencesManager prefs = new MyPreferencesManager(context);
                        // The saved position and zoom are zeroed after setResult and before
                        // finish().
                        prefs.saveFloatPreferences("last_latitude", 0);
                        prefs.saveFloatPreferences("last_longitude", 0);
                        prefs.saveIntPreferences("last_zoom", 0);
                        activity.finish();
                    }
                });
            }
        }
        return view;
    }

    @Override
    public int getCount() {
        // The count is the number of keys, which lines up with positions only when keys run from 0
        // to size minus 1.
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items: getItem returns null and getItemId returns 0 for every
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Both handles are replaced on each bind that uses them.
     */
    DbManager mapList;
    String mainDbFileName="";
    DbManager mainMenuDb;
}
