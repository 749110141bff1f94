/*
 * Layout showing an icon on a coloured circle that can slide up or down by animating its bottom
 * margin. Icon and colour come from XML attributes or the setters. Show and hide each read the
 * current bottom margin and start a margin animation on the inner layout. The animation itself
 * changes this view's layout params, so the view must sit in a RelativeLayout.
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
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldario.cityguides204.R;
import com.beldario.cityguides204.helper.Helper;

public class CircleSmallView extends RelativeLayout {

	Context context;
	ImageView icon;
	RelativeLayout linearLayout;

	/**
	 * Attributes: the icon drawable and the circle colour, which defaults to blue when absent.
	 */
	private void setAttrs(AttributeSet attrs) {
		if (attrs != null) {
			// parse params from XML properties
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.CircleSmallView, 0, 0);

			setIcon(a.getDrawable(R.styleable.CircleSmallView_circleIcon));

			setCircleBackGround(a.getColor(R.styleable.CircleSmallView_circleBackground, Color.BLUE));

			// Recycling returns the TypedArray for reuse, so it must not be read after this line.
			a.recycle();
		}
	}

	/*
	 * hide circle with animate (lower the bottom margin by 80dip, then hide)
	 */
	public void hideCircleWithAnimate() {
		Log.d("CircleSmallView", "showCircleWithAnimate");
		this.setVisibility(View.VISIBLE);
		// 80dip in pixels
		int height = (int) Helper.dipToPixels(context, 80);

		// get layoutParams
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this
				.getLayoutParams();

		// The hide animation moves the margin down from its current value by 80dip and then sets
		// GONE. At density 2, a margin of 0 ends at -160 px.
		int startMarginTop = params.bottomMargin;

		Animation slideAnimation = new CircleSmallHideAnimation(this, startMarginTop, height);
		slideAnimation.setDuration(500);
		// The animation runs on the inner layout but changes this view's params, which moves the
		// whole circle.
		linearLayout.startAnimation(slideAnimation);
	}

	/*
	 * set color background
	 */
	public void setCircleBackGround(int color) {

		// Builds a two-state background: LightBlue while pressed, otherwise the given colour. The
		// wildcard state is added last because a StateListDrawable uses the first state that
		// matches.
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

			// setBackground exists from API 16 on; older devices use the older
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				linearLayout.setBackground(selector);
			else
				linearLayout.setBackgroundDrawable(selector);
		}
	}

	/*
	 * set icon
	 */
	public void setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
	}

	/*
	 * show circle with animate (raise the bottom margin by 80dip)
	 */
	public void showCircleWithAnimate() {
		Log.d("CircleSmallView", "showCircleWithAnimate");
		this.setVisibility(View.VISIBLE);
		// 80dip in pixels
		int height = (int) Helper.dipToPixels(context, 80);

		// get layoutParams
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this
				.getLayoutParams();
		
		// The show animation raises the margin from this value by 80dip. A margin of -160 px at
		// density 2 returns to 0.
		int startMarginTop = params.bottomMargin;

		Animation slideAnimation = new CircleSmallShowAnimation(this,
				startMarginTop, height);
		slideAnimation.setDuration(500);
		linearLayout.startAnimation(slideAnimation);
	}

	/*
	 * constructor
	 */
	protected CircleSmallView() {
		super(null);
	}

	public CircleSmallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflate(context, R.layout.circle_small_view, this);
		icon = (ImageView) findViewById(R.id.circle_small_view_icon);
		linearLayout = (RelativeLayout) findViewById(R.id.circle_small_view_layout);
		setAttrs(attrs);
	}
}
