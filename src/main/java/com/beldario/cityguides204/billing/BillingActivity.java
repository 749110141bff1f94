/*
 * Screen that offers the premium purchase and records the visit and events in analytics. On start
 * it creates a BillingHelper, which binds the billing service and queues a premium check. It then
 * shows either the helper's buy dialog or a full-screen buy banner, chosen at random. The purchase
 * flow's result comes back through onActivityResult, which hands it to the helper. onDestroy
 * unbinds the service again.
 */
package com.beldario.cityguides204.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.analytics.GuideTracker;

import java.util.Random;

public class BillingActivity extends Activity{

    //Billing
    BillingHelper billingHelper;

    //GA
    private Tracker tracker;
    private final String LOG_TAG = "BillingActivity";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code that BillingHelper.startBuy passes when it launches the
        // purchase, so only purchase results reach the helper.
        if(requestCode == 1001) {
            billingHelper.activityGetResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //GA
        GuideTracker guideTracker = new GuideTracker(this);
        tracker = guideTracker.getTracker();

        String from = getIntent().getStringExtra("from");
        // Passing true makes each OK or Cancel in the helper's dialogs finish this activity. The
        // "from" extra becomes the analytics action.
        billingHelper = new BillingHelper(this, true, from);
        // This only schedules the ownership check for one second later. The bind started in the
        // constructor completes asynchronously.
        billingHelper.makeNetworkQuery();

        // Each start picks the alert dialog or the banner with roughly equal odds.
        if(new Random().nextBoolean()) {
            billingHelper.showBuyAlert();
        } else {
            showBuyBanner(from);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // mService is non-null only between the connection callbacks, so unbinding happens only
        // while a connection is held.
        if (billingHelper.mService != null) {
            unbindService(billingHelper.mServiceConn);
        }
    }

    public void onResume() {
        super.onResume();

        //GA
        String screenName = LOG_TAG;
        // The screen name is the activity's log tag, sent as a screen-view hit each time the
        // screen resumes.
        if (!screenName.isEmpty()) {
            tracker.setScreenName(LOG_TAG);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * GA event
     * @param category  category
     * @param action    action
     * @param label     label
     */
    public void sendEvent(String category, String action, String label) {
        // An empty label is replaced with "load". A null label throws here, so callers must pass a
        // string.
        if (label.isEmpty()) label = "load";

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void showBuyBanner(final String from) {
        // For example, from = "map" sends category "buy", action "map", label "show banner".
        sendEvent("buy", from, "show banner");
        LayoutInflater inflater = getLayoutInflater();

        // The banner replaces the whole content view, so the views below come from the buy_banner
        // layout.
        setContentView(inflater.inflate(R.layout.buy_banner, null));
        LinearLayout mainLL = (LinearLayout) findViewById(R.id.many_cities_in_one_map);
        // The many-cities block of the shared layout is hidden on this screen.
        mainLL.setVisibility(View.GONE);

        TextView articlesTV = (TextView) findViewById(R.id.buy_banner_articles);
        Button buyB = (Button) findViewById(R.id.buy_banner_buy);
        buyB.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // false selects the regular SKU rather than the sale SKU. If the cached
                        // premium flag is already set, the helper shows the already-premium alert
                        // instead.
                        billingHelper.buyPressed(false);
                    }
                });

        TextView closeTV = (TextView) findViewById(R.id.buy_banner_close);
        closeTV.setOnClickListener(
                new TextView.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing the banner ends the activity without buying.
                        finish();
                    }
                });


    }
}
