/*
 * Lists map setting titles, but only the first row is filled in. That row shows the current map
 * type as raster or vector and opens a single-choice dialog that saves the user's choice in
 * preferences. A saved user choice takes precedence over the type stored for the server.
 * Confirming the dialog rebinds the list so the subtitle shows the new value.
 */
package com.beldario.cityguides204.map_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.MyPreferencesManager;

public class MapSettingsAdapter extends BaseAdapter {
    Context context;
    String[] settingsList;
    MyPreferencesManager myPreferencesManager;

    public MapSettingsAdapter(Context context, String[] settingsList) {
        this.context = context;
        this.settingsList = settingsList;
        // One preferences manager is created here and reused for every row bind and every dialog
        // click.
        myPreferencesManager = new MyPreferencesManager(this.context);

    }

    @Override
    public int getCount() {
        return settingsList.length;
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
        View rowView = convertView;
        // A row is inflated only when no recycled view is supplied; with a null parent, the list's
        // layout params are not applied to the row's root.
        if (rowView == null)
            rowView = inflater.inflate(R.layout.map_settings_item, null);
        TextView titleTv = (TextView) rowView.findViewById(R.id.map_settings_item_title);
        TextView subtitileTv = (TextView) rowView.findViewById(R.id.map_settings_item_subtitle);
        // Only position 0 is bound; other rows get no title, subtitle or click handler here.
        if (position == 0) {
            // User codes are 1 for raster and 2 for vector; any other value counts as no user
            // choice and falls back to the server type.
            final int userMapType = myPreferencesManager.loadIntPreferences("map_setting_type_user");
            if (userMapType == 1) {
                subtitileTv.setText(context.getString(R.string.map_settings_type_raster));
            } else if (userMapType == 2) {
                subtitileTv.setText(context.getString(R.string.map_settings_type_vector));
            } else {
                final int serverMapType = myPreferencesManager.loadIntPreferences("map_setting_type_server");
                // The server type uses a different coding: 0 is raster and anything else is
                // vector. Example: a user value of 0 and a server value of 3 show vector.
                if (serverMapType == 0) {
                    subtitileTv.setText(context.getString(R.string.map_settings_type_raster));
                } else {
                    subtitileTv.setText(context.getString(R.string.map_settings_type_vector));
                }
            }
            titleTv.setText(settingsList[position]);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(settingsList[0]);
                    // Turns the 1/2 user code into a 0/1 list index; a user code of 0 gives -1,
                    // which AlertDialog treats as no item checked. userMapType was captured when
                    // the row was bound, so it holds the preference as of the last bind.
                    int elementSelect = userMapType - 1;
                    final String [] menuItemList = {context.getString(R.string.map_settings_type_raster), context.getString(R.string.map_settings_type_vector)};
                    builder.setSingleChoiceItems(menuItemList, elementSelect,
                            new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int i) {
                                    Log.d("", "i= " + i);
                                    // The choice is saved as soon as an item is tapped, before OK
                                    // is pressed. Index 0 is stored as code 1 and index 1 as code
                                    // 2.
                                    if (i == 0) {
                                        myPreferencesManager.saveIntPreferences("map_setting_type_user", 1);
                                    } else if (i == 1) {
                                        myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);
                                    }
                                }
                            }
                    );
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs getView again so the subtitle and the captured userMapType pick
                            // up the newly saved code.
                            notifyDataSetChanged();
                        }
                    });
                    builder.show();
                }
            });
        }
        return rowView;
    }
}
