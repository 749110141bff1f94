/*
 * Search screen with three tabs (points of interest, address and coordinates), each backed by a
 * fragment that is created once and swapped into a shared container. mapTrigger holds the active
 * tab: tapping a tab sets it and calls replaceFragment, which recolours the tab strip and commits
 * the fragment, while tapping the active tab does nothing. Intent extras choose the master type
 * and whether Back and Home jump to MainActivity instead of the usual back navigation. The
 * location client is disconnected in onStop.
 */
package com.beldario.cityguides204.map_module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;
import com.beldario.cityguides204.helper.TipTabActivity;

import java.util.logging.Logger;

public class SearchActivity extends SubActivity {
    final String LOG_TAG = "SearchActivity";

    public AddressSearchFragment addressSearchFragment;
    SearchCoordinatesFragment searchCoordinatesFragment;
    SearchPoiFragment searchPoiFragment;

    FragmentManager fragmentManager;
    FrameLayout fragmentContainer;
    LinearLayout coordinatesContainer, addressContainer, poiContainer;

    TextView showPOI, showAddress, showCoordinate;
    /**
     * Names the active tab: "POI", "address" or "coordinates". Starting at "POI" makes the POI
     * fragment the first one shown.
     */
    String mapTrigger = "POI";
    int titleColor;

    MyPreferencesManager myPreferencesManager;
    MyLocationManager myLocationManager;

    /**
     * Overwritten in onCreate with the "master_type" extra, which is null when the intent has
     * none. RoutingHelper sends "routing".
     */
    String masterType = "";
    /**
     * When true, Back and the action bar Home button open MainActivity instead of going back
     * normally.
     */
    boolean isBackToMainMenu;

    Logger log = Helper.getMyLog(SearchActivity.class.getName());

    String mainDbFileName = "";

    @Override
    public void setTag() {
        TAG = TAG;
    }

    /**
     * When the intent carries a "title" extra, the method returns at once and leaves the action
     * bar title as it is. Otherwise the default search title is shown.
     */
    @Override
    public void setActionBarTitle() {
        if (getIntent().getStringExtra("title") != null) {
            return;
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.default_search));
        }
    }

    /**
     * Each step guards against null: the service, the focused view and its window token. If
     * nothing has focus, the keyboard is left alone.
     */
    protected void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            View view = getCurrentFocus();
            if (view != null) {
                IBinder token = view.getWindowToken();
                if (token != null) {
                    inputMethodManager.hideSoftInputFromWindow(token, 0);
                }
            }
        }
    }

    /**
     * The tip check and fragment creation come before the tab views are wired. The intent extras
     * are read before the first replaceFragment call, so they are set when the first fragment
     * appears.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("SearchActivity start");

        setContentView(R.layout.search);

        mainDbFileName = new Settings().getDbFileName(this, LOG_TAG);

        myLocationManager = new MyLocationManager(this, LOG_TAG);

        fragmentContainer = (FrameLayout) findViewById(R.id.search_fragment_container);
        fragmentManager = getSupportFragmentManager();
        myPreferencesManager = new MyPreferencesManager(this);


        showTip();

        // add fragments for later use
        if (searchPoiFragment == null) {
            searchPoiFragment = new SearchPoiFragment();
        }
        if (addressSearchFragment == null) {
            addressSearchFragment = new AddressSearchFragment();
        }

        if (searchCoordinatesFragment == null) {
            searchCoordinatesFragment = new SearchCoordinatesFragment();
        }

        titleColor = new TitleColorManager(this).getTitleColor();

        poiContainer = (LinearLayout) findViewById(R.id.search_switch_to_POI_container);
        addressContainer = (LinearLayout) findViewById(R.id.search_switch_to_address_container);
        coordinatesContainer = (LinearLayout) findViewById(R.id.search_switch_to_coordinates_container);

        showPOI = (TextView) findViewById(R.id.search_switch_to_POI);
        showPOI.setBackgroundColor(titleColor);
        // The tab labels come from the layout and are upper-cased here at runtime.
        String buttonText = showPOI.getText().toString();
        showPOI.setText(buttonText.toUpperCase());
        showPOI.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(LOG_TAG, "showList= " + mapTrigger);
                // Replacing only on a real change avoids reloading the current tab's fragment when
                // it is tapped again.
                if (!mapTrigger.equals("POI")) {
                    mapTrigger = "POI";
                    replaceFragment();
                }
            }
        });

        showAddress = (TextView) findViewById(R.id.search_switch_to_address);
        showAddress.setBackgroundColor(titleColor);
        buttonText = showAddress.getText().toString();
        showAddress.setText(buttonText.toUpperCase());
        showAddress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mapTrigger.equals("address")) {
                    mapTrigger = "address";
                    replaceFragment();
                }
            }
        });
        showCoordinate = (TextView) findViewById(R.id.search_switch_to_coordinates);
        showCoordinate.setBackgroundColor(titleColor);
        buttonText = showCoordinate.getText().toString();
        showCoordinate.setText(buttonText.toUpperCase());
        showCoordinate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mapTrigger.equals("coordinates")) {
                    mapTrigger = "coordinates";
                    replaceFragment();
                }
            }
        });
        masterType = getIntent().getStringExtra("master_type");
        isBackToMainMenu = getIntent().getBooleanExtra("backToMainMenu", false);
        replaceFragment();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only Home with isBackToMainMenu set is handled here. Every other item, and Home
                // without the flag, goes to the superclass.
                if (isBackToMainMenu) {
                    Intent mainIntent = new Intent(this, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                    // MainActivity in the task rather than stacking a new one on top.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 makes a held Back key act only once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && isBackToMainMenu) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The container's views are cleared first, then the fragment matching mapTrigger is committed.
     * A mapTrigger value outside the three known tabs leaves the container empty.
     */
    public void replaceFragment() {
        Log.d(LOG_TAG, "replaceFragment");
        fragmentContainer.removeAllViewsInLayout();

        if (mapTrigger.equals("POI")) {
            allocatePoiButton();
            fragmentManager.beginTransaction().replace(R.id.search_fragment_container, searchPoiFragment).commit();

        } else if (mapTrigger.equals("address")) {
            allocateAddressButton();
            fragmentManager.beginTransaction().replace(R.id.search_fragment_container, addressSearchFragment).commit();

        } else if (mapTrigger.equals("coordinates")) {
            allocateCoordinateButton();
            fragmentManager.beginTransaction().replace(R.id.search_fragment_container, searchCoordinatesFragment).commit();
        }
    }

    /**
     * The active tab's container turns white and the others take the title colour. Text alpha 255
     * marks the active tab and 153 (60% of 255) the inactive ones. The two allocate methods below
     * follow the same pattern for their own tab.
     */
    private void allocatePoiButton() {
        poiContainer.setBackgroundColor(Color.WHITE);
        addressContainer.setBackgroundColor(titleColor);
        coordinatesContainer.setBackgroundColor(titleColor);

        showPOI.setTextColor(Color.argb(255, 255, 255, 255));
        showAddress.setTextColor(Color.argb(153, 255, 255, 255));
        showCoordinate.setTextColor(Color.argb(153, 255, 255, 255));
    }

    private void allocateAddressButton() {
        poiContainer.setBackgroundColor(titleColor);
        addressContainer.setBackgroundColor(Color.WHITE);
        coordinatesContainer.setBackgroundColor(titleColor);

        showPOI.setTextColor(Color.argb(153, 255, 255, 255));
        showAddress.setTextColor(Color.argb(255, 255, 255, 255));
        showCoordinate.setTextColor(Color.argb(153, 255, 255, 255));
    }

    private void allocateCoordinateButton() {
        poiContainer.setBackgroundColor(titleColor);
        addressContainer.setBackgroundColor(titleColor);
        coordinatesContainer.setBackgroundColor(Color.WHITE);

        showPOI.setTextColor(Color.argb(153, 255, 255, 255));
        showAddress.setTextColor(Color.argb(153, 255, 255, 255));
        showCoordinate.setTextColor(Color.argb(255, 255, 255, 255));
    }

    /**
     * The tip screen opens only while the stored "tip_tab_key_search" value is 0. It is passed
     * tip_key 1, and this method does not change the stored value.
     */
    private void showTip() {
        int tipStatus = myPreferencesManager.loadIntPreferences("tip_tab_key_search");
        if (tipStatus == 0) {
            Intent intent = new Intent(this, TipTabActivity.class);
            intent.putExtra("tip_key", 1);
            startActivity(intent);
        }
    }

    /**
     * Releases the location client that onCreate creates. It is not recreated when the activity
     * restarts.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (myLocationManager != null) {
            myLocationManager.disconnectClient();
        }
    }
}
