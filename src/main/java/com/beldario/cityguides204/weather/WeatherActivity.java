/*
 * Shows a five-day temperature forecast from intent extras that WeatherWidgetController supplies:
 * the maxTemps and minTemps arrays of Celsius strings, plus currentC and currentF. The unit choice
 * lives in the "is_f" boolean preference and is mirrored in isFahrenheit. onCreate sizes and loads
 * the top banner, reads the preference and renders the forecast. The menu item flips the
 * preference and the field, then invalidates the menu, and onPrepareOptionsMenu swaps the icon and
 * re-renders every temperature in the new unit.
 */
package com.beldario.cityguides204.weather;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.ScreenWidthProvider;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.SubActivity;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

public class WeatherActivity extends SubActivity
{

	/**
	 * Mirrors the "is_f" preference and decides the unit used by formatTemperature and the
	 * current-temperature line.
	 */
	private boolean isFahrenheit;
	
	private String getMonthName(Calendar calendar) {
		return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
	}
	
	private String getWeekdayName(Calendar calendar) {
		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
	}
	
	private String getDayOfMonth(Calendar calendar) {
		return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Returns an empty string when the text is not a whole number. For example, "20" gives
	 * 20*1.8+32 = 68.0, which "#.#" prints as "68", and "-3" gives 26.6.
	 */
	private String toFahrenheit(String temp) 
	{
		String stringFahrenheit = "";
		int celsius;
		try
		{
			celsius = Integer.parseInt(temp);
		}
		catch (NumberFormatException ex)
		{
			return stringFahrenheit;
		}
		
		double fahrenheit = ((double)celsius * 1.8) + 32;
		
		DecimalFormat df = new DecimalFormat("#.#");
		
		stringFahrenheit = df.format(fahrenheit);
		
		return stringFahrenheit;
	}
	
	/**
	 * Celsius values pass through unchanged. In Fahrenheit mode they are converted, so a
	 * non-integer input comes out as a bare "°F".
	 */
	private String formatTemperature(String degree)
	{
		String temperature;
		
		if (isFahrenheit)
		{
			temperature = String.format("%s°F", toFahrenheit(degree));
		}
		else
		{
			temperature = String.format("%s°C", degree);
		}
		
		return temperature;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;

	    switch (item.getItemId()) 
	    {
	        case R.id.menu_weather:
	        {
	        	if (loadFahrenheitPreference()) myPreferencesManager.saveBooleanPreferences("is_f", false);
	        	else myPreferencesManager.saveBooleanPreferences("is_f", true);
	        	
	            isFahrenheit = !isFahrenheit;
	        	
	        	// This makes the framework call onPrepareOptionsMenu, which updates the icon and
	        	// redraws the forecast in the new unit.
	        	invalidateOptionsMenu();
	        	
	            break;
	        }
	        default:
	        {
	            result = super.onOptionsItemSelected(item);
	            break;
	        }
	    }
	    
	    return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem weatherMenuItem = menu.findItem(R.id.menu_weather);
		// The icon follows the current unit flag: Fahrenheit mode shows ic_c, Celsius mode shows
		// ic_f.
		if (isFahrenheit) weatherMenuItem.setIcon(R.drawable.ic_c);
		else  weatherMenuItem.setIcon(R.drawable.ic_f);
		
		// Re-rendering here is what applies a unit toggle to the already displayed temperatures.
		showForecast();
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.weather, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.weather);
		
		ImageView imageView = (ImageView)findViewById(R.id.weather_image);
		
		ScreenWidthProvider screenWidthProvider = new ScreenWidthProvider(this);
		
		// The banner is made half as tall as the screen is wide, e.g. 1080 px wide gives 540 px
		// tall.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.FILL_PARENT,
	            screenWidthProvider.getScreenWidth() / 2);   
		
		imageView.setLayoutParams(params);
		
		String url = myPreferencesManager.loadStringPreferences("top_banner_url");
		// The banner image is requested only when the stored URL is non-empty; the Picasso chain
		// receives this activity, the URL and the target view.
		if(!url.equals(""))
		{
			Picasso.with(this).load(url).into(imageView);
		}

		// Must run before showForecast so the first render uses the stored unit.
		loadFahrenheitPreference();
		
		showForecast();
	}
	
	private boolean loadFahrenheitPreference()
	{
		isFahrenheit = myPreferencesManager.loadBooleanPreferences("is_f");
		
		return isFahrenheit;
	}

	private void showForecast() 
	{
		// The activity relies on being started with extras. If either array is missing, nothing
		// below runs and the layout keeps its defaults.
		String[] maxTemps = getIntent().getExtras().getStringArray("maxTemps");
		String[] minTemps = getIntent().getExtras().getStringArray("minTemps");
		
		if (maxTemps == null || minTemps == null) return;
		
		TextView week1 = (TextView) findViewById(R.id.week_1);
		TextView week2 = (TextView) findViewById(R.id.week_2);
		TextView week3 = (TextView) findViewById(R.id.week_3);
		TextView week4 = (TextView) findViewById(R.id.week_4);
		TextView week5 = (TextView) findViewById(R.id.week_5);
		
		TextView date1 = (TextView) findViewById(R.id.date_1);
		TextView date2 = (TextView) findViewById(R.id.date_2);
		TextView date3 = (TextView) findViewById(R.id.date_3);
		TextView date4 = (TextView) findViewById(R.id.date_4);
		TextView date5 = (TextView) findViewById(R.id.date_5);
		
		TextView temp1 = (TextView) findViewById(R.id.temp_1);
		TextView temp2 = (TextView) findViewById(R.id.temp_2);
		TextView temp3 = (TextView) findViewById(R.id.temp_3);
		TextView temp4 = (TextView) findViewById(R.id.temp_4);
		TextView temp5 = (TextView) findViewById(R.id.temp_5);
		
		TextView tempMin1 = (TextView) findViewById(R.id.temp_min_1);
		TextView tempMin2 = (TextView) findViewById(R.id.temp_min_2);
		TextView tempMin3 = (TextView) findViewById(R.id.temp_min_3);
		TextView tempMin4 = (TextView) findViewById(R.id.temp_min_4);
		TextView tempMin5 = (TextView) findViewById(R.id.temp_min_5);
		
		// The title color is reused as the background of all five day columns.
		int textColor = (new TitleColorManager(this)).getTitleColor();
		
		LinearLayout col1 = (LinearLayout)findViewById(R.id.weather_column1);
		col1.setBackgroundColor(textColor);
		
		LinearLayout col2 = (LinearLayout)findViewById(R.id.weather_column2);
		col2.setBackgroundColor(textColor);
		
		LinearLayout col3 = (LinearLayout)findViewById(R.id.weather_column3);
		col3.setBackgroundColor(textColor);
		
		LinearLayout col4 = (LinearLayout)findViewById(R.id.weather_column4);
		col4.setBackgroundColor(textColor);
		
		LinearLayout col5 = (LinearLayout)findViewById(R.id.weather_column5);
		col5.setBackgroundColor(textColor);
		
		TextView currentTempView = (TextView)findViewById(R.id.weather_current);
		String currentTempStringC = getIntent().getStringExtra("currentC");
		String currentTempStringF = getIntent().getStringExtra("currentF");
		
		// The current temperature uses the separately supplied C and F strings instead of
		// converting, so it is shown exactly as received.
		if (isFahrenheit) currentTempView.setText(String.format("%s°F", currentTempStringF));
		else currentTempView.setText(String.format("%s°C", currentTempStringC));
		
		// Column 1 is today, and each later column advances the calendar by one day. Calendar
		// handles month and year rollover, so 31 January is followed by 1 February.
		Calendar calendar = Calendar.getInstance();
		String weekDay = getWeekdayName(calendar);
		String monthDay = getDayOfMonth(calendar);
		String month = getMonthName(calendar);
		
		week1.setText(weekDay);
		date1.setText(String.format("%s %s", monthDay, month));
		
		// A day's temperatures are set only when both arrays hold a value at that index; otherwise
		// that column's temperature views are left untouched.
		if (maxTemps.length > 0
				&& minTemps.length > 0 && maxTemps[0] != null && minTemps[0] != null)
		{
			temp1.setText(formatTemperature(maxTemps[0]));
			tempMin1.setText(formatTemperature(minTemps[0]));
		}

		// Advancing the same Calendar instance keeps the five columns on consecutive days.
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		weekDay = getWeekdayName(calendar);
		monthDay = getDayOfMonth(calendar);
		month = getMonthName(calendar);
		
		week2.setText(weekDay);
		date2.setText(String.format("%s %s", monthDay, month));
		
		if (maxTemps.length > 1
				&& minTemps.length > 1 && maxTemps[1] != null && minTemps[1] != null)
		{
			temp2.setText(formatTemperature(maxTemps[1]));
			tempMin2.setText(formatTemperature(minTemps[1]));
		}

		calendar.add(Calendar.DAY_OF_YEAR, 1);
		weekDay = getWeekdayName(calendar);
		monthDay = getDayOfMonth(calendar);
		month = getMonthName(calendar);
		
		week3.setText(weekDay);
		date3.setText(String.format("%s %s", monthDay, month));
		
		if (maxTemps.length > 2
				&& minTemps.length > 2 && maxTemps[2] != null && minTemps[2] != null)
		{
			temp3.setText(formatTemperature(maxTemps[2]));
			tempMin3.setText(formatTemperature(minTemps[2]));
		}

		calendar.add(Calendar.DAY_OF_YEAR, 1);
		weekDay = getWeekdayName(calendar);
		monthDay = getDayOfMonth(calendar);
		month = getMonthName(calendar);
		
		week4.setText(weekDay);
		date4.setText(String.format("%s %s", monthDay, month));

		if (maxTemps.length > 3
				&& minTemps.length > 3 && maxTemps[3] != null && minTemps[3] != null)
		{
			temp4.setText(formatTemperature(maxTemps[3]));
			tempMin4.setText(formatTemperature(minTemps[3]));
		}

		calendar.add(Calendar.DAY_OF_YEAR, 1);
		weekDay = getWeekdayName(calendar);
		monthDay = getDayOfMonth(calendar);
		month = getMonthName(calendar);
		
		week5.setText(weekDay);
		date5.setText(String.format("%s %s", monthDay, month));
		
		if (maxTemps.length > 4
				&& minTemps.length > 4 && maxTemps[4] != null && minTemps[4] != null)
		{
			temp5.setText(formatTemperature(maxTemps[4]));
			tempMin5.setText(formatTemperature(minTemps[4]));
		}
	}

	/**
	 * Sets the weather title only when a support action bar is present.
	 */
	@Override
	public void setActionBarTitle()
	{
        String title = getString(R.string.weather);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null) actionBar.setTitle(title);
		
	}

	@Override
	public void setTag() {
		// TAG is inherited from SubActivity.
		TAG = "WeatherActivity";
	}

}
