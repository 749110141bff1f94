/*
 * Shows one gallery picture with its author, name and license. The picture's URL and texts come
 * from the fragment's argument bundle under the keys pic_url, pic_author, pic_name and
 * pic_license.
 */
package com.beldario.cityguides204.images;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.map_module.MapGalleryActivity;

public class GalleryFragment extends Fragment {
      
	private boolean isAlong = false;  	
	MapGalleryActivity mapGalleryActivity;
	LicenseImageView imageView;
	TitleColorManager colorsManager;
	 
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// mapGalleryActivity stays null when the fragment is attached to any other activity.
		if (activity instanceof MapGalleryActivity){
			this.mapGalleryActivity = (MapGalleryActivity) activity;			
		}
		colorsManager = new TitleColorManager(activity);
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// The fragment must be created with an arguments bundle; a missing key yields a null
		// string.
		Bundle bundle = getArguments();
		String url = bundle.getString("pic_url");
		String author = bundle.getString("pic_author");
		String name = bundle.getString("pic_name");
		String license = bundle.getString("pic_license");
		
		View view = inflater.inflate(R.layout.gallery_fragment, container, false);

		imageView = (LicenseImageView) view.findViewById(R.id.gallery_fragment_image);			
		imageView.setImageInfo(author, name, license);
		imageView.setImageByUrl(url);
		// 3 selects fit-center in LicenseImageView's scale mapping.
		imageView.setImageScaleType(3);
		
		return view;
	}
}
