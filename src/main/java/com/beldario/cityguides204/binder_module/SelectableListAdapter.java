/*
 * Lists the "name" of each JSON object in an array and marks one row, fixed at construction, by
 * showing its icon while hiding the icons of all other rows. The array can be swapped later, which
 * refreshes the list.
 */
package com.beldario.cityguides204.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides204.R;

public class SelectableListAdapter extends BaseAdapter {

    Context context;
    TextView nameView;
    ImageView iconView;
    int selectedPosition;
    org.json.simple.JSONArray items;

    public SelectableListAdapter(Context context, org.json.simple.JSONArray items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    /**
     * The selected position is kept as it is, so after a swap it marks whatever item now sits at
     * that index.
     */
    public void setItems(org.json.simple.JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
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
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = convertView;
        if(view == null) {
            view = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }

        nameView = (TextView) view.findViewById(R.id.standart_listview_item_text);
        iconView = (ImageView) view.findViewById(R.id.standart_listview_item_icon);
        if(position == selectedPosition) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so text lines up across marked
            // and unmarked rows.
            iconView.setVisibility(View.INVISIBLE);
        }

        org.json.simple.JSONObject hashMap = (org.json.simple.JSONObject) items.get(position);
        // A null item or null name leaves the text untouched, so a recycled row then keeps its
        // previous text.
        if(hashMap != null) {
            Object o = hashMap.get("name");
            if(o != null) {
                nameView.setText(o.toString());
            }
        }
        return view;
    }
}
