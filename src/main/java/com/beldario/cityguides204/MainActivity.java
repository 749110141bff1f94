/*
 * Builds the guide's home screen. onCreate may offer an update dialog, then inflates the main
 * layout into the drawer and wires the drawer toggle. It then fills the banner, menu and weather
 * widget, sets the title and may open a one-time startup pop-up. Preferences come from the
 * inherited myPreferencesManager, and appId, filled by setTag, is passed on to MainMenuHelper. A
 * location manager, held in a field and reached through a weak reference, is started in onResume,
 * stopped in onPause and disconnected in onStop.
 */
package com.beldario.cityguides204;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.IntentChooser;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;
import com.beldario.cityguides204.images.PicassoCache;
import com.beldario.cityguides204.map_module.MyLocationManager;
import com.beldario.cityguides204.start.PopUpActivity;
import com.beldario.cityguides204.weather.WeatherWidgetController;

import java.lang.ref.WeakReference;
import java.util.logging.Logger;

public class MainActivity extends SubActivity {

	Logger logger = Helper.getMyLog(MainActivity.class.getName());
	/**
	 * Stays empty until setTag runs; setupContent hands whatever it holds at that moment to
	 * MainMenuHelper.
	 */
	String appId = "";

	protected ActionBarDrawerToggle drawerToggle;
	WeakReference<MyLocationManager> locationRef;
	/** Keeps the location manager reachable while the activity lives; locationRef alone would not. */
	MyLocationManager locationManager;
	WeatherWidgetController weatherHelper;

	/**
	 * Static, so the startup pop-up opens at most once per process rather than once per activity
	 * instance; recreating the activity does not show it again.
	 */
	public static boolean popUpShown = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		locationManager = new MyLocationManager(this, "");
		locationRef = new WeakReference<MyLocationManager>(locationManager);

		// make update on market if new version exist
		String updateUrl = getIntent().getStringExtra("update_url");
		// Defaults to 0 when the extra is absent, and it is saved only if the user presses
		// download.
		final int accountVersion = getIntent().getIntExtra("account_version", 0);
		// A null or empty update_url skips the dialog entirely; the rest of onCreate runs either
		// way.
		if (updateUrl != null && !updateUrl.equals("")) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.start_have_update));
			dialog.setPositiveButton(getString(R.string.default_download), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Written before the intent starts, so the version is recorded even when no
					// installed app can open the link.
					myPreferencesManager.saveIntPreferences("account_version", accountVersion);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(updateUrl));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// ActivityNotFoundException means nothing handles the URI; the user only
						// sees this toast and the dialog closes.
						Toast.makeText(getApplicationContext(), "Sorry, you haven't Google Play!", Toast.LENGTH_LONG)
								.show();
					}

				}
			});
			dialog.setNegativeButton(getString(R.string.default_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			dialog.show();
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.activity_main, null, false);
		// Index 0 makes the inflated content the first child, so it is drawn beneath any child
		// already in the drawer.
		mDrawer.addView(contentView, 0);
		// The toggle must exist before onPostCreate and onConfigurationChanged use it, and both
		// run after onCreate.
		setupDrawer();
		// Must follow the inflate above, because every findViewById in setupContent and
		// MainMenuHelper looks inside activity_main.
		setupContent();
		setActionBarTitle();

		showStartupPopup();

	}

	@SuppressLint("NewApi")
	public void setupContent() {
		/***************************************************************************************************
		 * Banner
		 ***************************************************************************************************/
		TextView textAuthor = (TextView) findViewById(R.id.main_banner_author);
		if (textAuthor != null) {
			textAuthor.setText(myPreferencesManager.loadStringPreferences("banner_author"));
		}

		// setup size of banner
		Display display = getWindowManager().getDefaultDisplay();
		int width;
		// Display.getSize exists only from API 11, so older devices fall back to getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth(); // deprecated
		}

		ImageView bannerImageView = (ImageView) findViewById(R.id.main_banner);
		// Banner height is half the screen width: a 1080 px wide display gives a 540 px tall
		// banner.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, width / 2);
		bannerImageView.setLayoutParams(layoutParams);

		// set image to image view
		String imageUrl = myPreferencesManager.loadStringPreferences("top_banner_url");
		// With an empty URL no image is loaded into the banner.
		if (!imageUrl.equals("")) {
			PicassoCache.getPicassoInstance(this).load(imageUrl).into(bannerImageView);
		}
		/***************************************************************************************************
		 * Banner - end
		 ***************************************************************************************************/

		/*
		 * Create menu
		 */
		MainMenuHelper menuHelper = new MainMenuHelper(this, myPreferencesManager, appId);
		menuHelper.buildMenu();

		// Kept in a field because showWeather later feeds results into this same controller.
		weatherHelper = new WeatherWidgetController(this, myPreferencesManager);
		weatherHelper.requestWeather(); // show view

	}

	/**
	 * Any exception from onWeatherResponse ends in a toast instead of a crash. This includes the
	 * NullPointerException thrown when this runs before setupContent has created weatherHelper.
	 */
	public void showWeather(Object httpResult) {
		try {
			weatherHelper.onWeatherResponse(httpResult);
		} catch (Exception e) {
			Toast.makeText(this, "Weather error", Toast.LENGTH_LONG).show();
		}
	}

	public void onStop() {
		super.onStop();

		if (locationRef.get() != null) {
			locationRef.get().disconnectClient();
		}
	}

	private void setupDrawer() {
		drawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.action_settings, R.string.action_settings);
		mDrawer.setDrawerListener(drawerToggle);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/* Code for Android >= 3.0 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		/* Code for Android >= 3.0 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			drawerToggle.syncState();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		// The toggle sees each item first; when it consumes the tap, such as the home icon, the
		// switch below is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && drawerToggle != null) {
			if (drawerToggle.onOptionsItemSelected(item) == true) {
				return true;
			}
		}
		switch (item.getItemId()) {

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		case R.id.map_action_search:
			super.sendEvent("main", "action bar", "search");
			// Constructing the chooser is the whole action; the object is not kept.
			new IntentChooser(this, "search", "", "");
			break;
		}

		return returnValue;
	}

	public void onPause() {
		super.onPause();
		// stops the periodic updates
		if (locationRef.get() != null) {
			locationRef.get().stopPeriodicUpdates();
		}
	}

	public void onResume() {
		super.onResume();
		if (locationRef.get() != null) {
			locationRef.get().startPeriodicUpdates();
		}
	}

	private void showStartupPopup() {
		boolean isPopUpDontShow = myPreferencesManager.loadBooleanPreferences(PopUpActivity.IS_POPUP_DONT_SHOW);
		boolean isInternetAvailable = new Helper(this).isInternetAvailable();
		// The pop-up needs all three conditions: the user has not opted out, it has not been shown
		// in this process, and a connection is available.
		if (!isPopUpDontShow && popUpShown == false && isInternetAvailable) {
			popUpShown = true;
			Intent intent = new Intent(this, PopUpActivity.class);
			startActivity(intent);
		}
	}

	// from SubActivity
	@Override
	public void setTag() {
		// TAG joins the fixed prefix with the id, so appId 204 gives MainActivity204.
		appId = new Settings().getAppId(this);
		TAG = "MainActivity" + appId;
	}

	@Override
	public void setActionBarTitle() {

		String title = getString(R.string.app_name);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}

	}

}
