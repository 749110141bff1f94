/*
 * Lets the user pick which coupon categories to receive and turn the coupon feature on or off. The
 * choices are stored under the preference keys InvitationService reads. The screen is reached as a
 * first-run step or from the coupons menu with "from_settings". On the first-run path, later
 * openings go straight to the map once "is_invitation_set" is saved. The Next button saves the
 * checkboxes, schedules the next-day task through AlarmScheduler, and then either finishes or
 * opens EasyMapActivity. The checkbox fields are assigned only when the layout is shown, which is
 * also the only case where the button that saves them exists.
 */
package com.beldario.cityguides204.invitation;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.map_module.easymap.EasyMapActivity;
import com.beldario.cityguides204.notifications.AlarmScheduler;

public class NotificationSettingsActivity extends AppCompatActivity {

    final String logTag = "NotificationSettingsActivity";
    CheckBox carsCheckBox, eventsCheckBox, medicineCheckBox, travelsCheckBox, financeCheckBox,
            animalsCheckBox, cinemaCheckBox, tourismCheckBox, clothesCheckBox, foodCheckBox,
            beautyCheckBox;
    /**
     * Created in code and only on Honeycomb and later. It is null below that, so every use checks
     * for null.
     */
    Switch invitationSwitch;
    MyPreferencesManager prefs;
    /**
     * True when opened from the coupons menu. In that case Next finishes back to the caller
     * instead of opening the map.
     */
    boolean fromSettings = false;

    private void loadCheckboxes() {
        // Before the first save nothing is restored, so the checkboxes keep their layout defaults
        // and the switch stays on.
        boolean isInvitationSet = prefs.loadBooleanPreferences("is_invitation_set");

        if (isInvitationSet) {
            boolean carsEnabled = prefs.loadBooleanPreferences("invitation_cars");
            boolean eventsEnabled = prefs.loadBooleanPreferences("invitation_events");
            boolean medicineEnabled = prefs.loadBooleanPreferences("invitation_medicine");
            boolean travelsEnabled = prefs.loadBooleanPreferences("invitation_travels");
            boolean financeEnabled = prefs.loadBooleanPreferences("invitation_finance");
            boolean animalsEnabled = prefs.loadBooleanPreferences("invitation_animals");
            boolean cinemaEnabled = prefs.loadBooleanPreferences("invitation_cinema");
            boolean tourismEnabled = prefs.loadBooleanPreferences("invitation_tourism");
            boolean clothesEnabled = prefs.loadBooleanPreferences("invitation_clothes");
            boolean foodEnabled = prefs.loadBooleanPreferences("invitation_food");
            boolean beautyEnabled = prefs.loadBooleanPreferences("invitation_beauty");
            boolean invitationEnabled = prefs.loadBooleanPreferences("invitation_switch");

            carsCheckBox.setChecked(carsEnabled);
            eventsCheckBox.setChecked(eventsEnabled);
            medicineCheckBox.setChecked(medicineEnabled);
            travelsCheckBox.setChecked(travelsEnabled);
            financeCheckBox.setChecked(financeEnabled);
            animalsCheckBox.setChecked(animalsEnabled);
            cinemaCheckBox.setChecked(cinemaEnabled);
            tourismCheckBox.setChecked(tourismEnabled);
            clothesCheckBox.setChecked(clothesEnabled);
            foodCheckBox.setChecked(foodEnabled);
            beautyCheckBox.setChecked(beautyEnabled);

            if (invitationSwitch != null) {
                invitationSwitch.setChecked(invitationEnabled);
            }
        }
    }

    /**
     * Only schedules the next-day task through AlarmScheduler; no other screen is opened here.
     */
    final void scheduleNextDayTask() {
        AlarmScheduler scheduler = new AlarmScheduler(this);
        scheduler.scheduleNextDayTask();
    }

    /**
     * Writes every checkbox state even when the switch is off, so category choices survive. The
     * service checks the switch separately.
     */
    final void saveCheckboxes() {
        boolean carsEnabled = carsCheckBox.isChecked();
        boolean eventsEnabled = eventsCheckBox.isChecked();
        boolean medicineEnabled = medicineCheckBox.isChecked();
        boolean travelsEnabled = travelsCheckBox.isChecked();
        boolean financeEnabled = financeCheckBox.isChecked();
        boolean animalsEnabled = animalsCheckBox.isChecked();
        boolean cinemaEnabled = cinemaCheckBox.isChecked();
        boolean tourismEnabled = tourismCheckBox.isChecked();
        boolean clothesEnabled = clothesCheckBox.isChecked();
        boolean foodEnabled = foodCheckBox.isChecked();
        boolean beautyEnabled = beautyCheckBox.isChecked();

        prefs.saveBooleanPreferences("invitation_cars", carsEnabled);
        prefs.saveBooleanPreferences("invitation_events", eventsEnabled);
        prefs.saveBooleanPreferences("invitation_medicine", medicineEnabled);
        prefs.saveBooleanPreferences("invitation_travels", travelsEnabled);
        prefs.saveBooleanPreferences("invitation_finance", financeEnabled);
        prefs.saveBooleanPreferences("invitation_animals", animalsEnabled);
        prefs.saveBooleanPreferences("invitation_cinema", cinemaEnabled);
        prefs.saveBooleanPreferences("invitation_tourism", tourismEnabled);
        prefs.saveBooleanPreferences("invitation_clothes", clothesEnabled);
        prefs.saveBooleanPreferences("invitation_food", foodEnabled);
        prefs.saveBooleanPreferences("invitation_beauty", beautyEnabled);

        // Below Honeycomb there is no switch, so "invitation_switch" is not written here and keeps
        // whatever value was stored before.
        if (invitationSwitch != null) {
            prefs.saveBooleanPreferences("invitation_switch", invitationSwitch.isChecked());
        }

        // Set last. From now on, opening this screen without "from_settings" skips straight to the
        // map.
        prefs.saveBooleanPreferences("is_invitation_set", true);
    }

    final void finishOrOpenMap() {
        // From settings, finish returns to the previous screen. Otherwise the map is started with
        // the "map_trigger" extra, and this activity is not finished on that path.
        if (fromSettings) {
            finish();
        } else {
            Intent intent = new Intent(this, EasyMapActivity.class);
            intent.putExtra("map_trigger", "online_map");
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new MyPreferencesManager(this);
        fromSettings = getIntent().getBooleanExtra("from_settings", false);

        boolean isInvitationSet = prefs.loadBooleanPreferences("is_invitation_set");

        // The already-configured first-run path opens the map without inflating the layout, so the
        // checkbox fields and the switch stay null on that path; this screen then finishes, so back
        // from the map leaves no blank screen.
        if (isInvitationSet && !fromSettings) {
            finishOrOpenMap();
            finish();
        } else {
            setContentView(R.layout.invitation_notification);

            // Подправим цвет кнопки для перехода на следующий экран
            Button nextButton = (Button) findViewById(R.id.invitation_next_button);
            TitleColorManager colorManager = new TitleColorManager(this);
            nextButton.setBackgroundColor(colorManager.getTitleColor());

            // Preferences are written before the screen changes, so the next screen and the
            // service see the new choices.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Чекбоксы
                    saveCheckboxes();

                    // Настройка уведомлений
                    scheduleNextDayTask();

                    // Переход на следующий экран
                    finishOrOpenMap();
                }
            });

            // Declared final so the switch listener can show or hide the checkbox group.
            final LinearLayout layout = (LinearLayout) findViewById(R.id.invitation_notification_checkboxes);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.invitation_for_switch);
                invitationSwitch = new Switch(this);
                // Checked before the listener is attached, so this first state sets no label and
                // the checkboxes stay visible. The label and visibility update only on a later
                // change, for example when loadCheckboxes restores off, which shows "no" and hides
                // the checkboxes.
                invitationSwitch.setChecked(true);
                linearLayout.addView(invitationSwitch);

                invitationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            invitationSwitch.setText(getString(R.string.default_yes));
                            layout.setVisibility(View.VISIBLE);
                        } else {
                            invitationSwitch.setText(getString(R.string.default_no));
                            layout.setVisibility(View.GONE);
                        }
                    }
                });
            }

            carsCheckBox = (CheckBox) findViewById(R.id.invitation_cars);
            eventsCheckBox = (CheckBox) findViewById(R.id.invitation_events);
            medicineCheckBox = (CheckBox) findViewById(R.id.invitation_medicine);
            travelsCheckBox = (CheckBox) findViewById(R.id.invitation_travels);
            financeCheckBox = (CheckBox) findViewById(R.id.invitation_finance);
            animalsCheckBox = (CheckBox) findViewById(R.id.invitation_animals);
            cinemaCheckBox = (CheckBox) findViewById(R.id.invitation_cinema);
            tourismCheckBox = (CheckBox) findViewById(R.id.invitation_tourism);
            clothesCheckBox = (CheckBox) findViewById(R.id.invitation_clothes);
            foodCheckBox = (CheckBox) findViewById(R.id.invitation_food);
            beautyCheckBox = (CheckBox) findViewById(R.id.invitation_beauty);

            // Загрузка сохраненных значений
            loadCheckboxes();

        } // end of else
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar ab = getSupportActionBar();
        TitleColorManager colorManager = new TitleColorManager(this);

        // Tints the action bar on each resume with the same title color as the Next button, on
        // Honeycomb and later only.
        if (ab != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ColorDrawable colorDrawable = new ColorDrawable(colorManager.getTitleColor());
            ab.setBackgroundDrawable(colorDrawable);
        }
    }
}
