/*
 * Shows a swipeable pager of contact pages, one per marker returned by the subclass's
 * getAllMarkers, ordered by MapHelper.sortData against the device location read once at creation.
 * onCreate builds the sorted array, picks the start page from the intent's id or server_id, and
 * styles the tab strip. The pager adapter records each live fragment by its position in
 * registeredFragments. Each time a page is instantiated, it starts a MyTaskGet for that page's
 * more_info_url. loadMyView hands a result object to the fragment registered at the given
 * position, and onStop disconnects the location manager.
 */
package com.beldario.cityguides204.map_module.contact_page;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.IntentChooser;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.MyTaskGet;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.helper.SubActivity;
import com.beldario.cityguides204.helper.TipLeftRightActivity;
import com.beldario.cityguides204.map_module.MapHelper;
import com.beldario.cityguides204.map_module.MarkersSorted;
import com.beldario.cityguides204.map_module.MyLocationManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class ContactPageActivity extends SubActivity {

	final String LOG_TAG = "ContactPageActivity";

	WeakReference<MyLocationManager> myLocationManagerWeakReference;
	/** Keeps the location manager reachable until onStop disconnects it; the weak reference alone would not. */
	MyLocationManager myLocationManager;
	/**
	 * Holds the last object passed to loadMyView, whether or not a fragment was found for it.
	 */
	public Object object;
	
	protected abstract SparseArray<HashMap<String, String>> getAllMarkers();
	
	String mainDbFileName;
	ViewPager mPager;
	/**
	 * The pager's data: index i is page i, and getCount returns its length.
	 */
	MarkersSorted[] sortedData;
	String mapId = "";
	String serverId = "";
	int itemId = 0;
	/**
	 * Points at the fragment most recently built by getItem, which is not necessarily the visible
	 * page.
	 */
	public ContactPageFragment cpf;
	/**
	 * Set once in onCreate, then overwritten by every instantiateItem call; downloadJSON reads it.
	 */
	int currentPosition = 0;
	
	int currentVersion = 0;

	Location currentLocation = null;

	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View V = inflater.inflate(R.layout.contact_page, null, false);
		mDrawer.addView(V, 0); // add to root

		mainDbFileName = new Settings().getDbFileName(this, LOG_TAG);
		mapId = this.getIntent().getStringExtra("map_id");
		// A value of -1, the default when the extra is absent, means no id was passed, so the
		// start page is looked up by server_id instead.
		itemId = this.getIntent().getIntExtra("id", -1);
		serverId = this.getIntent().getStringExtra("server_id");

		myLocationManager = new MyLocationManager(this, LOG_TAG);
		myLocationManagerWeakReference = new WeakReference<MyLocationManager>(myLocationManager);
		currentLocation = myLocationManagerWeakReference.get().getLocation();

		SparseArray<HashMap<String, String>> _markers = getAllMarkers();
		
		
		
		if (_markers != null && _markers.size() > 1) {
			showTip();
		}

		// The order returned here fixes the page indices used by every later lookup, including the
		// id searches below.
		sortedData = new MapHelper(myPreferencesManager).sortData(currentLocation, _markers);

		
		if (_markers != null && _markers.size() > 0) {

			mPager = (ViewPager) findViewById(R.id.contact_page_pager);
			ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
			mPager.setAdapter(pagerAdapter);


			currentPosition = 0;
			if (itemId != -1) {
				// Both lookups return page 0 when nothing matches.
				currentPosition = getPositionById(itemId);
			} else {
				currentPosition = getPositionByServerId(serverId);
			}
			Log.d(LOG_TAG, "currentPosition= " + currentPosition);
			mPager.setCurrentItem(currentPosition);

			TitleColorManager tcm = new TitleColorManager(this);

			PagerTabStrip strip = (PagerTabStrip) mPager.findViewById(R.id.contact_page_strip);
			strip.setDrawFullUnderline(true);
			strip.setTabIndicatorColor(tcm.getTitleColor());
			strip.setBackgroundColor(Color.WHITE);
			strip.setNonPrimaryAlpha(0.5f);
			strip.setTextColor(tcm.getTitleColor());
			strip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		}

	}

	private int getPositionById(int id) {
		int position = 0;
		for (int i = 0; i < sortedData.length; i++) {
			// Parses the stored "id" string and compares it with the requested id. For example,
			// ids "7", "3", "9" and id 3 give position 1. The first match wins, and no match
			// leaves 0.
			if (Integer.valueOf(sortedData[i].item.get("id")) == id) {
				position = i;
				break;
			}
		}
		return position;
	}

	private int getPositionByServerId(String serverId) {
		int position = 0;
		for (int i = 0; i < sortedData.length; i++) {
			String _serverId = sortedData[i].item.get("server_id");
			// Entries without a server_id are skipped, and a null serverId matches nothing, so the
			// result is then 0.
			if (_serverId != null && _serverId.equals(serverId)) {
				position = i;
				break;
			}
		}
		return position;
	}

	private void showTip() {

		int tip = new MyPreferencesManager(this).loadIntPreferences("tip_contact_page");
		// The tip opens only while the stored "tip_contact_page" value is 0, and onCreate calls
		// this only when there are at least two markers to swipe between.
		if (tip == 0) {
			Intent intent = new Intent(this, TipLeftRightActivity.class);
			intent.putExtra("tip_key", 0);
			startActivity(intent);
		}
	}

	class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Each call builds a fresh fragment that learns its page only from the "position"
			// argument.
			cpf = new ContactPageFragment();
			Bundle args = new Bundle();
			args.putInt("position", position);
			cpf.setArguments(args);

			return cpf;
		}

		@Override
		public int getCount() {
			return sortedData.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Page titles are 1-based, so position 0 shows the prefix string followed by 1.
			return getString(R.string.contact_page_position) + " " + (position + 1);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// Registers the fragment so loadMyView and onActivityResult can reach it, then moves
			// currentPosition to this page before downloadJSON reads it. The ViewPager also
			// instantiates neighbouring pages, so currentPosition follows the last page
			// instantiated, not the one on screen.
			registeredFragments.put(position, fragment);
			currentPosition = position;
			downloadJSON();
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the entry makes loadMyView ignore later results for this page, because the
			// lookup then returns null.
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume");
	};

	@Override
	public void onStop() {
		super.onStop();
		// Checks the weak reference first, so a disconnect is only attempted while the manager is
		// still reachable.
		if (myLocationManagerWeakReference.get() != null) {
			myLocationManagerWeakReference.get().disconnectClient();
		}
	}

	public void setActionBarTitle(String title) {
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void downloadJSON() {
		String more_info_url = sortedData[currentPosition].item.get("more_info_url");
		MyTaskGet td = new MyTaskGet(ContactPageActivity.this, "ContactPageActivity", currentPosition, null);

		// Pages whose marker has no more_info_url, or an empty one, start no download, although
		// the task object is still constructed.
		if (more_info_url != null && !more_info_url.equals("")) {
			td.execute(new String[] { more_info_url });
		}
	}

	public Fragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isHandled = false;

		switch (item.getItemId()) {
		case R.id.favorite:
			// The constructor call is the only action here; the IntentChooser instance is not
			// kept.
			IntentChooser intentChooser = new IntentChooser(ContactPageActivity.this, "favorites", "", "");
			isHandled = true;
			break;

		default:
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	public void loadMyView(Object object, int fragmentId) {
		this.object = object;
		ContactPageFragment fragment = (ContactPageFragment) getRegisteredFragment(fragmentId);
		
		
		// The object is stored even when no fragment is registered at fragmentId, for example
		// after its page was destroyed, and in that case nothing is drawn.
		if (this.object != null && fragment != null) {
			fragment.loadMyView(this.object);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "requestCode= " + requestCode);
		if (requestCode == 799) {// picture selected
			Log.d(LOG_TAG, "resultCode= " + resultCode);
			if (resultCode == RESULT_OK) {
				Log.d(LOG_TAG, "data= " + data);
				Uri selectedImageUri = data.getData();
				String selectedImagePath = getPath(selectedImageUri);
			} 
		}
		
		if (requestCode == 5644 && resultCode == RESULT_OK) {// comments data updated
			Log.d(LOG_TAG, "RESULT_OK");
			// Re-reads the markers and sorts them with the location captured in onCreate. It then
			// asks the fragment on the visible page to refresh its text from the new data.
			sortedData = new MapHelper(myPreferencesManager).sortData(currentLocation, getAllMarkers());
			((ContactPageFragment) getRegisteredFragment(mPager.getCurrentItem())).refreshText();
		}
	}

	public String getPath(Uri uri) {
		String selectedImagePath = null;
		if (uri != null) {
			String[] projection = { MediaColumns.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				// Reads the media DATA column from the first row of the query result, and a null
				// uri makes the method return null.
				int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
				cursor.moveToFirst();
				selectedImagePath = cursor.getString(column_index);
			} else {
				// no media provider behind the uri, fall back to its path
				selectedImagePath = uri.getPath();
			}
		}
		return selectedImagePath;
	}
}
