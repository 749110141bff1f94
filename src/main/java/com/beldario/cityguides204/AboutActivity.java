/*
 * Builds the About screen on top of SubActivity. onCreate puts the app name in a padded TextView,
 * with the installed version name on a second line when the package manager can report it. The
 * view is then inserted into the drawer layout.
 */
package com.beldario.cityguides204;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.beldario.cityguides204.helper.SubActivity;

public class AboutActivity extends SubActivity {

    @Override
    public void setTag() {
        TAG = "AboutActivity";
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.drawer_about));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String text = getString(R.string.app_name);
        // If the package lookup throws NameNotFoundException, the text stays as the app name
        // alone.
        try {
            text += "\n" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView textView = new TextView(this);
        // Converts 16 density-independent pixels to physical pixels; for example, a density of 2.0
        // gives 32 pixels on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        // Index 0 places the text ahead of any children mDrawer already holds.
        mDrawer.addView(textView, 0);
    }
}
