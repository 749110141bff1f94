/*
 * Lists apps described by JSON objects, reading each one's "name" and "package" keys. Every row
 * shows the name and an icon chosen by whether that package is on the device. Tapping a row sends
 * an analytics event labelled with the name, then opens the package's store page through the
 * market scheme, or through the web store address if no app handles that scheme.
 */
package com.beldario.cityguides204.binder_module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.analytics.GuideTracker;
import com.beldario.cityguides204.helper.Helper;

public class BinderListAdapter extends BaseAdapter {

    Context context;
    org.json.simple.JSONArray items;

    public BinderListAdapter(Context context, org.json.simple.JSONArray items) {
        this.context = context;
        this.items = items;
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
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = convertView;
        if(convertView == null) {
            v = inflater.inflate(R.layout.binder_listview_item, null);
        }
        // Each item must be a JSON object with non-null "name" and "package" values, since both
        // are turned into strings with toString.
        final org.json.simple.JSONObject hashMap = (org.json.simple.JSONObject) items.get(position);
        Log.d("BinderListAdapter", "item= " + hashMap);
        TextView textView = (TextView) v.findViewById(R.id.binder_listview_item_text);
        textView.setText(hashMap.get("name").toString());

        ImageView icon = (ImageView) v.findViewById(R.id.binder_listview_item_icon);
        String appPackageName = hashMap.get("package").toString();
        // The install check runs on every bind, so each redraw picks one of the two drawables
        // afresh for the row's package.
        if(Helper.isPackageInstalled(appPackageName,  context)) {
            icon.setImageResource(R.drawable.abc_cab_background_top_material);
        } else {
            icon.setImageResource(R.drawable.abc_cab_background_internal_bg);
        }

        // A new listener is set on every bind, so a recycled row always opens the item it
        // currently shows.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to Activity here, so the adapter must be built with an
                // Activity context.
                Tracker tracker = new GuideTracker((Activity) context).getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("binder_menu")
                        .setAction("button_press")
                        .setLabel(hashMap.get("name").toString())
                        .build());
                String appPackageName = hashMap.get("package").toString();
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=" + appPackageName));
                try {
                    context.startActivity(marketIntent);
                } catch (ActivityNotFoundException anfe) {
                    final Intent webIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                    context.startActivity(webIntent);
                }
            }
        });
        return v;
    }
}
