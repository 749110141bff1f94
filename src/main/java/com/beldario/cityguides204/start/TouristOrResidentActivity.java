/*
 * First-run screen that asks whether the user is a tourist, a resident or neither. Each button
 * writes a fixed on/off pattern to the same eleven invitation_* preferences and stores status 1, 2
 * or 3. It then marks invitations as set and switched on, schedules the next-day alarm and closes
 * the screen. A tourist with no saved start date is sent on to TouristWithDateActivity. onResume
 * recolors and retitles the action bar each time the screen is shown.
 */
package com.beldario.cityguides204.start;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.notifications.AlarmScheduler;

public class TouristOrResidentActivity extends AppCompatActivity {
    final String LOG_TAG = "TouristOrResident";
    /**
     * Only the tourist button sets this, and it does so before setUserStatus, which reads it
     * through startNextActivity.
     */
    boolean isTourist;
    MyPreferencesManager myPreferencesManager;

    public TouristOrResidentActivity() {
        this.isTourist = false;
    }

    /**
     * Status 3 turns all eleven categories on; it matches the resident pattern except that tourism
     * is also on.
     */
    final void setOther(){
        myPreferencesManager.saveBooleanPreferences("invitation_cars", true);
        myPreferencesManager.saveBooleanPreferences("invitation_events", true);
        myPreferencesManager.saveBooleanPreferences("invitation_medicine", true);
        myPreferencesManager.saveBooleanPreferences("invitation_travels", true);
        myPreferencesManager.saveBooleanPreferences("invitation_finance", true);
        myPreferencesManager.saveBooleanPreferences("invitation_animals", true);
        myPreferencesManager.saveBooleanPreferences("invitation_cinema", true);
        myPreferencesManager.saveBooleanPreferences("invitation_tourism", true);
        myPreferencesManager.saveBooleanPreferences("invitation_clothes", true);
        myPreferencesManager.saveBooleanPreferences("invitation_food", true);
        myPreferencesManager.saveBooleanPreferences("invitation_beauty", true);
    }

    /**
     * Status 2 turns every category on except tourism.
     */
    final void setResidentNotification() {
        // для местного
        myPreferencesManager.saveBooleanPreferences("invitation_cars", true);
        myPreferencesManager.saveBooleanPreferences("invitation_events", true);
        myPreferencesManager.saveBooleanPreferences("invitation_medicine", true);
        myPreferencesManager.saveBooleanPreferences("invitation_travels", true);
        myPreferencesManager.saveBooleanPreferences("invitation_finance", true);
        myPreferencesManager.saveBooleanPreferences("invitation_animals", true);
        myPreferencesManager.saveBooleanPreferences("invitation_cinema", true);
        myPreferencesManager.saveBooleanPreferences("invitation_tourism", false);
        myPreferencesManager.saveBooleanPreferences("invitation_clothes", true);
        myPreferencesManager.saveBooleanPreferences("invitation_food", true);
        myPreferencesManager.saveBooleanPreferences("invitation_beauty", true);
    }

    /**
     * Status 1 turns on only events, travels, tourism and food; the other seven are off.
     */
    final void setTouristNotification() {
        // для туриста
        myPreferencesManager.saveBooleanPreferences("invitation_cars", false);
        myPreferencesManager.saveBooleanPreferences("invitation_events", true);
        myPreferencesManager.saveBooleanPreferences("invitation_medicine", false);
        myPreferencesManager.saveBooleanPreferences("invitation_travels", true);
        myPreferencesManager.saveBooleanPreferences("invitation_finance", false);
        myPreferencesManager.saveBooleanPreferences("invitation_animals", false);
        myPreferencesManager.saveBooleanPreferences("invitation_cinema", false);
        myPreferencesManager.saveBooleanPreferences("invitation_tourism", true);
        myPreferencesManager.saveBooleanPreferences("invitation_clothes", false);
        myPreferencesManager.saveBooleanPreferences("invitation_food", true);
        myPreferencesManager.saveBooleanPreferences("invitation_beauty", false);
    }

    /**
     * Preferences and the alarm are saved before finish. finish only marks the activity for
     * closing and does not return early, so startNextActivity still runs afterwards.
     */
    final void setUserStatus(int userStatus) {
        myPreferencesManager.saveIntPreferences("user_status_tourist_or_not", userStatus);
        myPreferencesManager.saveBooleanPreferences("is_invitation_set", true);
        myPreferencesManager.saveBooleanPreferences("invitation_switch", true);
        startTimer();

        finish();

        startNextActivity();
    }

    private void startNextActivity() {
        // For example, the tourist button with an empty saved start date opens
        // TouristWithDateActivity. The resident or other button, or any saved date, opens nothing
        // further, and the screen just closes.
        if (myPreferencesManager.loadStringPreferences("tourist_with_date_start_date").equals("") && isTourist) {
            Intent intent = new Intent(this, TouristWithDateActivity.class);
            startActivity(intent);
        }
    }

    private void startTimer() {
        AlarmScheduler alarmScheduler = new AlarmScheduler(this);
        alarmScheduler.scheduleNextDayTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the click listeners are attached, since every button handler writes
        // through it.
        myPreferencesManager = new MyPreferencesManager(this);

        setContentView(R.layout.tourist_or_not);

        Button tourist = (Button) findViewById(R.id.tourist_or_not_tourist_button);
        tourist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before setUserStatus(1), because that call reads the flag through
                // startNextActivity.
                isTourist = true;
                setTouristNotification();
                setUserStatus(1);
            }
        });

        Button resident = (Button) findViewById(R.id.tourist_or_not_tourist_resident_button);
        resident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isTourist stays false here, so no follow-up screen opens.
                setResidentNotification();
                setUserStatus(2);
            }
        });

        Button other = (Button) findViewById(R.id.tourist_or_not_tourist_other_button);
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOther();
                setUserStatus(3);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = getSupportActionBar();

        // Created on every resume, so the bar takes whatever color TitleColorManager gives at that
        // moment.
        TitleColorManager titleColorManager = new TitleColorManager(this);

        // Without an action bar, or on versions below HONEYCOMB, neither the color nor the title
        // is changed.
        if (actionBar != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            actionBar.setBackgroundDrawable(new ColorDrawable(titleColorManager.getTitleColor()));
            actionBar.setTitle(getString(R.string.how_are_you));
        }

    }
}
