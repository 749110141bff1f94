/*
 * Layout showing an icon and a text label on a coloured circle. It offers rotation and vibrate
 * animations that play on the inner layout. Icon, background and text colour come from XML
 * attributes or the setters. The background uses the same pressed and normal state list as the
 * small circle.
 */
package com.beldario.cityguides204.map_module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.cityguides204.R;

public class CircleView extends LinearLayout {

	Context context;
	ImageView icon;
	RelativeLayout linearLayout;
	TextView textView;

	/**
	 * Attributes: the icon, the background (blue by default) and the text colour (white by
	 * default).
	 */
	private void setAttrs(AttributeSet attrs) {
		if (attrs != null) {
			// parse params from XML properties
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.CircleView, 0, 0);

			setIcon(a.getDrawable(R.styleable.CircleView_circleIcon));

			setCircleBackGround(a.getColor(R.styleable.CircleView_circleBackground, Color.BLUE));

			setCircleTextColor(a.getColor(R.styleable.CircleView_circleTextColor, Color.WHITE));

			a.recycle();
		}
	}

	/*
	 * first animation for rotate
	 */
	private void startRotateTo180() {
		Animation rotation180 = AnimationUtils.loadAnimation(context,
				R.anim.rotate_around_center_point_180);
		linearLayout.startAnimation(rotation180);
	}

	
	/**
	 * Second animation for rotate to 360
	 */
	private void startRotateTo360() {
		Animation rotation360 = AnimationUtils.loadAnimation(context,
				R.anim.rotate_around_center_point_360);
		// Calling startAnimation on the same layout replaces any animation already running on it.
		linearLayout.startAnimation(rotation360);
	}

	
	
	/**
	 * Set color background
	 */
	public void setCircleBackGround(int color) {

		// Normal state uses the given colour; pressed state uses LightBlue. The wildcard state
		// goes last so it does not hide the pressed one.
		GradientDrawable backgroundDrawable = (GradientDrawable) context.getResources()
				.getDrawable(R.drawable.circle).mutate();
		
		if (backgroundDrawable != null) {
			backgroundDrawable.setColor(color);
			GradientDrawable pressedDrawable = (GradientDrawable) backgroundDrawable.getConstantState()
					.newDrawable().mutate();
			pressedDrawable.setColor(context.getResources().getColor(R.color.LightBlue));

			StateListDrawable selector = new StateListDrawable();
			selector.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
			selector.addState(StateSet.WILD_CARD, backgroundDrawable);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				linearLayout.setBackground(selector);
			else
				linearLayout.setBackgroundDrawable(selector);
		}
	}

	/**
	 * Set circle text
	 */
	public void setCircleText(String text) {
		textView.setText(text);
	}
	
	/**
	 * Set text color 
	 */
	public void setCircleTextColor(int color) {
		textView.setTextColor(color);
	}
	
	
	/**
	 * Set circle text between the two rotate animations
	 */
	public void setCircleTextWithAnimate(String text) {
		// Both rotations are started and the text is set in one synchronous call, so the text
		// changes at once instead of waiting for the first rotation to finish.
		startRotateTo180();
		textView.setText(text);
		startRotateTo360();
	}
	
	/**
	 * Set icon drawable
	 */
	public void setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}
	
	/**
	 * Start vibrate animation
	 */
	public void startVibration() {
		// The vibrate animation also targets the inner layout, so it replaces any rotation still
		// running there.
		Animation vibrate = AnimationUtils.loadAnimation(context, R.anim.vibrate);
		linearLayout.startAnimation(vibrate);
	}

	/*
	 * constructor
	 */
	protected CircleView() {
		super(null);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflate(context, R.layout.circle_view, this);
		icon = (ImageView) findViewById(R.id.circle_view_icon);
		linearLayout = (RelativeLayout) findViewById(R.id.circle_view_layout);
		textView = (TextView) findViewById(R.id.circle_view_text);
		setAttrs(attrs);
	}
}
