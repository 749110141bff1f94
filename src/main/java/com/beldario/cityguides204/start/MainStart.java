/*
 * A launcher activity that only routes. It goes straight to MainActivity when a database hash is
 * stored and no update is flagged. Otherwise it opens StartActivity with is_need_easymap_activity
 * set, and schedules a next-day task whenever no hash is stored. It finishes immediately, so it
 * never stays in the back stack.
 */
package com.beldario.cityguides204.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.notifications.AlarmScheduler;

public class MainStart extends Activity {

    final String LOG_TAG = "MainStart";
    MyPreferencesManager myPreferencesManager;

    /**
     * Both conditions must hold. For example, hash "abc" with is_db_need_update 1 returns false,
     * and so does a blank hash with the flag at 0.
     */
    private boolean isParamsDownloaded(String hashInSettings) {
        int isDbNeedUpdateInSettings = myPreferencesManager.loadIntPreferences("is_db_need_update");

        return !hashInSettings.equals("") && isDbNeedUpdateInSettings == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPreferencesManager = new MyPreferencesManager(this);

        Settings settings = new Settings();
        String appId = settings.getAppId(this);
        String sqLiteHashName = "sqlite_hash_" + appId;
        String hashInSettings = myPreferencesManager.loadStringPreferences(sqLiteHashName);
        if (hashInSettings.equals("")){
            AlarmScheduler alarmScheduler = new AlarmScheduler(this);
            alarmScheduler.scheduleNextDayTask();
        }

        if (isParamsDownloaded(hashInSettings)) {
            startActivity(new Intent(MainStart.this, MainActivity.class));
        } else {
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("is_need_easymap_activity", true);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "on Resume");
    }
}
