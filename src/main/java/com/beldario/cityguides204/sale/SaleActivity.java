/*
 * Shows a purchase screen. onCreate sets up the analytics tracker, the buy button and a
 * BillingHelper, logs a "show" event and starts the helper's network query. A click on the buy
 * button logs an event and asks the helper to start buying. Activity results with request code
 * 1001 are handed back to the helper. onCreate must run first, because sendEvent and onResume use
 * the fields it sets.
 */
package com.beldario.cityguides204.sale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.analytics.GuideTracker;
import com.beldario.cityguides204.billing.BillingHelper;

/**
 * Покупка новый данных
 */
public class SaleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Assigned in onCreate; sendEvent and onResume dereference it, so calling either earlier
     * throws NullPointerException.
     */
    Tracker tracker;

    /**
     * Billing Helper
     */
    BillingHelper billingHelper;

    /**
     * Start Buy now
     */
    private void startBuy() {
        //Запускаем платежную систему
        billingHelper.buyPressed(true);
    }

    /**
     * Send event for Google Analytic
     */
    public void sendEvent(String category, String action, String label) {
        //Если задали action по умолчанию
        if (label.isEmpty()) {
            // An empty label is replaced, so sendEvent("a", "b", "") reports "load"; a null label
            // would throw on isEmpty.
            label = "load";
        }

        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * ActivityResult from Market.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Если клиент вернулся
        if (requestCode == 1001) {
            // Results with any other request code are ignored.
            billingHelper.activityGetResult(resultCode, data);
        }
    }

    /**
     * Click
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.sale_button:
                sendEvent("sale", "buy click", "loads");
                startBuy();
                break;
        }

    }

    /**
     * Creating
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale);

        //Поехали аналитику
        GuideTracker guideTracker = new GuideTracker(this);
        tracker = guideTracker.getTracker();

        //запускаем покупку
        Button buyButton = (Button) findViewById(R.id.sale_button);
        // If the layout has no such view, no listener is set and no purchase can start from this
        // screen.
        if (buyButton != null) {
            buyButton.setOnClickListener(this);
        }

        //Настройка покупок
        billingHelper = new BillingHelper(this, true, "sale");

        // This must follow the tracker assignment above, since sendEvent uses the tracker.
        sendEvent("buy", "sale", "show");

        billingHelper.makeNetworkQuery();
    }

    /**
     * Resume
     */
    @Override
    public void onResume() {
        super.onResume();

        //Hit parade
        String screenName = "SaleActivity";
        // screenName is a fixed non-empty literal, so this branch always runs.
        if (!screenName.isEmpty()) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }
}
