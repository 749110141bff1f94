/*
 * Turns menu rows stored in the guide's SQLite database into views inside the activity's
 * main_center_menu container. buildMenu loads rows ordered by buttons_order, drops unsupported
 * types, keeps only the first separator and inserts a photo gallery entry as the second button.
 * Everything is framed by black dividers and a white bottom spacer. Each button opens its target
 * through IntentChooser using the row's type, url and title. If the menu table is missing, the
 * database is flagged for update and StartActivity is launched instead.
 */
package com.beldario.cityguides204;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides204.database.MainMenuDb;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.IntentChooser;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.map_module.MapGalleryActivity;
import com.beldario.cityguides204.start.StartActivity;

import java.util.HashMap;

public class MainMenuHelper {

	MainActivity activity;
	MyPreferencesManager preferences;
	/**
	 * Top margin above each button: 1 dp converted to pixels.
	 */
	int itemMargin;
	/**
	 * 17 dp in pixels, reused as the height of both black dividers and as the spacer's top
	 * padding.
	 */
	int topPadding;
	final String tag = "MainMenuHelper";
	String appId = "";

	public MainMenuHelper(MainActivity activity, MyPreferencesManager preferences, String appId) {
		super();
		this.activity = activity;
		this.preferences = preferences;
		this.appId = appId;
		Helper helper = new Helper(activity);
		// use this to set a pixel from dp
		topPadding = (int) helper.dipToPixel(17);
		itemMargin = (int) helper.dipToPixel(1);

	}

	/**
	 * @brief Creating view for menu item with icon and title
	 * @param itemData
	 *            - data for item
	 */
	private View createItemView(HashMap<String, String> itemData) {

		View v = activity.getLayoutInflater().inflate(R.layout.main_menu_item_type1, null);
		ImageView imageView = (ImageView) v.findViewById(R.id.main_menu_item_type1_icon);

		// set icon to image view
		String imageUrl = itemData.get("icon_url");
		// When icon_url is missing or empty, no icon is loaded.
		if (imageUrl != null && !imageUrl.equals("")) {
			Picasso.with(activity).load(imageUrl).into(imageView);
		}

		// set title
		TextView titleTextView = (TextView) v.findViewById(R.id.main_menu_item_type1_title);
		titleTextView.setText(itemData.get("title"));

		// set onclick event
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The stored title is reported as the event label, even for map_editable rows
				// whose chooser title is replaced below.
				activity.sendEvent("main", "button_press", itemData.get("title"));

				String title;
				// map_editable rows always open with the default_map string as title, whatever
				// their stored title.
				if (itemData.get("type").equals("map_editable")) {
					title = activity.getString(R.string.default_map);
				} else {
					title = itemData.get("title");
				}
				Log.d(tag, "url = " + itemData.get("url"));
				// type is trimmed for the chooser but compared untrimmed above, so a padded
				// "map_editable " keeps its own title.
				new IntentChooser(activity, itemData.get("type").trim(), itemData.get("url"), title);
			}
		});

		return v;
	}

	private View createDividerView() {
		View v = new View(activity);
		v.setBackgroundColor(activity.getResources().getColor(R.color.Black));
		return v;
	}

	/**
	 * @brief Load main menu items data from database.
	 * @return - returns data for main menu items.
	 */
	private SparseArray<HashMap<String, String>> loadMenuItems() {

		String[] requiredFields;
		String orderByClause;
		SparseArray<HashMap<String, String>> menuItems = null;

		// Load from SQLite
		Settings settings = new Settings();
		String FILENAME = settings.getDbFileName(activity, tag);
		MainMenuDb db = new MainMenuDb(activity, FILENAME);

		// On this branch menuItems stays null, which makes buildMenu return without adding any
		// view; the current activity is not finished.
		if (!db.hasTable()) {
			Toast.makeText(activity, "Download error.", Toast.LENGTH_LONG).show();
			Log.d(tag, "Db isn't exist!");
			activity.sendEvent("main", "error", "Table MainMenu isn't exist - restart");
			// restart the activity
			preferences.saveIntPreferences("is_db_need_update", 1);
			// With appId 204 the cleared key is sqlite_hash_204.
			preferences.saveStringPreferences("sqlite_hash_" + appId, "");

			Intent intent = new Intent(activity, StartActivity.class);
			activity.startActivity(intent);

		} else {
			// createItemView and buildMenu read only these four keys.
			requiredFields = new String[] { "icon_url", "title", "type", "url" };
			orderByClause = "buttons_order ASC";
			menuItems = db.select(requiredFields, orderByClause);
			// Closed right after loading; only the returned maps are used afterwards.
			db.closeDatabase();
		}
		return menuItems;
	}

	private View createGalleryItem() {
		View v = activity.getLayoutInflater().inflate(R.layout.main_menu_item_type1, null);
		TextView titleTextView = (TextView) v.findViewById(R.id.main_menu_item_type1_title);
		ImageView imageView = (ImageView) v.findViewById(R.id.main_menu_item_type1_icon);

		// set title for item
		titleTextView.setText(activity.getString(R.string.photo_gallery));

		// set icon
		Picasso.with(activity).load(R.drawable.photo_icon).into(imageView);

		// set onclick event
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, MapGalleryActivity.class);
				activity.startActivity(i);
			}
		});
		return v;
	}

	private View createSpacerView() {
		FrameLayout frameLayout = new FrameLayout(activity);
		// Only top padding is set, so under WRAP_CONTENT the empty frame's height is just the 17
		// dp padding.
		frameLayout.setPadding(0, topPadding, 0, 0);
		frameLayout.setBackgroundColor(android.graphics.Color.WHITE);
		return frameLayout;
	}

	/*
	 * Create menu
	 */
	public void buildMenu() {
		/***************************************************************************************************
		 * Get menu items
		 ***************************************************************************************************/
		SparseArray<HashMap<String, String>> menuItems = loadMenuItems();
		// Null means the table was missing and StartActivity has already been launched.
		if (menuItems == null) {
			return;
		}

		LinearLayout menuContainerLinearLayout = (LinearLayout) activity.findViewById(R.id.main_center_menu);
		// Returns silently when the current layout has no menu container, after the rows were
		// already loaded.
		if (menuContainerLinearLayout == null) { // if container doesn't exists
			return;
		}

		int dividerHeightInPixels = topPadding;
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeightInPixels);

		// draw divider to item
		View dividerView = createDividerView();
		menuContainerLinearLayout.addView(dividerView, params);
		boolean isGalleryItemCreated = false;
		boolean isSeparatorCreated = false;
		for (int i = 0; i < menuItems.size(); i++) {
			View itemView;
			LayoutParams tParams;

			// get item data
			HashMap<String, String> data = menuItems.get(i);
			String type = data.get("type");

			if (type.equals("separator")) {

				// Only the first separator row is shown; any later separator is skipped.
				if (isSeparatorCreated) {
					continue;
				}
				isSeparatorCreated = true;

				TextView tView = new TextView(activity);
				tView.setBackgroundColor(Color.BLACK);
				tView.setTextSize(13);
				tView.setTextColor(Color.WHITE);
				tView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
				tView.setText(data.get("title"));
				itemView = tView;
				// Null params make addView use the container's defaults, so the separator gets no
				// top margin and no pressed colour.
				tParams = null;
			} else if (type.equals("apps_relations")) {

				// apps_relations, flights, link, add_company, review and contact_us rows are never
				// shown.
				continue;
			} else if (type.equals("flights")) {

				continue;
			} else if (type.equals("link")) {

				continue;
			} else if (type.equals("add_company")) {

				continue;
			} else if (type.equals("review")) {

				continue;
			} else if (type.equals("contact_us")) {
				continue;
			} else {
				// With rows A, B, C: i=0 adds A. At i=1 the gallery is added and i drops to 0; the
				// loop raises it back to 1, so B is added next, then C. If row 1 is a separator or
				// a skipped type, no gallery item appears at all.
				if (i == 1 && !isGalleryItemCreated) {
					// Create gallery item; the current item is handled on the next pass
					isGalleryItemCreated = true;
					i--;
					itemView = createGalleryItem();
				} else {
					itemView = createItemView(data);
				}

				// draw selector for item
				StateListDrawable stateList = new StateListDrawable();

				// for pressed state
				ShapeDrawable shape = new ShapeDrawable(new RectShape());
				shape.getPaint().setColor(activity.getResources().getColor(R.color.Lavender));
				// The pressed state must be added first. StateListDrawable uses the first matching
				// entry, and the empty set added below matches every state.
				stateList.addState(new int[] { android.R.attr.state_pressed }, shape);

				// for not pressed state
				shape = new ShapeDrawable(new RectShape());
				shape.getPaint().setColor(Color.WHITE);
				stateList.addState(new int[] {}, shape);

				// END of draw selector
				itemView.setBackgroundDrawable(stateList); // setBackground requires API 16
				tParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// The 1 dp top margin leaves a thin gap above each button.
				tParams.setMargins(0, itemMargin, 0, 0);
			}

			// set item to linear layout
			if (tParams != null) {
				menuContainerLinearLayout.addView(itemView, tParams);
			} else {
				menuContainerLinearLayout.addView(itemView);
			}
		}
		// draw divider to item
		dividerView = new View(activity);
		// A new view is needed because a view can have only one parent; params is reused, so this
		// divider matches the top one.
		dividerView.setBackgroundColor(activity.getResources().getColor(R.color.Black));
		menuContainerLinearLayout.addView(dividerView, params);

		// create spacer view
		LayoutParams spacerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		View spacerView = createSpacerView();

		// add spacer view to menu
		menuContainerLinearLayout.addView(spacerView, spacerParams);
	}
}
