/*
 * Binds category rows using the "title" and "button_id" keys, with a Lavender background when
 * pressed or focused and white otherwise. Each click sends a search_category analytics event when
 * the context is a SearchActivity. It then opens the category through IntentChooser with button_id
 * as the id and title as the name.
 */
package com.beldario.cityguides204.map_module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.IntentChooser;

import java.util.HashMap;

public class SearchPoiCategoriesAdapterOld extends BaseAdapter{
    /**
     * The log tag text differs from the class name, which matters when filtering logcat.
     */
    final String LOG_TAG="MarkersAdapter";

    Context context;
    SparseArray<HashMap<String, String>> array;

    public SearchPoiCategoriesAdapterOld(Context c, SparseArray<HashMap<String, String>> _array){
        context=c;
        array=_array;
    }

    TextView title;

    ShapeDrawable pressedSd;
    ShapeDrawable focusedSd;
    ShapeDrawable normalSd;
    StateListDrawable states;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Logs every bind, so scrolling produces one entry per row shown.
        Log.d(LOG_TAG, "getView");

        LayoutInflater ltInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = convertView;

        if (convertView == null) {
            // A new view is inflated without a parent; a recycled view is reused.
            view = ltInflater.inflate(R.layout.search_poi_categories_item, null);
        }

        // Drawables are rebuilt per bind. The empty state set matches any state, so it is added
        // after the pressed and focused entries, which StateListDrawable checks first.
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

        title=(TextView)view.findViewById(R.id.search_poi_categories_item_title);

        final HashMap map = array.get(position);
        // When no title exists, a recycled view keeps its old text.
        final Object o = map.get("title");
        if(o!=null)
            title.setText(o.toString());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //analytics
            if(context instanceof SearchActivity){
                ((SearchActivity) context).sendEvent("search_category", "button_press", (String) map.get("title"));
            }
                // The cast of the captured title works because the map values are Strings; a
                // missing title passes null as the name.
                new IntentChooser(context, "map", (String) map.get("button_id"), (String) o);
            }
        });

        return view;
    }

    @Override
    public int getCount() {
        // The row count is the number of keys, so positions line up only when keys run from 0
        // upward.
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null and getItemId returns 0 for every position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
