/*
 * Checks SaleActivity's purchase of the sale product "offline_map_access_sale" with
 * BillingActivityTest's store bindings and helpers, covering a failing store, a paid purchase and
 * an already owned product. Premium is read from the same "offline_map_access" preference, so the
 * sale product grants the same access as the regular one.
 */
package com.beldario.cityguides204.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.sale.SaleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static com.beldario.cityguides204.billing.BillingActivityTest.access;
import static com.beldario.cityguides204.billing.BillingActivityTest.dialogAfter;
import static com.beldario.cityguides204.billing.BillingActivityTest.install;
import static com.beldario.cityguides204.billing.BillingActivityTest.purchaseReported;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** SaleActivity (no screen of the app opens it; it is started after the first run) sells the sale product. */
@RunWith(RobolectricTestRunner.class)
public class SaleActivityTest {

    static Activity openSale() throws Exception {
        // The first run happens before the activity is built, so the store must be installed
        // before this call.
        TestGuide.firstRun(false);
        Activity sale = Robolectric.buildActivity(SaleActivity.class).setup().get();
        // A second of main-looper time lets the restore of owned products finish before the test
        // acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return sale;
    }

    @Test
    public void withThePlayStoreTheSalePurchaseEndsUnpaid() throws Exception {
        final ArrayList<String> asked = new ArrayList<String>();
        install(new PlayStoreBillingStandIn() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                asked.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        });
        Activity sale = openSale();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Here the purchase starts from the sale button instead of through pressBuy.
        sale.findViewById(R.id.sale_button).performClick();
        assertEquals("Billing error!", dialogAfter(before));
        // Only the sale product id is requested, never the regular one.
        assertEquals(Arrays.asList("offline_map_access_sale"), asked);
        assertEquals(0, access());
    }

    @Test
    public void aSalePurchaseTheStoreReportsMakesTheUserPremium() throws Exception {
        install(new BillingActivityTest.PurchasingStore());
        Activity sale = openSale();
        sale.findViewById(R.id.sale_button).performClick();
        // The paid result carries the sale product id, and premium is then stored under the
        // regular preference key.
        assertEquals(sale.getString(R.string.now_you_have_premium), purchaseReported(sale, "offline_map_access_sale"));
        assertEquals(1, access());
    }

    @Test
    public void anOwnedSaleProductCountsAsPremium() throws Exception {
        BillingActivityTest.PurchasingStore store = new BillingActivityTest.PurchasingStore();
        store.owned = "offline_map_access_sale";
        install(store);
        Activity sale = openSale();
        // Owning the sale product alone sets the flag during openSale, before any button press.
        assertEquals(1, access());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        sale.findViewById(R.id.sale_button).performClick();
        // Buying again is answered with the already-premium message.
        assertEquals(sale.getString(R.string.you_already_premium), dialogAfter(before));
    }
}
