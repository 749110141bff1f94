/*
 * Drives the Premium purchase screen through the in-app billing binding. Each test installs a
 * PlayStoreBillingStandIn subclass as the service bound for the Play Store's billing intent, runs
 * the first run, then opens BillingActivity directly or through the pop-up. Outcomes are read from
 * the dialog the activity shows and from the stored "offline_map_access" preference, which the
 * tests treat as 1 for premium and 0 otherwise. The purchase screen's answer is simulated by
 * delivering an activity result with request code 1001, once the activity has launched the buy
 * intent's sender.
 */
package com.beldario.cityguides204.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.start.PopUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    /** The Play Store stand-in as a test makes it: the purchase flow opens (code 0, BUY_INTENT). */
    static class PurchasingStore extends PlayStoreBillingStandIn {
        /**
         * Response code put in the buy bundle; a test sets 7 to reach the already-premium path.
         */
        int buyResponse = BILLING_RESPONSE_RESULT_OK;
        /**
         * Product id reported as owned by getPurchases; null leaves the inherited answer
         * unchanged.
         */
        String owned;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", buyResponse);
            // The activity launches this pending intent through startIntentSenderForResult, which
            // Robolectric records instead of opening a screen.
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(TestGuide.app(), 0,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), 0));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            // Starts from the inherited bundle. When a product is owned, it overwrites the item
            // and data lists with one entry each; the data entry is JSON holding only productId,
            // e.g. {"productId":"offline_map_access"}.
            Bundle result = super.getPurchases(apiVersion, packageName, type, token);
            if (owned != null) {
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList(owned)));
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST",
                        new ArrayList<String>(Arrays.asList("{\"productId\":\"" + owned + "\"}")));
            }
            return result;
        }
    }

    static void install(PlayStoreBillingStandIn store) {
        // Must match the intent the app binds with (action and package) for the binding to reach
        // the given store. Call it before firstRun.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(TestGuide.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    /** From the home screen's drawer: "Premium"; BillingActivity opens, then a second passes (the restore). */
    static Activity openPremiumFromDrawer() throws Exception {
        Activity main = TestGuide.firstRun(false);
        // Clears activities queued during the first run, so startNext returns the one the drawer
        // opens.
        shadowOf(TestGuide.app()).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_premium, 0);
        Activity billing = TestGuide.startNext();
        // One second of main-looper time lets the restore of owned purchases finish before the
        // test looks at dialogs or the preference.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return billing;
    }

    /** The offer is an alert or a banner (the activity picks one at random): press its Buy. */
    static void pressBuy(Activity billing) {
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be an older, dismissed one, so isShowing decides between the alert
        // and the banner.
        if (offer != null && offer.isShowing()) {
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            billing.findViewById(R.id.buy_banner_buy).performClick();
        }
    }

    static String dialogAfter(AlertDialog before) throws Exception {
        // Waits up to 20 s for a dialog newer than before. If none appears, the old dialog's
        // message is read, or there is no dialog to read, and either way the test fails.
        TestGuide.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static int access() {
        // Reads the premium flag the billing code stores; the tests expect 0 when nothing was
        // bought.
        return new MyPreferencesManager(TestGuide.app()).loadIntPreferences("offline_map_access");
    }

    /** The Play Store's purchase screen answers: paid for the product. */
    static String purchaseReported(Activity billing, String sku) throws Exception {
        ShadowActivity shadow = shadowOf(billing);
        // The buy intent's sender is launched only after the work started by pressBuy runs, so the
        // wait polls for it.
        TestGuide.waitFor(() -> shadow.getLastIntentSenderRequest() != null);
        // 1001 is the request code the activity uses for the purchase, and the result below is
        // delivered under the same code.
        assertEquals(1001, shadow.getLastIntentSenderRequest().requestCode);
        // Kept so that dialogAfter waits for the dialog this result produces, not an earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadow.callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}"));
        return dialogAfter(before);
    }

    @Test
    public void withThePlayStoreTheUserOwnsNothingAndThePurchaseEndsUnpaid() throws Exception {
        final ArrayList<String> asked = new ArrayList<String>();
        install(new PlayStoreBillingStandIn() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                // Records each requested product id while keeping the inherited answer.
                asked.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        });
        Activity billing = openPremiumFromDrawer();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pressBuy(billing);
        // The inherited buy answer ends in the billing error dialog and leaves the user without
        // premium.
        assertEquals("Billing error!", dialogAfter(before));
        assertEquals(Arrays.asList("offline_map_access"), asked);
        assertEquals(0, access());
    }

    @Test
    public void aPurchaseFromTheMainMenusPremiumMakesTheUserPremium() throws Exception {
        install(new PurchasingStore());
        Activity main = TestGuide.firstRun(false);
        shadowOf(TestGuide.app()).clearNextStartedActivities();
        // Clicks the row titled "Premium" in the main screen's center menu rather than the drawer,
        // and does not idle before pressing Buy.
        LinearLayout menu = (LinearLayout) main.findViewById(R.id.main_center_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView title = (TextView) menu.getChildAt(i).findViewById(R.id.main_menu_item_type1_title);
            if (title != null && title.getText().toString().equals("Premium")) {
                menu.getChildAt(i).performClick();
            }
        }
        Activity billing = TestGuide.startNext();
        pressBuy(billing);
        assertEquals(billing.getString(R.string.now_you_have_premium), purchaseReported(billing, "offline_map_access"));
        assertEquals(1, access());
    }

    @Test
    public void fromThePopUpAnOwnedProductIsRestoredAndBuyingAgainSaysAlreadyPremium() throws Exception {
        PurchasingStore store = new PurchasingStore();
        store.owned = "offline_map_access";
        install(store);
        // Reset so that the first run goes on to PopUpActivity, as the next assertion checks.
        MainActivity.popUpShown = false;
        TestGuide.firstRun(false);
        Activity popUp = TestGuide.startNext();
        assertTrue("reached " + popUp, popUp instanceof PopUpActivity);
        LinearLayout rows = (LinearLayout) popUp.findViewById(R.id.pop_up_main);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.pop_up_item_title);
            // Clicks the button of each row whose title begins with the disable-advertising text.
            if (title.getText().toString().startsWith(popUp.getString(R.string.disable_advertising))) {
                rows.getChildAt(i).findViewById(R.id.pop_up_item_button).performClick();
            }
        }
        Activity billing = TestGuide.startNext();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Owning the product is enough: the restore on opening stores 1 before any Buy.
        assertEquals(1, access());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pressBuy(billing);
        assertEquals(billing.getString(R.string.you_already_premium), dialogAfter(before));
    }

    @Test
    public void response7ToTheBuyRequestSaysAlreadyPremium() throws Exception {
        PurchasingStore store = new PurchasingStore();
        // With code 7 the app shows the already-premium message, yet the preference stays 0
        // because no purchase is recorded.
        store.buyResponse = 7;
        install(store);
        Activity billing = openPremiumFromDrawer();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pressBuy(billing);
        assertEquals(billing.getString(R.string.you_already_premium), dialogAfter(before));
        assertEquals(0, access());
    }

    @Test
    public void theRestoreRevokesAStoredPremiumTheStoreDoesNotReport() throws Exception {
        install(new PlayStoreBillingStandIn());
        // A saved 1 that the inherited getPurchases does not back up.
        new MyPreferencesManager(TestGuide.app()).saveIntPreferences("offline_map_access", 1);
        openPremiumFromDrawer();
        // Opening the screen runs the restore, which has overwritten the saved 1 with 0.
        assertEquals(0, access());
    }

    @Test
    public void onlyAPaidResultForTheGuidesProductCounts() throws Exception {
        install(new PurchasingStore());
        Activity billing = openPremiumFromDrawer();
        pressBuy(billing);
        TestGuide.waitFor(() -> shadowOf(billing).getLastIntentSenderRequest() != null);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A cancelled result with response code 1 must give the billing error.
        shadowOf(billing).callOnActivityResult(1001, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("Billing error!", dialogAfter(before));
        // A paid result for a different product id also ends in the billing error, and the user
        // stays without premium.
        assertEquals("Billing error!", purchaseReported(billing, "another_product"));
        assertEquals(0, access());
    }
}
