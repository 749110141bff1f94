/*
 * Builds one page of a paged place-details screen from the marker rows that the hosting
 * ContactPageActivity holds in sortedData; the "position" argument picks the row. onAttach reads
 * that index, and onCreateView then fills in the title, type, address, distance, coordinates,
 * contact details and description credit, and wires the map, share and favorite buttons.
 * loadMyView runs later with the fetched picture info and needs onCreateView to have set view and
 * licenseImageView first; it stores ratings and fills the gallery preview. The options menu opens
 * an edit screen for the same row.
 */
package com.beldario.cityguides204.map_module.contact_page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.database.AuthorDb;
import com.beldario.cityguides204.database.MarkersDb;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.Settings;
import com.beldario.cityguides204.images.LicenseImageView;
import com.beldario.cityguides204.map_module.AddUserPointActivity;
import com.beldario.cityguides204.map_module.FavoriteHelper;
import com.beldario.cityguides204.map_module.MapActivity;
import com.beldario.cityguides204.map_module.MapGalleryActivity;
import com.beldario.cityguides204.map_module.MapHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ContactPageFragment extends Fragment {
	ContactPageActivity contactPageActivity;
	View view;
	final String LOG_TAG = "ContactPageFragment";
	MyPreferencesManager myPreferencesManager;
	/**
	 * Index into contactPageActivity.sortedData for the row this page shows; set in onAttach and
	 * read by every handler below.
	 */
	int position;
	String serverId;
	int mainColor;
	TextView address, title;
	TextView distanceTextView;
	ImageView showOnMap;
	ImageView share;
	TextView coordinatesTextView;
	TextView authorTextView;
	ImageView favorite;
	LicenseImageView licenseImageView;
	TextView pointTypeTv;
	LinearLayout addressBorder;
	TextView descriptionText;
	TextView telephoneTitle, telephoneData, emailTitle, emailData,siteTitle, 
	siteData, openingHoursData, openingHoursTitle;
	LinearLayout contactContainer, descriptionContainer;
	TextView descriptionAuthor;
	TextView descriptionLicense;
	String[] picsNames;
	/**
	 * Parallel arrays filled by loadMyView: index i in each describes the same gallery picture.
	 */
	String[] picsUrls = null, picsAuthors = null, picsLicenses = null, picsAuthorsLinks = null;
	int userRate = 0;
	Logger log = Helper.getMyLog(ContactPageFragment.class.getName());
	int plusInt = 0;
	int minusInt = 0;

    /**
     * The argument is only checked for null; the data itself is read from
     * contactPageActivity.object, which must be a JSONObject. A null view means onCreateView has
     * not run yet, so there are no widgets to fill and the method returns.
     */
    public void loadMyView(Object imageInfo) {
	log.info("Download pics for object finished");
	// store ratings and fill gallery pics info
	if (imageInfo == null || view == null) {
	    return;
	}
	JSONObject object = (JSONObject) contactPageActivity.object;
	JSONArray gallery = (JSONArray) object.get("gallery");
	// Rating columns are only present in databases above version 1, matching the wider column list
	// in NormalContactPageActivity, so older databases are not written to.
	if (contactPageActivity.currentVersion > 1) {
	    Object ratingPlusObject = object.get("rating_plus");
	    Object ratingMinusObject = object.get("rating_minus");
	    Object serverIdObject = object.get("id");
	    MarkersDb markersDb = new MarkersDb(contactPageActivity, contactPageActivity.mainDbFileName);
	    ContentValues contentValues = new ContentValues();
	    if (ratingPlusObject != null && !ratingPlusObject.toString().equals("")) {
		contentValues.put("ratingPlus", ratingPlusObject.toString());
	    }
	    if (ratingMinusObject != null && !ratingMinusObject.toString().equals("")) {
		contentValues.put("ratingMinus", ratingMinusObject.toString());
	    }
	    // Updates the row whose server_id equals the JSON id, and only when at least one rating
	    // value was present.
	    if (serverIdObject != null && !serverIdObject.toString().equals("") && contentValues.size() > 0) {
		markersDb.update(contentValues, "server_id=?", new String[] { serverIdObject.toString() });
	    }
	    // The database is closed whether or not an update ran.
	    markersDb.closeDatabase();
	}
	if (gallery != null && gallery.size() > 0) {
	    // All five arrays take the gallery's length, and missing keys become empty strings rather
	    // than null.
	    picsUrls = new String[gallery.size()];
	    picsAuthors = new String[gallery.size()];
	    picsLicenses = new String[gallery.size()];
	    picsNames = new String[gallery.size()];
	    picsAuthorsLinks = new String[gallery.size()];
	    for (int i = 0; i < gallery.size(); i ++) {
		JSONObject galleryObject = (JSONObject) gallery.get(i);
		// A null entry ends the method at once, so the preview image, its count and its click
		// handler stay unset.
		if (galleryObject == null) {
		    return;
		}
		
		Object picUrlObject = galleryObject.get("picture_url");
		if (picUrlObject != null) {
		    picsUrls[i] = picUrlObject.toString();    
		} else {
		    picsUrls[i] = "";
		}
		
		Object picAuthorObject = galleryObject.get("author");
		if (picAuthorObject != null) {
		    picsAuthors[i] = picAuthorObject.toString();    
		} else {
		    picsAuthors[i] = "";
		}
		
		Object picLicenseObject = galleryObject.get("pictureLicense");
		if (picLicenseObject != null) {
		    picsLicenses[i] = picLicenseObject.toString();
		} else {
		    picsLicenses[i] = "";
		}
		
		Object picsAuthorsLinksObject = galleryObject.get("authorLink");
		if (picsAuthorsLinksObject != null) {
		    picsAuthorsLinks[i] = picsAuthorsLinksObject.toString();
		} else {
		    picsAuthorsLinks[i] = "";
		}
		
		Object picsNamesObject = galleryObject.get("picLink");
		if (picsNamesObject != null) {
		    picsNames[i] = picsNamesObject.toString();
		} else {
		    picsNames[i] = "";
		}
	    }
	    
	    // The preview uses the first picture. An empty URL skips the image load, but the credit
	    // and the photo count (for example "3" for three entries) are still set.
	    if ((!(picsUrls[0] == null)) && (!picsUrls[0].equals(""))) {   
		licenseImageView.setImageByUrl(picsUrls[0]);
	    }
	    licenseImageView.setImageInfo(picsAuthorsLinks[0], picsNames[0], picsLicenses[0]);
	    licenseImageView.setImageScaleType(0);
	    licenseImageView.setPhotoAmount(gallery.size() + "");
	    // Tapping the preview opens the full gallery, with the picture arrays passed as extras.
	    licenseImageView.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    Intent intent = new Intent(contactPageActivity, MapGalleryActivity.class);
		    intent.putExtra("pics_urls", picsUrls);
		    intent.putExtra("pics_authors", picsAuthors);
		    intent.putExtra("pics_names", picsNames);
		    intent.putExtra("pics_licenses", picsLicenses);
		    contactPageActivity.startActivity(intent);
		}
	    });
	}
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ContactPageActivity, or the cast throws ClassCastException.
		contactPageActivity = (ContactPageActivity) activity;
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			position = bundle.getInt("position");
		} else {
			// With no arguments, the page shows row 0.
			position = 0;
		}
	}
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);

	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.contact_page_fragment, container, false);
		myPreferencesManager = new MyPreferencesManager(contactPageActivity);
		address = (TextView) view.findViewById(R.id.contact_page_address);
		title = (TextView) view.findViewById(R.id.contact_page_title);
		addressBorder = (LinearLayout) view.findViewById(R.id.contact_page_address_layout);
		// Must come after title is found, because refreshText writes into it.
		refreshText();
		
		// Row map for this page, keyed by the column names the activity queried.
		final HashMap<String, String> item = contactPageActivity.sortedData[position].item;
		mainColor = new TitleColorManager(contactPageActivity).getTitleColor();
		
		serverId = item.get("server_id");
		Settings settings = new Settings();
		String appId = settings.getAppId(contactPageActivity);
		contactPageActivity.sendEvent("open page", appId, serverId);
		pointTypeTv = (TextView) view.findViewById(R.id.contact_page_type);
		MapHelper mapHelper = new MapHelper();
		String pointType = mapHelper.getPointTypeByServerId(contactPageActivity, serverId);
        pointTypeTv.setText(pointType);
		
        // The action bar title follows the pager's current item rather than this fragment's
        // position.
        contactPageActivity.setActionBarTitle(contactPageActivity.sortedData[contactPageActivity.mPager.getCurrentItem()].item.get("name"));
        
        Object addressObject = contactPageActivity.sortedData[position].item.get("address");
        // An address that is only whitespace counts as empty and hides the whole address block.
        if (addressObject != null && !addressObject.toString().trim().equals("")) {
        	addressBorder.setVisibility(View.VISIBLE);
            address.setText(addressObject.toString());
        } else {
        	addressBorder.setVisibility(View.GONE);
        }
        
        distanceTextView = (TextView) view.findViewById(R.id.contact_page_location);
		String tmpLat = contactPageActivity.sortedData[position].item.get("latitude");
		String tmpLon = contactPageActivity.sortedData[position].item.get("longitude");
		// Distance is shown only when the activity has a current location; otherwise the view
		// keeps its layout text.
		if (contactPageActivity.currentLocation != null) {
			
			// A missing coordinate falls back to 0.
			double lat = 0;
			if (tmpLat != null && !tmpLat.equals("")) {
				lat = Double.valueOf(tmpLat).doubleValue();
			}
			
			double lon = 0;
			if (tmpLon != null && !tmpLon.equals("")) {
				lon = Double.valueOf(tmpLon).doubleValue();
			}
			
			Location location = new Location(
					LocationManager.NETWORK_PROVIDER);
			location.setLatitude(lat);
			location.setLongitude(lon);
			float distance = contactPageActivity.currentLocation
					.distanceTo(location);
			// distanceTo gives metres, so 2500 m becomes 2.5 km here.
			distance = distance / 1000;
			// US and GB locales get miles: 2.5 km / 1.609344 shows as "1.55".
			if (Locale.getDefault().getCountry().equals("US")
					|| Locale.getDefault().getCountry().equals("GB")) {
				float milles = (float) (distance / 1.609344);
				distanceTextView.setText(String.format("%.2f", milles) + " "
						+ contactPageActivity.getString(R.string.default_mills));

			} else {
				distanceTextView.setText(String.format("%.2f", distance) + " "
						+ contactPageActivity.getString(R.string.default_kilometers));
			}
			distanceTextView.setTextColor(mainColor);
		}
		
		coordinatesTextView = (TextView) view.findViewById(R.id.contact_page_coordinates);
		coordinatesTextView.setText(tmpLat + ", " + tmpLon);
		
		authorTextView = (TextView) view.findViewById(R.id.contact_page_author);
		authorTextView.setMovementMethod(LinkMovementMethod.getInstance());
		Object authorDataObject = contactPageActivity.sortedData[position].item.get("author");
        // No author text is set for openstreetmap.org. For Foursquare the text is set but the view
        // is hidden.
        if (authorDataObject != null && !authorDataObject.toString().equals("openstreetmap.org")) {
            if (authorDataObject.toString().equals("Foursquare")) {
            	authorTextView.setVisibility(View.GONE);
            } else {
            	authorTextView.setVisibility(View.VISIBLE);
            }
        	authorTextView.setText(authorDataObject.toString());
        }
        
        String galleryAuthor = item.get("gallery_author");
        if (galleryAuthor != null) {
        }
        
        showOnMap = (ImageView) view.findViewById(R.id.contact_page_fragment_show_on_map);
        // Opens the map on this row's point, passing its server_id, map_id and user_point.
        showOnMap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				contactPageActivity.sendEvent("contact page", "routing", "show on map press");
				Intent intent = new Intent(contactPageActivity, MapActivity.class);
				intent.putExtra("server_id", contactPageActivity.sortedData[position].item.get("server_id"));
				intent.putExtra("url", contactPageActivity.sortedData[position].item.get("map_id"));
				intent.putExtra("user_point", contactPageActivity.sortedData[position].item.get("user_point"));
				String mapTrigger = "";
				int offlineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");
				String isOfflineMapPaid = myPreferencesManager.loadStringPreferences("is_offline_map_paid");
				// The offline map is used when offline access is stored as 1 or the paid flag is
				// the string "0"; every other case uses the online map.
				if (offlineMapAccess == 1 || isOfflineMapPaid.equals("0")) {
					mapTrigger = "offline_map";
				} else {
					mapTrigger = "online_map";
				}
				intent.putExtra("map_trigger", mapTrigger);
				intent.putExtra("is_need_map_center", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
			}
		});
        
        share = (ImageView) view.findViewById(R.id.contact_page_fragment_share);
        // Shares plain text of the form "Name (lat, lon)" taken from the row.
        share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				contactPageActivity.sendEvent(
						"contact page", "share press", "share press");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(
						Intent.EXTRA_TEXT,
						contactPageActivity.sortedData[position].item
								.get("name")
								+ " ("
								+ contactPageActivity.sortedData[position].item
										.get("latitude")
								+ ", "
								+ contactPageActivity.sortedData[position].item
										.get("longitude") + ")");
				intent.setType("text/plain");
				contactPageActivity.startActivity(intent);
			}
		});
        
        favorite = (ImageView) view
				.findViewById(R.id.contact_page_fragment_favorite);
		FavoriteHelper favoriteHelper = new FavoriteHelper(contactPageActivity);
		// The helper gets the star view together with the row's server_id, and then the whole row
		// for the click handler.
		favoriteHelper.checkMarker(contactPageActivity.sortedData[position].item.get("server_id"), favorite, null, null);
		favoriteHelper.setFavoriteClickListener(favorite, contactPageActivity.sortedData[position].item, null, null);
		
		licenseImageView = (LicenseImageView) view.findViewById(R.id.contact_page_fragment_license_imageview);
		
		Display display = contactPageActivity.getWindowManager().getDefaultDisplay();
    	int displayWidth = 0;
    	// Before Honeycomb the width comes from the deprecated getWidth; later versions use
    	// getSize.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		displayWidth = display.getWidth();
    	} else {
    		Point size = new Point();
    		display.getSize(size);
    		displayWidth = size.x;
    	}
    	// Gives the image a 3:2 aspect ratio: a 1080 px wide display gets a height of 720.
    	Double imageHeight = displayWidth / 1.5;
    	RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight.intValue());
		licenseImageView.setLayoutParams(imageViewParams);
		contactContainer = (LinearLayout) view.findViewById(R.id.contact_page_fragment_contact_container);
		telephoneTitle = (TextView) view.findViewById(R.id.contact_page_fragment_telephone_title);
		telephoneData = (TextView) view.findViewById(R.id.contact_page_fragment_telephone_data);
		emailTitle = (TextView) view.findViewById(R.id.contact_page_fragment_email_title);
		emailData = (TextView) view.findViewById(R.id.contact_page_fragment_email_data);
		siteTitle = (TextView) view.findViewById(R.id.contact_page_fragment_site_title);
		siteData = (TextView) view.findViewById(R.id.contact_page_fragment_site_data);
		openingHoursData = (TextView) view.findViewById(R.id.contact_page_fragment_opening_hours_data);
		openingHoursTitle = (TextView) view.findViewById(R.id.contact_page_fragment_opening_hours_title);
		
		String telephone = contactPageActivity.sortedData[position].item.get("tel_ext");
		String email = contactPageActivity.sortedData[position].item.get("email");
		String site = contactPageActivity.sortedData[position].item.get("website");
		String openingHours = contactPageActivity.sortedData[position].item.get("opening_hours");
		
		// The contact block is hidden only when all four values are null or empty.
		if ((telephone == null || telephone.equals("")) && (email == null || email.equals("")) && (site == null || site.equals("")) &&
				(openingHours == null || openingHours.equals(""))) {
			contactContainer.setVisibility(View.GONE);
		} else {
			contactContainer.setVisibility(View.VISIBLE);
			// Each title/data pair is made visible only for a non-empty value; the others keep
			// their layout visibility.
			if (telephone != null && !telephone.equals("")) {
				telephoneTitle.setVisibility(View.VISIBLE);
				telephoneData.setVisibility(View.VISIBLE);
				telephoneData.setText(telephone);
			}
			
			if (email != null && !email.equals("")) {
				emailTitle.setVisibility(View.VISIBLE);
				emailData.setVisibility(View.VISIBLE);
				emailData.setText(email);
			}
			
			if (site!= null && !site.equals("")) {
				siteTitle.setVisibility(View.VISIBLE);
				siteData.setVisibility(View.VISIBLE);
				siteData.setText(site);
			}
			
			if (openingHours != null && !openingHours.equals("")) {
				// "Mo-Fr 9-18; Sa 10-14" becomes two lines. "; " is replaced first so the second
				// line starts without a space, and any bare ";" is replaced after.
				String tmpHours = openingHours.replaceAll("; ", "\n");
				tmpHours = tmpHours.replaceAll(";", "\n");
				openingHoursTitle.setVisibility(View.VISIBLE);
				openingHoursData.setVisibility(View.VISIBLE);
				openingHoursData.setText(tmpHours);
			}
		}
		
		descriptionContainer = (LinearLayout) view.findViewById(R.id.contact_page_fragment_description_container);
		descriptionText = (TextView) view.findViewById(R.id.contact_page_fragment_description);
		String description = contactPageActivity.sortedData[position].item.get("description");
		if (description == null || description.equals("")) {
			descriptionContainer.setVisibility(View.GONE);
		} else {
			descriptionContainer.setVisibility(View.VISIBLE);
			descriptionText.setText(description);
		}
		
		descriptionAuthor = (TextView) view.findViewById(R.id.contact_page_fragment_description_author);
		descriptionLicense = (TextView) view.findViewById(R.id.contact_page_fragment_description_license);
		
		String descriptionAuthorId = contactPageActivity.sortedData[position].item.get("descriptionAuthor");
		String descriptionUrl = contactPageActivity.sortedData[position].item.get("descriptionUrl");
		// A credit needs both the author id and the source URL; without either, both credit views
		// are hidden.
		if (descriptionAuthorId == null || descriptionAuthorId.equals("") || descriptionUrl == null || descriptionUrl.equals("")) {
			descriptionAuthor.setVisibility(View.GONE);
			descriptionLicense.setVisibility(View.GONE);
		} else {
			AuthorDb authorDb = new AuthorDb(contactPageActivity, contactPageActivity.mainDbFileName);
			String[] columns = new String[] { "author", "authorUrl", "license" };
			String selection = "authorId=?";
			String[] selectionArg = new String[] { descriptionAuthorId};
			// Looks up the author's name, URL and license by authorId in the main database.
			SparseArray<HashMap<String, String>> authorsData = authorDb.select(columns, selection, selectionArg);
			authorDb.closeDatabase();
			// Only the first matching row is used. If nothing matches, both views keep their
			// layout visibility.
			if (authorsData != null && authorsData.size() > 0) {
				HashMap<String, String> authorDataItem = authorsData.get(0);
				descriptionAuthor.setMovementMethod(LinkMovementMethod.getInstance());
				// The link points at the description's source URL and shows the author's name as
				// its text.
				String htmlText = "<a href=\""
						+ descriptionUrl + "\">" + authorDataItem.get("author")
						+ "</a>";
				descriptionAuthor.setText(Html.fromHtml(htmlText));
				
				descriptionLicense.setMovementMethod(LinkMovementMethod.getInstance());
				// The license is stored as HTML, and LinkMovementMethod makes any links in it
				// tappable.
				descriptionLicense.setText(Html.fromHtml(authorDataItem.get("license")));
				
				descriptionAuthor.setVisibility(View.VISIBLE);
				descriptionLicense.setVisibility(View.VISIBLE);
			}
		}
		
		// Needed so that onOptionsItemSelected receives menu taps for this fragment.
		setHasOptionsMenu(true);
		return view;
    }
    
    // reset the support library's child fragment manager after detaching
    @Override
	public void onDetach() {
		super.onDetach();

		// If the support library has no field with this name, the detach fails with a
		// RuntimeException.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);

		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "press!");
		// Below Honeycomb the tap is reported as handled without doing anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return true;
		}

		switch (item.getItemId()) {

		// Opens the edit screen pre-filled with the row's name, description and local id.
		case R.id.map_action_edit_point:
			Intent intent = new Intent(contactPageActivity, AddUserPointActivity.class);
			intent.putExtra("name", contactPageActivity.sortedData[position].item.get("name"));
			intent.putExtra("description", contactPageActivity.sortedData[position].item.get("description"));
			intent.putExtra("id", contactPageActivity.sortedData[position].item.get("id"));
			// Started through the activity, so the result comes back to the activity under request
			// code 5644, not to this fragment.
			contactPageActivity.startActivityForResult(intent, 5644);
			return true;

		default:
		    return super.onOptionsItemSelected(item);
		}
	}
    
    protected void refreshText() {
	// Uses the position set in onAttach; a null name leaves the title unchanged.
	Object titleObject = contactPageActivity.sortedData[position].item.get("name");
	if (titleObject != null) {
	    title.setText(titleObject.toString());
	}
}
}
