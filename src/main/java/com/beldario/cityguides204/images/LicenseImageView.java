/*
 * Compound view that stacks an image, an info icon, a more-photos icon and a count label from one
 * inflated layout. All constructors reach the three-argument one, which inflates the children and
 * then applies the defaultImage and infoImage XML attributes. setImageByUrl loads a picture
 * through Picasso with a no-image placeholder. setImageInfo shows the info icon, and a tap on it
 * opens a dialog with author, license and link text rendered as HTML with clickable links.
 */
package com.beldario.cityguides204.images;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.Helper;
import com.beldario.cityguides204.map_module.contact_page.ContactPageFragment;

import java.util.logging.Logger;

public class LicenseImageView extends RelativeLayout {
	
	Context context;
	ImageView image, info, morePhotoIcon;
	TextView photoAmount;
	
	Logger log = Helper.getMyLog(ContactPageFragment.class.getName());

	public LicenseImageView(Context context) {
		this(context, null);
	}

	public LicenseImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LicenseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// init must run first because setAttrs writes drawables into the child views that init
		// looks up.
		init(context);
		setAttrs(attrs);
	}

	private void init(Context context) {
		this.context = context;
		inflate(this.context, R.layout.license_imageview, this);
		image = (ImageView) findViewById(R.id.license_imageview_image);
		info = (ImageView) findViewById(R.id.license_imageview_info);
		morePhotoIcon = (ImageView) findViewById(R.id.license_imageview_more_photo);
		photoAmount = (TextView) findViewById(R.id.license_imageview_photo_amount);
	}
	
	private void setAttrs(AttributeSet attrs){
		// attrs is null when the view is built from code, so the layout's own drawables are kept.
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.LicenseImageView, 0, 0);
			setDefaultImage(a.getDrawable(R.styleable.LicenseImageView_defaultImage));
			setInfoImage(a.getDrawable(R.styleable.LicenseImageView_infoImage));			
			// recycle returns the TypedArray to the framework pool; it must not be read
			// afterwards.
			a.recycle();			
		}
	}
	
	public void setDefaultImage(Drawable drawable){
		
		image.setImageDrawable(drawable);
	}
	
	public void setImageByUrl(String url){		
		
		// Uses Picasso's shared default instance; the same placeholder is shown while loading and
		// after an error.
		Picasso.with(context)
			.load(url)	
			.placeholder(R.drawable.ic_noimage_big)
			.error(R.drawable.ic_noimage_big)
			.into(image);
	}
	
	/**
	 * The three strings are treated as HTML and captured by the listener; calling this again
	 * replaces the listener with new texts.
	 */
	public void setImageInfo(final String author, final String linkImage,final String license){
		info.setVisibility(View.VISIBLE);
		info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				View view = View.inflate(context, R.layout.license_imageview_alert, null);				
				TextView tvAuthor = (TextView) view.findViewById(R.id.license_imageview_alert_author);
				TextView tvGPL = (TextView) view.findViewById(R.id.license_imageview_alert_license);
				TextView tvLinkImage = (TextView) view.findViewById(R.id.license_imageview_alert_link);
								
				// LinkMovementMethod makes the anchors in the HTML text respond to taps.
				tvAuthor.setMovementMethod(LinkMovementMethod.getInstance());
				tvAuthor.setText(Html.fromHtml(author));
				tvGPL.setMovementMethod(LinkMovementMethod.getInstance());
				tvGPL.setText(Html.fromHtml(license));
				tvLinkImage.setMovementMethod(LinkMovementMethod.getInstance());
				tvLinkImage.setText(Html.fromHtml(linkImage));
				
				alert.setView(view);
				// The OK listener does nothing; AlertDialog dismisses itself on a button press.
				alert.setPositiveButton(context.getString(android.R.string.ok),	new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which){}
			    });

				alert.show();
			}
		});		
	}
	/*Scale image mode:
	  0 - Center crop
	  1 - Center
	  2 - Center inside
	  3 - Fit center*/
	public void setImageScaleType(int scaleType){
		
		// Values outside 0 to 3 leave the current scale type unchanged.
		if (scaleType == 0){
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}else if (scaleType == 1){
			image.setScaleType(ImageView.ScaleType.CENTER);
		}else if (scaleType == 2){
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}else if (scaleType == 3){
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
	
	public void setInfoImage(Drawable drawable){
		info.setImageDrawable(drawable);		
	}
	
	/**
	 * Shows the icon and count; nothing in this class hides them again.
	 */
	public void setPhotoAmount(String mediaCount){
		morePhotoIcon.setVisibility(View.VISIBLE);
		photoAmount.setVisibility(View.VISIBLE);
	  	photoAmount.setText(mediaCount);			
	}
}
