/*
 * Shows stored coupons on the inherited map and list, either all of them newest first or only
 * favorites, as chosen by the "is_favorites_only" extra read in onCreate. getAllMarkers loads rows
 * from CouponsDb into the inherited data field. setMyAdapter wraps that field in an
 * InvitationAdapter once it holds rows, and each onResume pushes a fresh query into that adapter.
 * The overflow menu is shown only in the full view; it opens notification settings or a second
 * instance of this activity in favorites mode.
 */
package com.beldario.cityguides204.invitation;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.beldario.cityguides204.MyApplication;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TrackerId;
import com.beldario.cityguides204.database.CouponsDb;
import com.beldario.cityguides204.map_module.CircleSmallView;
import com.beldario.cityguides204.map_module.CircleView;
import com.beldario.cityguides204.map_module.SuperMapActivity;

import java.util.HashMap;

public class InvitationMapActivity extends SuperMapActivity {

    final String logTag = "InvitationMapActivity";
    InvitationAdapter adapter;
    /**
     * Set once from the launching intent; it picks the query, the action bar title and whether the
     * menu is inflated.
     */
    boolean favoritesOnly = false;
    Location lastLocation;

    private void openNotificationSettings() {
        Intent intent = new Intent(this, NotificationSettingsActivity.class);
        intent.putExtra("from_settings", true);
        startActivity(intent);
    }

    /**
     * Opens a new instance of this activity instead of filtering in place. That instance has
     * favoritesOnly set and no menu, so it cannot open a further favorites screen.
     */
    private void openFavorites() {
        Intent intent = new Intent(this, InvitationMapActivity.class);
        intent.putExtra("is_favorites_only", true);
        startActivity(intent);
    }

    /**
     * Does nothing until setMyAdapter has created the adapter, which happens only when the first
     * query returned rows.
     */
    protected void refreshMarkers() {
        if (adapter != null) {
            adapter.setCoupons(getAllMarkers());
        }
    }

    @Override
    protected SparseArray<HashMap<String, String>> getAllMarkers() {
        // Opens the database only if it is not already open and closes it before returning. The
        // result is also kept in the inherited data field, which setMyAdapter reads.
        CouponsDb db = new CouponsDb(this);

        if (!db.isDatabaseOpen()) {
            db.openDatabase();
        }

        if (!favoritesOnly) {
            data = db.select(db.columns, "coupon_add_date DESC");
        } else {
            // Favorites are rows whose is_favorite column is "1". Both branches sort by add date,
            // newest first.
            data = db.select(db.columns, "is_favorite=?", new String[]{"1"}, "coupon_add_date DESC");
        }

        // Закрываем все ресурсы
        db.closeDatabase();

        return data;
    }

    @Override
    protected BaseAdapter getMarkersAdapter() {
        return adapter;
    }

    @Override
    protected void hideInfoWindow() {
        if (infoWindowHelper != null) {
            infoWindowHelper.hideInfoWindow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Read before super.onCreate so the flag is already set if the inherited onCreate calls
        // any of the overridden methods here.
        favoritesOnly = intent.getBooleanExtra("is_favorites_only", false);
        Log.d(logTag, "isFavoritesOnly = " + favoritesOnly);

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!favoritesOnly) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.coupons, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; every other item is passed to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.coupons_settings:
                openNotificationSettings();
                break;
            case R.id.coupons_favorite:
                openFavorites();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Queries again on every resume, so coupons saved or favorited while this screen was
        // hidden appear in the list.
        refreshMarkers();
    }

    @Override
    public void setActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (favoritesOnly) {
                actionBar.setTitle(getString(R.string.default_favorite));
            } else {
                actionBar.setTitle(getString(R.string.coupons_and_flyers));
            }
        }
    }

    @Override
    protected void setMyAdapter(Location location, CircleView mCircleView, CircleSmallView mCircleSmallView) {
        lastLocation = location;

        // Если есть накопленные данные, то... "поехали"
        if (data != null && data.size() > 0) {
            // The adapter is built only when data has rows. With null or empty data it stays null
            // and refreshMarkers does nothing later, while the no-items text below is still
            // updated.
            hideCircles();
            showBigCircle(1);

            MyApplication application = (MyApplication) getApplication();
            adapter = new InvitationAdapter(this, data, application.getTracker(TrackerId.INVITATION_TRACKER));

            if (lv != null) {
                lv.setAdapter(adapter);
            }
        }

        if (mapListViewFragment != null) {
            mapListViewFragment.checkNoItemsText();
        }
    }

    @Override
    public void setTag() {
        TAG = "InvitationMapActivity";
    }

    @Override
    protected void showInfoWindow(HashMap<String, String> marker, View view, GoogleMap map) {
        if (infoWindowHelper != null) {
            infoWindowHelper.showInfoWindow(marker, view, map);
            // Circles are hidden only when a helper exists to show the window.
            hideCircles();
        }
    }
}
