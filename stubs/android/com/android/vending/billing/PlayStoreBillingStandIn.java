/*
 * Stand-in for the Play Store's billing service (bound with action
 * com.android.vending.billing.InAppBillingService.BIND, package com.android.vending): the user owns
 * nothing and every purchase ends unpaid (user cancelled). Under Robolectric a test hands an instance
 * to the app through ShadowApplication.setComponentNameAndServiceForBindServiceForIntent; to report
 * a purchase a test subclasses it and overrides getPurchases / getBuyIntent.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Ignores its arguments, where the real service may answer BILLING_UNAVAILABLE.
        return BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Map<String, String> detail = new HashMap<String, String>();
            // Echoes each requested SKU with an empty price, where the real service leaves out
            // unknown SKUs.
            detail.put("productId", sku);
            detail.put("type", type);
            detail.put("price", "");
            details.add(new JSONObject(detail).toString());
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // Gives no BUY_INTENT, where the real service answers OK with one.
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Fails for every token, even a purchased one.
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
