/*
 * Shows one row per region code, reading each row's display name from saved preferences and always
 * drawing the same download icon through Picasso.
 */
package com.beldario.cityguides204.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.MyPreferencesManager;

import java.util.ArrayList;

public class RegionListAdapter extends BaseAdapter {

    Context context;
    /**
     * These hold the views of the row bound most recently; each getView call overwrites them.
     */
    TextView nameView;
    ImageView iconView;
    ArrayList<String> regionCodes;
    MyPreferencesManager preferences;

    /**
     * Package-private, so only classes in this package can build it.
     */
    RegionListAdapter(Context context, ArrayList<String> regionCodes) {
        this.context = context;
        this.regionCodes = regionCodes;
        this.preferences = new MyPreferencesManager(context);
    }

    @Override
    public int getCount() {
        return regionCodes.size();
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
        // The preference key is the fixed prefix plus the code, so code "abc" reads
        // "region_bind_activity_name_abc"; the name must have been stored under that key
        // beforehand.
        String name = preferences.loadStringPreferences("region_bind_activity_name_" + regionCodes.get(position));
        nameView.setText(name);

        iconView = (ImageView) view.findViewById(R.id.standart_listview_item_icon);
        iconView.setVisibility(View.VISIBLE);
        // The icon is a bundled drawable, loaded the same way for every row.
        Picasso.with(context).load(R.drawable.ic_file_download_black_24dp).into(iconView);

        return view;
    }
}
