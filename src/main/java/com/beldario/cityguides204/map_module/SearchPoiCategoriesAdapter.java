/*
 * Lists category rows that show "map_name", with a click whose action depends on the context's
 * type. Inside EasyMapActivity, openCategoryInsideList clears the activity's parameters and then
 * sets one id. A primary category goes to mapIdFirst and rebuilds the catalog; otherwise it goes
 * to mapId and refreshes the fragments. In any other context the click sends analytics when the
 * context is a SearchActivity and opens the category through IntentChooser.
 */
package com.beldario.cityguides204.map_module;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.IntentChooser;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;

import java.util.HashMap;

public class SearchPoiCategoriesAdapter extends BaseAdapter{
    final String LOG_TAG="SearchPoiCategories";

    Context context;
    SparseArray<HashMap<String, String>> array;
    /**
     * Decides which EasyMapActivity field receives the clicked id, and which refresh follows.
     */
    boolean isPrimaryCategory;

    public SearchPoiCategoriesAdapter(Context c, SparseArray<HashMap<String, String>> _array, boolean isPrimaryCategory){
        context=c;
        array=_array;
        this.isPrimaryCategory=isPrimaryCategory;
    }

    TextView title;

    final void openCategoryInsideList(String mapIdFirst){
                Log.d(LOG_TAG, "mapId = " + mapIdFirst);
                // From the click listener this is reached only after an instanceof EasyMapActivity
                // check, so the cast succeeds there.
                EasyMapActivity activity = (EasyMapActivity) context;

                if(activity!=null) {
                    //now clearing parameters
                    activity.clearParameters();

                    if (isPrimaryCategory) {
                        activity.mapIdFirst = mapIdFirst;
                        activity.setCatalog();

                    } else {
                        activity.mapId = mapIdFirst;
                        activity.refreshAllPossibleFragments();
                    }
                }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater ltInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = convertView;

        if (convertView == null) {
            // Inflated against the parent for its layout params, but not attached, as an adapter
            // must return the view unattached.
            view = ltInflater.inflate(R.layout.search_poi_categories_item, parent, false);
        }

        title=(TextView)view.findViewById(R.id.search_poi_categories_item_title);

        // The row map is looked up by a key equal to the position and is dereferenced straight
        // away.
        final HashMap map = array.get(position);

        final Object o = map.get("map_name");
        if(o!=null) {
            title.setText(o.toString());
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The id is read from the captured map when the click happens.
            final String mapIdFirst = (String) map.get("map_id");

                if (context instanceof EasyMapActivity) {
                    openCategoryInsideList(mapIdFirst);
                }else {
                        //analytics
                        if (context instanceof SearchActivity) {
                            ((SearchActivity) context).sendEvent("search_category", "button_press", (String) map.get("map_name"));
                        }
                        // Analytics are sent whether or not a name exists, but the category opens
                        // only when map_name is present.
                        if (o != null)
                            new IntentChooser(context, "map", mapIdFirst, o.toString());
                }
            }
        });

        return view;
    }

    @Override
    public int getCount() {
        // The count is the number of keys in the SparseArray.
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable id is provided.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
