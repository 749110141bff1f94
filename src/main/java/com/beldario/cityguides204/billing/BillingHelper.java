/*
 * Runs the in-app purchase of offline map access through the Play Store billing service, version 3
 * of its API. The constructor binds the service, and the connection callbacks keep mService up to
 * date. queryIsUserPremium reads owned purchases into isPremium and the "offline_map_access"
 * preference. showBuyAlert and buyPressed lead to startBuy, which launches the purchase screen
 * with request code 1001. The host activity must pass that result to activityGetResult, which
 * grants premium. The context has to be an Activity, because dialogs, analytics and purchase
 * launches cast it. isFinishByCancel decides whether closing a dialog finishes that activity.
 */
package com.beldario.cityguides204.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.app.PendingIntent;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.analytics.GuideTracker;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.SuperMapActivity;
import com.beldario.cityguides204.sale.SaleActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    final String LOG_TAG = "BillingHelper";

    /**
     * SKU
     */
    String SKU = "offline_map_access";
    /**
     * Owning or buying either this SKU or SKU above counts as premium.
     */
    String SKU_SALE = "offline_map_access_sale";

    /**
     * Control premium flags
     */
    boolean isPremium = false;
    MyPreferencesManager myPreferencesManager;
    /**
     * When true, dismissing any dialog from this helper finishes the host activity.
     */
    boolean isFinishByCancel = false;

    /**
     * GA info
     */
    String from = "";

    /**
     * In App Billing v3
     */
    public IInAppBillingService mService;
    public ServiceConnection mServiceConn;
    Context context;

    public BillingHelper(Context _context, boolean _isFinishByCancel, String _from) {

        from = _from;
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        context = _context;
        isFinishByCancel = _isFinishByCancel;

        myPreferencesManager = new MyPreferencesManager(context);

        // The explicit package restricts the bind intent to the Play Store app, as Android
        // requires for binding services with action intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed. The connection arrives later on the main
        // thread, not during this call.
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    final void billingErrorAlert(String label) {

        GuideTracker guideTracker = new GuideTracker((Activity) context);
        Tracker tracker = guideTracker.getTracker();
        // The label becomes the event action, for example "Invalid SKU", so error causes can be
        // told apart.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("billing error")
                .setAction(label)
                .setLabel("load")
                .build());

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("Billing error!");
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if(isFinishByCancel) ((Activity) context).finish();
            }
        });
        dialog.show();
    }

    final void userAlreadyOwnerAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(context.getString(R.string.you_already_premium));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if(isFinishByCancel) ((Activity) context).finish();
            }
        });
        dialog.show();
    }

    public void activityGetResult(int resultCode, Intent data) {
        // The data intent must not be null, since its extras are read at once.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // -1 is Activity.RESULT_OK. A cancelled purchase (resultCode 0) or missing purchase data
        // ends in the "Invalid code" error.
        if (resultCode == -1 && purchaseData != null) {
            try {
                JSONObject jo = new JSONObject(purchaseData);
                // getString throws JSONException when productId is absent, which leads to the
                // "JSONException" error below.
                String sku = jo.getString("productId");

                if (sku != null && (sku.equals(SKU) || sku.equals(SKU_SALE))) {

                    // Only the three activity types that have sendEvent get the "end buy" and
                    // "activation" events. Other hosts skip analytics but still get premium.
                    if (context instanceof BillingActivity) {
                        ((BillingActivity)context).sendEvent("buy", from, "end buy");
                        ((BillingActivity)context).sendEvent("activation", "buy", "load");
                    }
                    if (context instanceof SaleActivity) {
                        ((SaleActivity)context).sendEvent("buy", from, "end buy");
                        ((SaleActivity)context).sendEvent("activation", "buy", "load");
                    }
                    if (context instanceof SuperMapActivity) {
                        ((SuperMapActivity)context).sendEvent("buy", from, "end buy");
                        ((SuperMapActivity)context).sendEvent("activation", "buy", "load");
                    }

                    // The stored 1 keeps premium for later sessions. isPremium covers this
                    // helper's own checks.
                    myPreferencesManager.saveIntPreferences("offline_map_access", 1);
                    isPremium = true;

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setMessage(context.getString(R.string.now_you_have_premium));
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            // OK closes the activity only when the helper was built with
                            // finish-on-cancel.
                            if(isFinishByCancel) ((Activity) context).finish();
                        }
                    });
                    dialog.show();
                } else {
                    billingErrorAlert("Invalid SKU");
                }
            } catch (JSONException e) {
                billingErrorAlert("JSONException");
            }
        } else {
            billingErrorAlert("Invalid code");
        }
    }

    public void buyPressed(boolean isSale) {
        // Relies on the cached flag, which is only as current as the last query or purchase.
        if (isPremium) {
            userAlreadyOwnerAlert();
        } else {
            startBuy(isSale);
        }
    }

    public boolean isAccessToOfflineMapPaid() {
        String mapPrefAsString         = myPreferencesManager.loadStringPreferences("is_offline_map_paid");
        String startDefaultLanguage    = myPreferencesManager.loadStringPreferences("start_default_language");
        String nowLanguage             = Locale.getDefault().getLanguage();

        // Example: stored "1", start language "en" and device language "de" give true, so the
        // offline map is offered. With device language "en", or stored "0", the result is false.
        return !mapPrefAsString.equals("0") && !startDefaultLanguage.equals(nowLanguage);
    }


    public void makeNetworkQuery() {
        // The Handler attaches to the calling thread's Looper, so this must be called from a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The return value is dropped. The effect is the update of isPremium and the
                // stored preference.
                queryIsUserPremium(null);
            }
        }, 1000);
    }

    public boolean queryIsUserPremium(AlertDialog progressDialog) {
        try {
            if (mService != null) {
                // Asks for owned in-app items with API version 3 and no continuation token, so
                // only the first page of purchases is read.
                Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
                // A response code of 0 means OK. Any other code, or a null mService, leaves
                // isPremium unchanged, and that cached value is returned at the end.
                if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> purchaseDataList = null;
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    if (purchaseDataList == null) {
                        Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (ownedSkus == null) {
                        Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        // The two lists are parallel, so index i in the data list matches index i
                        // in the SKU list.
                        for (int i = 0; i < purchaseDataList.size(); i++) {
                            String sku = ownedSkus.get(i);
                            if (sku != null && (sku.equals(SKU) || sku.equals(SKU_SALE))) {

                                myPreferencesManager.saveIntPreferences("offline_map_access", 1);
                                isPremium = true;

                                Log.d(LOG_TAG, "User is premium");

                                // The optional progress dialog is dismissed only on the premium
                                // path.
                                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                                return isPremium;
                            }
                        }
                        // No owned item matched, so premium is stored as 0. This clears an earlier
                        // grant if the purchase is gone.
                        myPreferencesManager.saveIntPreferences("offline_map_access", 0);
                        isPremium = false;
                    }
                }
            }
        } catch (RemoteException e) {
            Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();
            // A failed remote call reports false without changing the cached flag.
            return false;
        }
        return isPremium;
    }

    public void showBuyAlert() {
        // Only BillingActivity records the "show alert" event.
        if (context instanceof BillingActivity) {
            ((BillingActivity) context).sendEvent("buy", from, "show alert");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String alertText = context.getString(R.string.but_premium_you_will_get);

        if (isAccessToOfflineMapPaid()) {
            // Example: the base text "X" becomes "X, offline map." when the offline map is a paid
            // feature. Otherwise it becomes "X.".
            alertText += ", " + context.getString(R.string.map_offline_map).toLowerCase();
        }

        alertText += ".";

        builder.setMessage(alertText);
        builder.setPositiveButton(context.getString(R.string.buy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (isPremium) {
                    userAlreadyOwnerAlert();
                } else {
                    startBuy(false);
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //Cancel, so finish the activity if requested
                if(isFinishByCancel) ((Activity) context).finish();
            }
        });
        // Back and outside taps cannot close the dialog, so closing it (and finishing through
        // isFinishByCancel) goes only through its buttons.
        builder.setCancelable(false);
        builder.show();
    }

    public void startBuy(final boolean isSale) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            //result
            private int ERROR = 0;
            private int SUCCESS = 1;
            private int ALREADY_PREMIUM = 2;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // The sale flag only chooses which of the two premium SKUs to buy.
                    String sku = isSale?SKU_SALE:SKU;

                    Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                    // 0 means OK and 7 means the item is already owned, following the billing
                    // API's response codes.
                    int buyResponse = buyIntentBundle.getInt("RESPONSE_CODE");

                    if (buyResponse == 0) {
                        // Launches the Play purchase screen. Request code 1001 is what the host's
                        // onActivityResult checks before calling activityGetResult.
                        PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        ((Activity) context).startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
                    } else if (buyResponse == 7) {
                        return ALREADY_PREMIUM;
                    } else {
                        return ERROR;
                    }
                } catch (RemoteException e) {
                    Log.d(LOG_TAG, "RemoteException");
                    return ERROR;
                } catch (IntentSender.SendIntentException e) {
                    Log.d(LOG_TAG, "SendIntentException");
                    return ERROR;

                } catch (Exception e) {
                    // Any other exception also counts as ERROR. This includes the
                    // NullPointerException thrown while mService is still null.
                    return ERROR;
                }
                return SUCCESS;
            }
            @Override
            protected void onPostExecute(Integer typeError) {
                if (typeError == SUCCESS) {

                    // Success here only means the purchase screen opened. The actual result
                    // arrives later through activityGetResult.
                    Log.d(LOG_TAG, "Billing is success");

                } else if (typeError == ERROR) {

                    billingErrorAlert("Invalid buy");

                } else {

                    // The only remaining value is ALREADY_PREMIUM, so the user sees the
                    // already-owner message.
                    userAlreadyOwnerAlert();
                }
            }

            @Override
            protected void onPreExecute() {
                //Need for Analytics
                if(context instanceof BillingActivity)
                    ((BillingActivity)context).sendEvent("buy", from, "start buy");
                if(context instanceof SaleActivity)
                    ((SaleActivity)context).sendEvent("buy", from, "start buy");
                if (context instanceof SuperMapActivity)
                    ((SuperMapActivity)context).sendEvent("buy", from, "start buy");
            }
        };

        // From API 11, execute() runs tasks one after another on a shared queue. The thread pool
        // lets this task run without waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else{
            task.execute();
        }
    }
}
