/*
 * Lets the user pick a travel start date and end date. Each date is stored as yyyy-MM-dd text in
 * preferences under its own key as soon as it is picked, and shown on its button as day, short
 * month name and year. Both date buttons share one Calendar field. Each click resets it to a
 * default (today for the start, one month ahead for the end), overlays any date already chosen,
 * and seeds the picker from it. The label methods then parse the stored text back into that same
 * Calendar. The next button accepts the pair only when both are set, both parse and the start is
 * not after the end; it then records a status value and closes, while skip closes without it.
 */
package com.beldario.cityguides204.start;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.MyPreferencesManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TouristWithDateActivity extends AppCompatActivity {

    final String LOG_TAG = "TouristWithDateActivity";
    Button startDateBtn;
    Button endDateBtn;
    /**
     * startDate and endDate hold the chosen dates as yyyy-MM-dd text. The empty string means
     * nothing has been chosen yet, and the OK handlers and the next button test for exactly that.
     */
    String startDate = "";
    String endDate = "";
    MyPreferencesManager myPreferencesManager;
    /**
     * Shared by both click handlers and both label methods. It is assigned only inside the date
     * button click handlers, so setStartDate and setEndDate rely on a click having run first. That
     * holds here because only the picker callbacks call them.
     */
    Calendar calendar;

    /**
     * Overwrites the shared calendar with the given yyyy-MM-dd text, with the time of day at
     * midnight in the default zone. An empty string leaves the calendar untouched. Text that fails
     * to parse also leaves it untouched and goes to setError.
     */
    final void parseCalendar(String date) {
        if (!date.equals("")) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                java.util.Date d = df.parse(date);
                calendar.setTime(d);
            } catch (ParseException e) {
                setError();
            }
        }
    }

    /**
     * Parses endDate into the shared calendar first, so the label reflects the stored value rather
     * than whatever the calendar held before. Month index 2, day 7 gives "7 Mar" followed by the
     * year in an English default locale.
     */
    final void setEndDate() {
        parseCalendar(endDate);
        String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        String dateStr = calendar.get(Calendar.DAY_OF_MONTH) +
                " " + month + " " + calendar.get(Calendar.YEAR);
        endDateBtn.setText(dateStr);
    }
    final void setError() {

    }
    /**
     * Builds endDate from picker values. The month arrives zero-based, so one is added, and month
     * and day are padded to two digits. For example, monthOfYear 2 and dayOfMonth 7 give "-03-07"
     * after the year. The year itself is not padded.
     */
    final void setFormattedEndDate(int year, int monthOfYear, int dayOfMonth) {
        String month = String.valueOf(monthOfYear + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String day = String.valueOf(dayOfMonth);
        if (day.length() == 1) {
            day = "0" + day;
        }
        endDate = year + "-" + month + "-" + day;
    }
    /**
     * Same construction as setFormattedEndDate, writing startDate instead.
     */
    final void setFormattedStartDate(int year, int monthOfYear, int dayOfMonth) {
        String month = String.valueOf(monthOfYear + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String day = String.valueOf(dayOfMonth);
        if (day.length() == 1) {
            day = "0" + day;
        }
        startDate = year + "-" + month + "-" + day;
    }
    /**
     * Counterpart of setEndDate for the start button. It also leaves the shared calendar set to
     * the parsed start date.
     */
    final void setStartDate() {
        parseCalendar(startDate);
        String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        String dateStr = calendar.get(Calendar.DAY_OF_MONTH) +
                " " + month + " " + calendar.get(Calendar.YEAR);
        startDateBtn.setText(dateStr);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myPreferencesManager = new MyPreferencesManager(this);
        setContentView(R.layout.tourist_with_date);
        startDateBtn = (Button) findViewById(R.id.tourist_with_date_start_date);
        startDateBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A fresh instance on each click makes today the default. A previously
                        // chosen start date then replaces it, so the picker reopens on that date.
                        calendar = Calendar.getInstance();
                        Log.d(LOG_TAG,"calendar ="+calendar.getTimeInMillis());
                        if (!startDate.equals("")) {
                            parseCalendar(startDate);
                        }
                        // From API 17 a CalendarView inside an AlertDialog is shown, and older
                        // versions get a DatePickerDialog. Both paths format the date, save it
                        // under the same key and relabel the button.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            LayoutInflater layoutInflater
                                    = (LayoutInflater) getApplicationContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated with no parent; the dialog takes the view through setView
                            // below.
                            FrameLayout layout = (FrameLayout) layoutInflater.inflate(R.layout.calendar_dialog, null, false);

                            CalendarView calendarView = (CalendarView) layout.findViewById(R.id.calendar);
                            // Seeds the view with the calendar's time, which is today or the saved
                            // start.
                            calendarView.setDate(calendar.getTimeInMillis());
                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                                    // Each tap on a day is saved at once, before OK is pressed, so
                                    // a dialog dismissed any other way still keeps the pick.
                                    // setStartDate then parses the new text back into the shared
                                    // calendar.
                                    setFormattedStartDate(year, month, dayOfMonth);
                                    myPreferencesManager.saveStringPreferences
                                            ("tourist_with_date_start_date", startDate);
                                    setStartDate();
                                }
                            });

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TouristWithDateActivity.this);
                            dialogBuilder.setView(layout);
                            dialogBuilder.setPositiveButton(
                                    getResources().getString(R.string.default_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK changes nothing when startDate is already set,
                                            // whether from a tap now or an earlier pick. Only when
                                            // it is still empty does OK take the calendar's
                                            // current value, today, as the start and save it.
                                            if (startDate.equals("")) {
                                                setFormattedStartDate
                                                        (calendar.get(Calendar.YEAR)
                                                                ,calendar.get(Calendar.MONTH),
                                                                calendar.get(Calendar.DAY_OF_MONTH));
                                                myPreferencesManager.saveStringPreferences
                                                        ("tourist_with_date_start_date", startDate);
                                                setStartDate();
                                            }
                                        }
                                    });
                            dialogBuilder.show();


                        }
                        else {
                            // The picker opens on the calendar's year, zero-based month and day.
                            // onDateSet also reports the month zero-based, which
                            // setFormattedStartDate corrects.
                            DatePickerDialog dpd = new DatePickerDialog(TouristWithDateActivity.this,
                                    new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year,
                                                              int monthOfYear, int dayOfMonth) {
                                            Log.d(LOG_TAG, year + "-" + monthOfYear
                                                    + "-" + dayOfMonth);
                                            setFormattedStartDate(year, monthOfYear, dayOfMonth);
                                            myPreferencesManager.saveStringPreferences
                                                    ("tourist_with_date_start_date", startDate);
                                            setStartDate();

                                        }
                                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH));

                            // Selecting a date and confirming runs onDateSet, which saves and
                            // relabels exactly as the CalendarView path does.
                            dpd.show();

                        }
                    }
                });
        endDateBtn = (Button) findViewById(R.id.tourist_with_date_end_date);
        endDateBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        calendar = Calendar.getInstance();
                        // The default end is one month after today. Calendar.add clamps the day,
                        // so a click on the 31st, when the next month has 30 days, defaults to the
                        // 30th.
                        calendar.add(Calendar.MONTH, 1);
                        if (!endDate.equals("")) {
                            parseCalendar(endDate);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            LayoutInflater layoutInflater
                                    = (LayoutInflater) getApplicationContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            FrameLayout layout = (FrameLayout) layoutInflater.inflate(R.layout.calendar_dialog, null, false);

                            CalendarView calendarView = (CalendarView) layout.findViewById(R.id.calendar);
                            // Seeds the view with the one-month-ahead default or the saved end
                            // date.
                            calendarView.setDate(calendar.getTimeInMillis());
                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                                    // Saves under the end-date key on every tap and relabels the
                                    // end button through the shared calendar.
                                    setFormattedEndDate(year, month, dayOfMonth);
                                    myPreferencesManager.saveStringPreferences
                                            ("tourist_with_date_end_date", endDate);
                                    setEndDate();
                                }
                            });

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TouristWithDateActivity.this);
                            dialogBuilder.setView(layout);
                            dialogBuilder.setPositiveButton(
                                    getResources().getString(R.string.default_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // As for the start, OK matters only while endDate is
                                            // empty. It then takes the default, here one month
                                            // ahead.
                                            if (endDate.equals("")) {
                                                setFormattedEndDate
                                                        (calendar.get(Calendar.YEAR)
                                                                , calendar.get(Calendar.MONTH),
                                                                calendar.get(Calendar.DAY_OF_MONTH));
                                                myPreferencesManager.saveStringPreferences
                                                        ("tourist_with_date_end_date", endDate);
                                                setEndDate();
                                            }
                                        }
                                    });
                            dialogBuilder.show();
                        }
                        else {
                            // Same older-version fallback as the start button, opening on the end
                            // default or the saved end date.
                            DatePickerDialog dpd = new DatePickerDialog(TouristWithDateActivity.this,
                                    new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year,
                                                              int monthOfYear, int dayOfMonth) {

                                            setFormattedEndDate(year, monthOfYear, dayOfMonth);
                                            myPreferencesManager.saveStringPreferences
                                                    ("tourist_with_date_end_date", endDate);
                                            setEndDate();


                                        }
                                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH));
                            dpd.show();
                        }
                    }
                });

        // Validates in a fixed order: start present, end present, both parse, start not after end.
        // The first failed check shows its message and stops.
        Button nextButton = (Button) findViewById(R.id.tourist_with_date_next);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The start date is checked first, so when both dates are missing only the
                        // start message appears.
                        if ((startDate == null) || (startDate.equals(""))) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TouristWithDateActivity.this);
                            builder.setMessage("\"" +
                                    getString(R.string.start_date) + "\" - " +
                                    getString(R.string.field_is_required));
                            // The empty OK listener just lets the button dismiss the message.
                            builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                        else  if ((endDate == null) || (endDate.equals(""))) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TouristWithDateActivity.this);
                            builder.setMessage("\"" +
                                    getString(R.string.end_date) + "\" - " +
                                    getString(R.string.field_is_required));
                            builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                        else {
                            calendar = Calendar.getInstance();
                            // Both strings are parsed into local calendars, which leaves the
                            // shared calendar undisturbed. A parse failure calls setError and
                            // returns without saving or closing.
                            Calendar calendarStartDate = Calendar.getInstance();
                            try {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                java.util.Date d = df.parse(startDate);
                                calendarStartDate.setTime(d);
                            } catch (ParseException e) {
                                setError();
                                return;
                            }
                            Calendar calendarEndDate = Calendar.getInstance();
                            try {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                java.util.Date d = df.parse(endDate);
                                calendarEndDate.setTime(d);
                            } catch (ParseException e) {
                                setError();
                                return;
                            }
                            // Both times are midnight of their day, so equal start and end dates
                            // pass. Only a start strictly after the end shows the message.
                            if (calendarStartDate.getTimeInMillis() > calendarEndDate.getTimeInMillis()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(TouristWithDateActivity.this);
                                builder.setMessage("Invalid date!");
                                builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.show();
                            } else {
                                // The status value 4 is written only here, after all checks pass.
                                // The dates themselves were already saved when picked.
                                myPreferencesManager.saveIntPreferences
                                        ("user_status_tourist_or_not", 4);
                                finish();
                            }
                        }
                    }
                });



        TextView skip = (TextView) findViewById(R.id.tourist_with_date_skip);
        // Upper-cases the label text from the layout at runtime.
        skip.setText(skip.getText().toString().toUpperCase());
        skip.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Skip closes without writing the status value. Dates picked earlier on
                        // this screen remain in preferences, because they were saved on pick.
                        finish();
                    }
                });


    }



    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the bar colour is read from TitleColorManager each time the
        // screen returns. With no action bar, or below API 11, both colour and title stay as the
        // theme set them.
        ActionBar actionBar = getSupportActionBar();
        TitleColorManager titleColorManager = new TitleColorManager(this);
        if (actionBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                actionBar.setBackgroundDrawable(new ColorDrawable(titleColorManager.getTitleColor()));
                actionBar.setTitle(getString(R.string.select_travel_dates));
            }
        }
    }

}
