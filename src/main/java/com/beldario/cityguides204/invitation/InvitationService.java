/*
 * Downloads coupon offers in the background, stores the new ones in CouponsDb and posts a
 * notification that sums them up. onHandleIntent checks the network and builds the request URL
 * from the locale, app id, a launch counter and the user's tourist settings. It loads the category
 * flags into fields and calls fetchInvitations only when the master switch and at least one
 * category are on. fetchInvitations fetches the body and passes it to parseJson and
 * processInvitations, all on onHandleIntent's worker thread. processInvitations filters each
 * coupon through buildCouponValues, which drops duplicates and disabled categories, and
 * saveCoupon, which caps unfavorited rows at maxSavedCoupons. The flags and fromActivity must be
 * set before the response is processed, because the filtering reads them.
 */
package com.beldario.cityguides204.invitation;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.CouponsDb;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class InvitationService extends IntentService {

    final String logTag = "InvitationService";

    /**
     * Текущая версия API
     */
    final String apiVersion = "2";

    String appId;
    MyPreferencesManager prefs;

    String touristStartDate, touristEndDate;
    /**
     * Loaded from preferences in onHandleIntent and read later by isCategoryEnabled while the
     * response is filtered.
     */
    boolean carsEnabled, eventsEnabled, medicineEnabled, travelsEnabled, financeEnabled,
            animalsEnabled, cinemaEnabled, tourismEnabled, clothesEnabled, foodEnabled, beautyEnabled;

    /**
     * Код запроса для PendingIntent
     */
    final int pendingIntentRequestCode = 261334;

    /**
     * A fixed id, so each new notification replaces the one before it instead of stacking.
     */
    final int notificationId = 46411;
    /**
     * Upper bound on non-favorite coupons kept by saveCoupon. Favorites are not counted and are
     * never deleted here.
     */
    final int maxSavedCoupons = 30;
    /**
     * True when the starting intent carried "from_activity". It suppresses only the notification;
     * coupons are still saved.
     */
    boolean fromActivity = false;
    /**
     * Set by saveCoupon and checked in processInvitations to decide whether to notify.
     */
    boolean hasNewInvitations = false;

    public InvitationService() {
        super("InvitationService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so it offers no binder.
        return null;
    }

    /**
     * Увеличиваем значение счетчика запусков приложения и возвращаем результат
     * @return
     */
    private int incrementLaunchCounter() {
        // Reads the stored count, adds one and writes it back. The new value is what gets returned
        // and sent as launchCounter.
        int c = prefs.loadIntPreferences("launch_for_notifications");
        c++;
        prefs.saveIntPreferences("launch_for_notifications", c);
        return c;
    }

    /**
     * Метод формирует ContentValues для данных купона из JSON-объекта
     * @param couponObject
     * @param db
     * @return
     */
    private ContentValues buildCouponValues(Object couponObject, CouponsDb db) {
        org.json.simple.JSONObject obj;
        ContentValues cv = null;

        // Returns null for null input, for anything that is not a JSON object, for a duplicate and
        // for a disabled category; a null result makes the caller skip that coupon.
        if (couponObject != null) {
            cv = new ContentValues();

            try {
                obj = (org.json.simple.JSONObject) couponObject;
            } catch (java.lang.Exception e) {
                return null;
            }

            // Put "свободных" полей
            Object textObject = obj.get("text");
            // Each optional field is copied as its string form only when present, so numeric
            // values such as latitude are also stored as text. An absent key leaves that column
            // out of the values.
            if (textObject != null) {
                cv.put("text", textObject.toString());
            }

            Object serverIdObject = obj.get("server_id");
            if (serverIdObject != null) {
                cv.put("server_id", serverIdObject.toString());
            }

            Object picUrlObject = obj.get("pic_url");
            if (picUrlObject != null) {
                cv.put("pic_url", picUrlObject.toString());
            }

            Object picUrlCropObject = obj.get("pic_url_crop");
            if (picUrlCropObject != null) {
                Log.d(logTag, "picUrlCropObject.toString() = " + picUrlCropObject.toString());
                cv.put("pic_url_crop", picUrlCropObject.toString());
            }

            Object phoneObject = obj.get("phone");
            if (phoneObject != null) {
                cv.put("phone", phoneObject.toString());
            }

            Object nameObject = obj.get("name");
            if (nameObject != null) {
                cv.put("name", nameObject.toString());
            }

            Object latitudeObject = obj.get("latitude");
            if (latitudeObject != null) {
                cv.put("latitude", latitudeObject.toString());
            }

            Object longitudeObject = obj.get("longitude");
            if (longitudeObject != null) {
                cv.put("longitude", longitudeObject.toString());
            }

            Object mapIdObject = obj.get("map_id");
            if (mapIdObject != null) {
                cv.put("map_id", mapIdObject.toString());
            }

            Object iconUrlObject = obj.get("icon_url");
            if (iconUrlObject != null) {
                cv.put("icon_url", iconUrlObject.toString());
            }

            Object codeObject = obj.get("code");
            if (codeObject != null) {
                cv.put("code", codeObject.toString());
            }

            Object siteObject = obj.get("site");
            if (siteObject != null) {
                cv.put("site", siteObject.toString());
            }

            Object couponIdObject = obj.get("coupon_id");
            if (couponIdObject != null) {

                // The duplicate check runs before the id is stored. A coupon without coupon_id is
                // never checked and can be saved again on a later run.
                if (couponExists(couponIdObject.toString(), db)) {
                    Log.d(logTag, "Купон уже в БД");
                    return null;
                }
                cv.put("coupon_id", couponIdObject.toString());
            } // end of couponIdObject != null

            // Не в избранном
            cv.put("is_favorite", false);
            // Insertion time in milliseconds. saveCoupon evicts by this value and
            // InvitationMapActivity sorts by it.
            cv.put("coupon_add_date", Calendar.getInstance().getTimeInMillis());

            // type
            Object typeObject = obj.get("type");
            if (typeObject != null) {
                // The category filter is applied last, so a coupon of a disabled or unknown type
                // is dropped after its other fields were read. A coupon with no type key passes
                // unfiltered.
                if (!isCategoryEnabled(typeObject.toString())) {
                    Log.d(logTag, "У пользователя не отмечена эта категория");
                    return null;
                }
                cv.put("type", typeObject.toString());
            } // end of typeObject != null

        } // end of couponObject != null

        return cv;
    }

    /**
     * Извлекаем название категории для купона
     * @param couponObject
     * @return
     */
    private String getCategoryName(Object couponObject) {
        // Returns the localized label for the coupon's type. It returns "" for null input, a
        // non-object, a missing type or an unknown type.
        String result = "";

        if (couponObject == null) {
            return result;
        }

        org.json.simple.JSONObject obj;

        try {
            obj = (org.json.simple.JSONObject) couponObject;
        } catch (java.lang.Exception e) {
            return result;
        }

        Object typeObject = obj.get("type");
        String typeString = "";
        if (typeObject != null) {
            typeString = typeObject.toString();
        }

        if (typeString.equals("cars")) {
            return getString(R.string.cars);
        } else if (typeString.equals("events")) {
            return getString(R.string.events);
        } else if (typeString.equals("medicine")) {
            return getString(R.string.medicine);
        } else if (typeString.equals("travels")) {
            return getString(R.string.travels);
        } else if (typeString.equals("finance")) {
            return getString(R.string.finance);
        } else if (typeString.equals("animals")) {
            return getString(R.string.animals);
        } else if (typeString.equals("cinema")) {
            return getString(R.string.cinema);
        } else if (typeString.equals("tourism")) {
            return getString(R.string.tourism_in_the_city);
        } else if (typeString.equals("clothes")) {
            return getString(R.string.clothes);
        } else if (typeString.equals("food")) {
            return getString(R.string.food_and_drinks);
        } else if (typeString.equals("beauty")) {
            return getString(R.string.beauty_and_healthy);
        } else {
            return "";
        }
    }

    /**
     * Сохранение купона в БД
     * @param cv
     * @param db
     */
    private void saveCoupon(ContentValues cv, CouponsDb db) {
        // Проверим количество полученных купонов на количество
        SparseArray<HashMap<String, String>> allCoupons = db.select(
                new String[]{"_id"},
                "is_favorite=?",
                new String[]{"0"},
                "coupon_add_date ASC"
        );
        // The query lists unfavorited ids oldest first, so index 0 is the oldest. Example: with 30
        // stored, the oldest is deleted and the new one inserted, which leaves 30. Only one row is
        // removed per call, so a count already above the cap stays above it.
        if (allCoupons.size() >= maxSavedCoupons) {
            db.delete("_id=?", new String[]{allCoupons.get(0).get("_id")});
        }

        // Set before the insert; it marks that this run saved at least one coupon.
        hasNewInvitations = true;

        // Save coupon
        db.insert(cv);
    }

    private void fetchInvitations(String url) {
        Log.d(logTag, "Get new invitation by url = " + url);

        // Runs on onHandleIntent's worker thread: the HTTP call, then parsing and all database
        // work, so the service stops only after the response was handled.
        String result;
        try {
            Response response = new OkHttpClient().newCall(
                    new Request.Builder().url(url).build()
            ).execute();

            // The body is read before the status is checked. Only a successful status keeps it;
            // any other status or an IOException gives null, which is logged below as a network
            // error.
            String body = response.body().string();

            if (response.isSuccessful()) {
                result = body;
            } else {
                result = null;
            }
        } catch (IOException e) {
            result = null;
        }

        if (result != null) {

            Object json = parseJson(result);

            if (json != null) {
                processInvitations(json);
            }

        } else {

            Log.d(logTag, "Network error");
        }
    }

    /**
     * Глобальный метод, который вызывает другие методы для генерации уведомления
     * @param title
     * @param content
     * @param notificationIntent
     */
    private void showNotification(String title, String content, Intent notificationIntent) {
        // FLAG_CANCEL_CURRENT with a fixed request code replaces the earlier pending intent, so a
        // tap always opens InvitationMapActivity with the latest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, pendingIntentRequestCode,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = this.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The info_error title is a fallback that is replaced below when title is not null.
        // Auto-cancel removes the notification once it is tapped.
        builder.setContentIntent(contentIntent)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setTicker(title)
                .setSound(soundUri)
                .setContentTitle(res.getString(R.string.info_error));

        if (title != null) {
            builder.setContentTitle(title);
        }

        if (content != null) {
            builder.setContentText(content);
        }

        Notification notification = builder.build();

        nm.notify(notificationId, notification);
    }

    private boolean couponExists(String couponId, CouponsDb db) {
        // Обязательно проверяем предыдущие купоны на совпадение
        SparseArray<HashMap<String, String>> coupons = db.select(new String[]{"_id"}, "coupon_id=?", new String[]{couponId});

        if (coupons.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Возвращаем нужную иконку для уведомлений
     * @return
     */
    private int getNotificationIcon() {
        // From Lollipop on, status-bar icons are drawn from their alpha channel only, so the
        // silhouette icon is used there. Older versions get the full app icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_silhouette : R.drawable.icon;
    }

    /**
     * Обрабатываем полученные данные
     * @param jsonData
     */
    private void processInvitations(Object jsonData) {
        if (jsonData == null) {
            return;
        }

        org.json.simple.JSONArray mainObject;

        try {
            // The top-level JSON must be an array. An object or any other value ends processing
            // before the database is opened.
            mainObject = (org.json.simple.JSONArray) jsonData;
        } catch (java.lang.Exception e) {
            return;
        }

        CouponsDb db = new CouponsDb(this);

        if (!db.isDatabaseOpen()) {
            db.openDatabase();
        }

        String categoryString = "";
        int savedCoupons = 0;

        for (int i = 0; i < mainObject.size(); i++) {
            Object couponObject = mainObject.get(i);

            // Формируем ContentValues для сохранения в БД
            ContentValues cv = buildCouponValues(couponObject, db);
            // Only coupons that pass buildCouponValues are counted, saved and add their label to
            // the notification text.
            if (cv != null) {
                String categoryName = getCategoryName(couponObject);
                // contains("") is always true, so empty labels are never appended. The check also
                // matches substrings, so a label already contained in the string is skipped.
                // Example: types cars, food, cars yield " <cars label> <food label>" with a
                // leading space.
                if (!categoryString.contains(categoryName)) {
                    categoryString += " " + categoryName;
                }

                savedCoupons++;
                saveCoupon(cv, db);

            } // end of cv != null

        } // end of for

        // Закрываем ресурсы
        db.closeDatabase();

        // Уведомляем пользователя о полученных купонах
        if (hasNewInvitations && !fromActivity) {
            // Notifies only when at least one coupon was saved and the service was not started
            // from an activity. The title carries the saved count, so three saved coupons give
            // "<new_offers> (3)".
            Intent notificationIntent = new Intent(this, InvitationMapActivity.class);
            showNotification(getString(R.string.new_offers) + " (" + savedCoupons + ")", categoryString, notificationIntent);
        }
    }

    /**
     * Метод проверяет настройки, выбрал ли пользователь какую-либо категорию
     * @param category
     * @return
     */
    private boolean isCategoryEnabled(String category) {
        // True only for one of the eleven known type names whose flag was loaded as on; any other
        // string returns false.
        if (category.equals("cars") && carsEnabled) {
            return true;
        } else if (category.equals("events") && eventsEnabled) {
            return true;
        } else if (category.equals("medicine") && medicineEnabled) {
            return true;
        } else if (category.equals("travels") && travelsEnabled) {
            return true;
        } else if (category.equals("finance") && financeEnabled) {
            return true;
        } else if (category.equals("animals") && animalsEnabled) {
            return true;
        } else if (category.equals("cinema") && cinemaEnabled) {
            return true;
        } else if (category.equals("tourism") && tourismEnabled) {
            return true;
        } else if (category.equals("clothes") && clothesEnabled) {
            return true;
        } else if (category.equals("food") && foodEnabled) {
            return true;
        } else if (category.equals("beauty") && beautyEnabled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the parsed value, or null for null input or malformed text, so callers only need a
     * null check.
     */
    final Object parseJson(String jsonString) {
        Object o = null;

        if (jsonString != null) {
            org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();

            try {
                o = parser.parse(jsonString);
            } catch (org.json.simple.parser.ParseException e) {
                // IGNORE
            }
        }

        return o;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // if no network is available networkInfo will be null
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Tests only that an active network exists, not that the server can be reached. A failed
        // request later shows up as a null result in fetchInvitations.
        return networkInfo != null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(logTag, "Start service");

        // если нет сети, то и запрос не делаем
        if (!isNetworkAvailable()) {
            return;
        }

        prefs = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        // Counted after the network check passes but before the switch and category checks, so
        // runs that send no request still raise the counter.
        int launchCounter = incrementLaunchCounter();

        String lang = Locale.getDefault().getLanguage();
        String url = "http://api.example/api.php?action=invitation" +
                "&lang=" + lang +
                "&appId=" + appId +
                "&launchCounter=" + launchCounter +
                "&version=" + apiVersion;

        // Check if there is user status filter
        touristStartDate = prefs.loadStringPreferences("tourist_with_date_start_date");
        touristEndDate = prefs.loadStringPreferences("tourist_with_date_end_date");
        int touristStatus = prefs.loadIntPreferences("user_status_tourist_or_not");

        // Status mapping: 0 or 3 sends all, 1 or 4 sends tourist and 2 sends resident. Any other
        // value adds no userStatus parameter.
        if (touristStatus == 0 || touristStatus == 3) {
            url += "&userStatus=all";
        }
        if (touristStatus == 1 || touristStatus == 4) {
            url += "&userStatus=tourist";
        }
        if (touristStatus == 2) {
            url += "&userStatus=resident";
        }

        // Dates are appended only when both are non-empty; a single date is never sent.
        if (!touristStartDate.equals("") && !touristEndDate.equals("")) {
            url += "&startDate=" + touristStartDate + "&endDate=" + touristEndDate;
        }

        carsEnabled = prefs.loadBooleanPreferences("invitation_cars");
        eventsEnabled = prefs.loadBooleanPreferences("invitation_events");
        medicineEnabled = prefs.loadBooleanPreferences("invitation_medicine");
        travelsEnabled = prefs.loadBooleanPreferences("invitation_travels");
        financeEnabled = prefs.loadBooleanPreferences("invitation_finance");
        animalsEnabled = prefs.loadBooleanPreferences("invitation_animals");
        cinemaEnabled = prefs.loadBooleanPreferences("invitation_cinema");
        tourismEnabled = prefs.loadBooleanPreferences("invitation_tourism");
        clothesEnabled = prefs.loadBooleanPreferences("invitation_clothes");
        foodEnabled = prefs.loadBooleanPreferences("invitation_food");
        beautyEnabled = prefs.loadBooleanPreferences("invitation_beauty");
        boolean invitationSwitchEnabled = prefs.loadBooleanPreferences("invitation_switch");
        fromActivity = intent.getBooleanExtra("from_activity", false);

        // Requires the master switch and at least one category. Otherwise no request is made and
        // the database is left unchanged.
        if (invitationSwitchEnabled &&
                (carsEnabled || eventsEnabled || medicineEnabled || travelsEnabled || financeEnabled ||
                        animalsEnabled || cinemaEnabled || tourismEnabled || clothesEnabled || foodEnabled ||
                        beautyEnabled
                )
                ) {
            fetchInvitations(url);
        }
    }
}
