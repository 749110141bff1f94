/*
 * Base activity for content screens that sets up the navigation-drawer layout and the action-bar
 * title. It counts screen openings in preferences to drive a periodic rate-the-app prompt and
 * interstitial ads, and it sends Google Analytics events and screen views. Subclasses supply
 * setTag, which can fill TAG for screen tracking, and setActionBarTitle. onCreate must run before
 * the other methods, since it creates the preference manager, tracker and drawer reference that
 * they use. Drawer items either open other screens or send the user to store listings, and the
 * drawer is closed after every selection.
 */
package com.beldario.cityguides204.helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.AboutActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.analytics.GuideTracker;
import com.beldario.cityguides204.billing.BillingActivity;
import com.beldario.cityguides204.binder_module.NewBindActivity;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides204.preferences.SettingsActivity;

import java.util.Locale;

public abstract class SubActivity
        extends
        AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SubInterface  {

    final String LOG_TAG = "SubActivity";

    public Tracker tracker;

    /**
     * Created only on the opening where the ad counter reads 9 and ads are enabled; on every other
     * opening it stays null.
     */
    private InterstitialAd interstitial;

    /**
     * Running total of screens opened through this class, kept under sub_activity_counter so it
     * survives restarts; it drives the rate prompt.
     */
    private int activityCounter = 0;

    public MyPreferencesManager myPreferencesManager;
    /**
     * Kept under ads_counter; it starts at 5 and restarts at 1 after each ad opportunity.
     */
    private int adsCounter;

    private String tempAdmobNumber = "ca-app-pub-0000000000000000/0000000004";
    private String admobNumberForSingleGuide = "ca-app-pub-0000000000000000/0000000005";

    /**
     * Screen name for Analytics; while it is empty onResume sends no screen view, so subclasses
     * fill it in setTag.
     */
    public String TAG = "";
    /**
     * 0 until the user taps OK in the rate dialog, then 1 and saved, which stops all further
     * prompts.
     */
    int isNeedAskRateApp;

    abstract public void setTag();

    public DrawerLayout mDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myPreferencesManager = new MyPreferencesManager(this);

        // Runs before the layout and tracker exist, so an override can rely only on
        // myPreferencesManager being ready.
        setTag();

        setContentView(R.layout.drawer_n_activity);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Must come before the rate dialog below, whose sendEvent calls use this tracker.
        tracker = new GuideTracker(this).getTracker();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        confDrawerMenu(navigationView);

        navigationView.setNavigationItemSelectedListener(this);

        String isShowAds = myPreferencesManager.loadStringPreferences("is_show_ads");
        String admobNumber = myPreferencesManager.loadStringPreferences("admob_number_guide");
        int offlineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // A title passed in the launching Intent wins; only when there is none does the
                // subclass's setActionBarTitle decide.
                String title = getIntent().getStringExtra("title");
                if (title != null) {
                    actionBar.setTitle(title);
                } else {
                    setActionBarTitle();
                }

            }

        }

        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");

        activityCounter++;

        // The counter is incremented and saved before the check, so the prompt appears on openings
        // 17, 34, 51 and so on. Cancel leaves the flag at 0, so the prompt returns 17 openings
        // later.
        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);

            // ask to rate the app on every 17th opened screen until the user agreed once
            if (isNeedAskRateApp == 0 && activityCounter % 17 == 0) {

                sendEvent("rate it", "show", "loads");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.rate_the_app));
                builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendEvent("rate it", "ok click", "loads");
                        // The flag is saved before the store is opened, so even when no app
                        // handles the market link the user is not asked again.
                        isNeedAskRateApp = 1;
                        myPreferencesManager.saveIntPreferences("is_need_ask_rate_app", isNeedAskRateApp);

                        final String appPackageName = getApplicationContext().getPackageName();
                        String marketUrl = "market://details?id=" + appPackageName;
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse(marketUrl));
                        try {
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(), "Sorry, you haven't Google Play!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendEvent("rate it", "cancel click", "loads");
                    }
                });
                builder.show();
            }


        // A stored 0 becomes 5, each opening adds 1, and the opening that loads 9 is the ad
        // opportunity and resets the counter to 1. Starting from 0 the saved values run 6, 7, 8,
        // 9, so the fifth opening gets the first chance and every ninth opening after that gets
        // the next.
        adsCounter = myPreferencesManager.loadIntPreferences("ads_counter");

        if (adsCounter == 0) {
            adsCounter = 5;
        }

        if (adsCounter == 5) {
        }

        if (adsCounter == 9) {
            // An ad is requested only when is_show_ads is "1" and offline_map_access is 0. The
            // counter resets to 1 either way, so the cadence does not shift when ads are off.
            if (isShowAds.equals("1") && offlineMapAccess == 0) {

                Log.d(LOG_TAG, "Показ рекламы включен");

                interstitial = new InterstitialAd(this);
                // The ad unit ID comes from the stored admob_number_guide preference.
                interstitial.setAdUnitId(admobNumber);

                AdRequest adRequest = new AdRequest.Builder().build();

                interstitial.loadAd(adRequest);

                interstitial.setAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Handle the error
                        String appId = new Settings().getAppId(SubActivity.this);
                        // The label joins the app ID and the ad error code, so ID 204 with code 2
                        // is sent as 204: 2.
                        sendEvent("errors", "ad main", appId+ ": "+ String.valueOf(errorCode));

                    }

                    @Override
                    public void onAdLoaded() {

                        // Shows the ad as soon as it finishes loading rather than waiting for a
                        // later trigger.
                        displayInterstitial();
                    }

                });
            }

            adsCounter = 1;

        } else {
            adsCounter++;
        }


        myPreferencesManager.saveIntPreferences("ads_counter", adsCounter);

    }

    /**
     * Does nothing until the ad has loaded. It is called from the listener set in onCreate, which
     * exists only after interstitial was created.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Shows a phrasebook item only when the device language differs from the stored start
     * language. English appears when the device is Russian or German and the start language is en;
     * German appears when the device is Russian or English and the start language is de. Otherwise
     * both items keep the visibility set by the menu resource.
     */
    private void confDrawerMenu(NavigationView navigationView) {
        String languageStart = myPreferencesManager.loadStringPreferences("start_default_language");
        if ((Locale.getDefault().getLanguage().equals("ru") || (Locale.getDefault().getLanguage().equals("de")))
                && languageStart.equals("en")
                ) {
            navigationView.getMenu().findItem(R.id.nav_en_phrasebook).setVisible(true);
        }
        if ((Locale.getDefault().getLanguage().equals("ru") || (Locale.getDefault().getLanguage().equals("en")))
                && languageStart.equals("de")
                ) {
            navigationView.getMenu().findItem(R.id.nav_de_phrasebook).setVisible(true);
        }

    }

    @Override
    public void loadLeftMenu() {

    }

    private View getHeader() {

        String url = myPreferencesManager.loadStringPreferences("top_banner_url");
        String bannerAutor = myPreferencesManager.loadStringPreferences("banner_author");

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View  headerView = layoutInflater.inflate(R.layout.drawer_header_for_offlinemaps, null, false);

        ImageView sinBiletImage = (ImageView) headerView.findViewById(R.id.drawer_header_for_offlinemaps_image);

        FrameLayout frameLayout = (FrameLayout) headerView.findViewById(R.id.drawer_header_for_image_frame);
        if (!url.equals("")) {

            Picasso.with( this ).load( url ).into( sinBiletImage );
        } else {
            frameLayout.setVisibility(View.GONE);
        }

        TextView sinBiletImageAutor= (TextView) headerView.findViewById(R.id.drawer_header_for_offlinemaps_author);
        sinBiletImageAutor.setText(bannerAutor);

        LinearLayout offlineMapsButton = (LinearLayout) headerView.findViewById(R.id.drawer_header_for_offlinemaps_button);
        offlineMapsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new IntentChooser(SubActivity.this, "link_to_single_guide", "com.beldario.cityguides204", "");

            }
        });

        FrameLayout sinBiletSep = (FrameLayout) headerView.findViewById(R.id.drawer_header_for_offlinemaps_separator);

        offlineMapsButton.setVisibility(View.GONE);
        sinBiletSep.setVisibility(View.GONE);

        return headerView;
    }

    /**
     * A null or empty label is sent as load, so every event carries a label; the two-argument
     * overload relies on this.
     */
    public void sendEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label == null || label.isEmpty() ? "load" : label)
                .build());

    }
    public void sendEvent(String category, String action) {
        sendEvent(category, action, null);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Sent on every resume, not just on creation, so returning to the screen counts as another
        // screen view.
        if (!TAG.isEmpty()) {

            tracker.setScreenName(TAG);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {

                TitleColorManager titleColorManager = new TitleColorManager(this);
                // The colour comes from TitleColorManager and is applied again on each resume.
                actionBar.setBackgroundDrawable(new ColorDrawable(titleColorManager.getTitleColor()));

                // EasyMapActivity gets no up arrow; every other subclass gets one, and tapping it
                // finishes the activity through onOptionsItemSelected.
                if ( !(this instanceof EasyMapActivity) ) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public abstract void setActionBarTitle();

    /**
     * Each known item logs a drawer event before it navigates. An unknown ID matches no branch,
     * but the drawer still closes and true is returned, which marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        Log.d(LOG_TAG, "id = " + id);

        if (id == R.id.nav_about) {
            sendEvent("drawer", "about");
            intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_cheap_flights) {
            sendEvent("drawer", "flights");
            openAppInStore("com.beldario.flights");
        } else if (id == R.id.nav_offline_maps) {
            sendEvent("drawer", "offline maps");
            intent = new Intent(this, NewBindActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_city_guides) {
            sendEvent("drawer", "city guides");
            openAppInStore("com.beldario.cityguides204");
        } else if (id == R.id.nav_premium) {
            sendEvent("drawer", "premium");
            intent = new Intent(this, BillingActivity.class);
            intent.putExtra("from", "drawer");
            startActivity(intent);
        } else if (id == R.id.nav_navigator) {
            sendEvent("drawer", "navigator");
            openAppInStore("com.mobokids.navigator");
        } else if (id == R.id.nav_trip_planner) {
            sendEvent("drawer", "trip planner");
            openAppInStore("com.beldario.tripplanner");
        } else if (id == R.id.nav_en_phrasebook) {
            sendEvent("drawer", "en phrasebook");
            openAppInStore("com.mobokids.phrasebook");
        } else if (id == R.id.nav_de_phrasebook) {
            sendEvent("drawer", "de phrasebook");
            openAppInStore("com.mobokids.phrasebookde");
        } else if (id == R.id.nav_settings) {
            sendEvent("drawer", "settings");
            startActivity(new Intent(this, SettingsActivity.class));

        }

        mDrawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Tries the store app through a market link first; when no activity can handle it, opens the
     * store's web page for the same package.
     */
    private void openAppInStore(String appName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(LOG_TAG, "home click");
                // Up navigation just finishes this screen, returning to the activity below it on
                // the back stack.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
