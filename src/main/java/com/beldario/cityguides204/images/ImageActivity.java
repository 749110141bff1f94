/*
 * Full-screen, zoomable image screen. The image URL comes from the intent extra "url"; a non-empty
 * one is saved to preferences, and an empty or missing one falls back to the last saved URL, so
 * reopening the screen without an extra shows the previous picture. An optional "click_url" extra
 * shows a round button that opens the link. The image is loaded through Universal Image Loader
 * with disk caching. A progress bar is shown while loading, and the PhotoViewAttacher is updated
 * after every load outcome so zooming matches the new drawable.
 */
package com.beldario.cityguides204.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.display.TitleColorManager;
import com.beldario.cityguides204.helper.IntentChooser;
import com.beldario.cityguides204.helper.MyPreferencesManager;
import com.beldario.cityguides204.helper.SubActivity;
import com.beldario.cityguides204.views.BigCircleView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends SubActivity {
	final String LOG_TAG = "ImageActivity";
			
	PhotoViewAttacher mAttacher;	
		
	ProgressBar progressBar;
	
	@Override
	public void setActionBarTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){
			actionBar.setTitle(getIntent().getStringExtra("title")); 
		}
	}
	
	@Override
	public void setTag() {

		TAG = "ImageActivity";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		        
		View view= inflater.inflate(R.layout.image, null, false);
        // The inflated layout is inserted as the first child of mDrawer, so the views looked up
        // below come from this layout.
        mDrawer.addView(view, 0);		
		
        MyPreferencesManager prefManager = new MyPreferencesManager(this);                

        ImageView imageView = (ImageView) findViewById(R.id.image_image);
        mAttacher = new PhotoViewAttacher(imageView);
        String url=getIntent().getStringExtra("url");
        if (url != null && !url.equals("")){
            prefManager.saveStringPreferences("image_activity_pic_url", url);       
        } else {
        	// Whatever the preferences manager returns for a missing key is checked again before
        	// loading.
        	url = prefManager.loadStringPreferences("image_activity_pic_url");
        }  
        
        final BigCircleView openLinkButton = (BigCircleView)  findViewById(R.id.image_circle);
               
	final String clickUrl = getIntent().getStringExtra("click_url");
	Log.d(LOG_TAG,"click url = " + clickUrl);
        // The button appears only for a non-empty click URL and takes the title color as its
        // pressed background; otherwise it is removed from layout entirely.
        if (clickUrl != null && !clickUrl.equals("")){        			
        	
        	TitleColorManager colorManager = new TitleColorManager(this);
	    	int color = colorManager.getTitleColor();
	    openLinkButton.setImageResource(R.drawable.ic_open_in_browser_white_24dp);
	    openLinkButton.setPressedBackground(color);
        	openLinkButton.setVisibility(View.VISIBLE); 
        	openLinkButton.setOnClickListener(new View.OnClickListener(){
		
				@Override
				public void onClick(View v) {
				    Log.d(LOG_TAG, "click");	
				    new IntentChooser(ImageActivity.this, "site",clickUrl, null);				    
				}
        	});
        } else {
        	openLinkButton.setVisibility(View.GONE);
        }
        
        
        progressBar = (ProgressBar) findViewById(R.id.image_progress_bar);
        Log.d(LOG_TAG,"pic url= " + url);
        if (url != null && !url.equals("")) {
			ImageLoader imageLoader = ImageLoader.getInstance();

			// ImageLoader is a process-wide singleton, so it is configured with defaults only when
			// nothing has initialised it yet.
			if (!imageLoader.isInited()) {
				imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			}

			imageLoader.displayImage(url,imageView, 
					new DisplayImageOptions.Builder().cacheOnDisk(true).build(),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,View view, FailReason failReason) {
							progressBar.setVisibility(View.GONE);
							// Failure, completion and cancellation all hide the bar and update the
							// attacher, so the spinner never stays visible after the load ends.
							mAttacher.update();
						}

						@Override
						public void onLoadingComplete(String imageUri,	View view, Bitmap loadedImage) {
							progressBar.setVisibility(View.GONE);
							mAttacher.update();
						}

						@Override
						public void onLoadingCancelled(String imageUri,View view) {
							progressBar.setVisibility(View.GONE);
							mAttacher.update();
						}
					});        					
		} 
		
			
        // The scale type is applied after the load starts; the update refreshes the attacher for
        // the drawable currently shown, and later loads update it again.
        mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mAttacher.update();         
         
	}
		
}
