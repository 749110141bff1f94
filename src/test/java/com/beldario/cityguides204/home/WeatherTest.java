/*
 * Checks the main screen's weather widget and the five-day forecast it opens, using the local test
 * server. The first test reads both temperatures from the widget, checks that they agree, opens
 * the forecast, switches it to Fahrenheit through its menu, and checks that a later opening keeps
 * that unit. The second test moves the saved map centre and checks that a fresh main screen hides
 * the widget and shows no toast once its weather task has run.
 */
package com.beldario.cityguides204.home;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.beldario.cityguides204.MainActivity;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.TestGuide;
import com.beldario.cityguides204.easymap.EasyMapDrawerTest;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.weather.WeatherActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EasyMapDrawerTest.BlockingSleep.class) // the progress polls sleep in real time, as on a phone
public class WeatherTest {

    private HttpServer server;

    @After
    public void tearDown() {
        // Each test sets server itself, so this stops the server that test started.
        TestGuide.stopServer(server);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTheCentresWeatherAndItsTapOpensFiveDaysInCelsiusOrFahrenheit() throws Exception {
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(true);
        TestGuide.waitFor(() -> text(main, R.id.main_current_temperature).contains("°F"));
        // The widget shows Celsius and then Fahrenheit, for example "20°C | 68°F"; each group
        // captures one number, minus sign included.
        Matcher now = Pattern.compile("(-?\\d+)°C \\| (-?\\d+)°F").matcher(text(main, R.id.main_current_temperature));
        assertTrue(text(main, R.id.main_current_temperature), now.matches());
        // Fahrenheit is the Celsius value times 1.8 plus 32, rounded: -3°C gives 26.6, which is
        // shown as 27.
        assertEquals(Math.round(Integer.parseInt(now.group(1)) * 1.8 + 32), Long.parseLong(now.group(2)));

        main.findViewById(R.id.main_weather_forecast).performClick();
        Activity weather = TestGuide.startNext();
        assertTrue(weather instanceof WeatherActivity);
        assertEquals(now.group(1) + "°C", text(weather, R.id.weather_current));
        String max5 = text(weather, R.id.temp_5);
        assertTrue(max5, max5.matches("-?\\d+°C"));
        int c = Integer.parseInt(max5.replace("°C", ""));

        shadowOf(weather).clickMenuItem(R.id.menu_weather);
        TestGuide.waitFor(() -> text(weather, R.id.temp_5).endsWith("°F"));
        assertEquals(now.group(2) + "°F", text(weather, R.id.weather_current));
        // DecimalFormat "#.#" keeps at most one decimal and drops a zero one: 21°C gives 69.8, and
        // 20°C gives 68.
        assertEquals(new java.text.DecimalFormat("#.#").format(c * 1.8 + 32) + "°F", text(weather, R.id.temp_5));

        main.findViewById(R.id.main_weather_forecast).performClick();
        Activity again = TestGuide.startNext();
        // The unit chosen in the menu carries over to the next forecast screen.
        assertEquals(now.group(2) + "°F", text(again, R.id.weather_current));
    }

    @Test
    public void aPlaceTheServiceDoesNotKnowLeavesTheWidgetHidden() throws Exception {
        server = TestGuide.startServer();
        Activity main = TestGuide.firstRun(true);
        new MyPreferencesManager(main).saveStringPreferences("latitude_center", "-33.9");
        // The logs are cleared and the toast count is noted, so only what the new main screen does
        // is counted.
        ShadowLog.clear();
        int toasts = ShadowToast.shownToastCount();
        Activity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This MyTask log line shows that the widget's task has started, so the visibility below
        // is read after it.
        assertTrue(TestGuide.waitFor(() -> ShadowLog.getLogsForTag("MyTask").stream()
                .anyMatch(log -> log.msg.equals("startMyActivity = WeatherWidget"))));
        assertEquals(View.GONE, later.findViewById(R.id.main_weather_forecast).getVisibility());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
