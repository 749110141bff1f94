/*
 * Fetches weather for the stored map center and fills the main screen's weather widget.
 * requestWeather reads the latitude and longitude preferences and starts a MyTaskGet labelled
 * "WeatherWidget" for a seven-day JSON forecast. onWeatherResponse takes the parsed JSON and shows
 * the current temperature in both units. It makes the forecast panel open WeatherActivity and
 * collects up to five days of Celsius highs and lows for it.
 */
package com.beldario.cityguides204.weather;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.MyTaskGet;

import org.json.simple.JSONObject;

public class WeatherWidgetController {
	
	public WeatherWidgetController(MainActivity activity, MyPreferencesManager preferencesManager)
	{
		this.activity = activity;
		this.preferences = preferencesManager;
	}
	
	MainActivity activity;
	MyPreferencesManager preferences;
	
	/**
	 * Returns silently if either coordinate is missing or empty; any exception while building or
	 * starting the request is reported only as a "weather"/"error" event.
	 */
	public void requestWeather()
	{
		try
		{
			String lat = preferences.loadStringPreferences("latitude_center");
			if (lat == null || lat.equals("")) return;

			String lng = preferences.loadStringPreferences("longitude_center");
			if (lng == null || lng.equals("")) return;
			
			// Seven days are requested, but onWeatherResponse keeps at most the first five.
			String url = String.format("http://api.worldweatheronline.com/free/v2/weather.ashx?key=YOUR_API_KEY&q=%s,%s&num_of_days=7&tp=12&format=json", lat, lng);

			new MyTaskGet(activity, "WeatherWidget").execute(url);
		}
		catch (Exception e)
		{
			activity.sendEvent("weather", "error", "set widgets");
		}
	}

	public void onWeatherResponse(Object httpResult)
	{
		// Fixed at five slots to match WeatherActivity's five columns; any slot without data stays
		// null.
		final String[] maxTemps = new String[5];
		final String[] minTemps = new String[5];
		
	    if (httpResult == null) return;
	    JSONObject result = (JSONObject) httpResult;
	    if(result == null) return;
	    
	    JSONObject data = (JSONObject) result.get("data");
	    if(data == null) return;
	    
	    // Only the first current_condition entry is read; its temp_C and temp_F appear as, e.g.,
	    // "12°C | 54°F".
	    org.json.simple.JSONArray current_condition = (org.json.simple.JSONArray) data.get("current_condition");
	    if(current_condition != null)
	    {
		    JSONObject current_condition_val = (JSONObject) current_condition.get(0);
		    if(current_condition_val != null)
		    {
			    final String tempC = current_condition_val.get("temp_C").toString();
			    final String tempF = current_condition_val.get("temp_F").toString();
			    
			    TextView temperature = (TextView)activity.findViewById(R.id.main_current_temperature);
			    
			    LinearLayout weatherForecast = (LinearLayout)activity.findViewById(R.id.main_weather_forecast);
			    
			    if (weatherForecast != null)
			    {
				    weatherForecast.setVisibility(View.VISIBLE);
				    // A click logs an analytics event, then opens WeatherActivity with the extras
				    // it reads: maxTemps, minTemps, currentC and currentF.
				    weatherForecast.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							activity.sendEvent("weather", "widget click", "count");
							
							Intent intent = new Intent(activity, WeatherActivity.class);
							intent.putExtra("maxTemps", maxTemps);
							intent.putExtra("minTemps", minTemps);
							intent.putExtra("currentC", tempC);
							intent.putExtra("currentF", tempF);
							
							activity.startActivity(intent);
						}
					});
			    }
			    
				if (temperature != null)
				{
				    temperature.setText(String.format("%s°C | %s°F", tempC, tempF));
				}
		    }
	    }
	
	    org.json.simple.JSONArray weather = (org.json.simple.JSONArray) data.get("weather");
	    // Without a weather list the current temperature still shows, but the forecast arrays stay
	    // all null.
	    if(weather == null) return;
	
	    // The arrays are shared with the click listener, so they are filled after it is set
	    for(int i=0; i<weather.size();i++)
	    {
	    	// Caps the loop at the array size, so a seven-day response fills indices 0 to 4 only.
	    	if (i >= 5) break;
	    	
		    JSONObject current = (JSONObject) weather.get(i);
		    // A null day entry leaves its slot null rather than shifting later days down.
		    if(current == null) continue;
		    
		    // Only Celsius values are kept; WeatherActivity converts them to Fahrenheit itself
		    // when that unit is chosen.
		    String maxtempC = current.get("maxtempC").toString();
		    String mintempC = current.get("mintempC").toString();
		    
		    maxTemps[i] = maxtempC;
		    minTemps[i] = mintempC;

		}
	}
}
