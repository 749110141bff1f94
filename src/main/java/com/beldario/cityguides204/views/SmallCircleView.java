/*
 * An ImageView that gives itself a circular background: pressed artwork while touched and a
 * caller-chosen color otherwise. Every constructor passes its arguments to ImageView and then
 * records the Context through setContext. setPressedBackground builds a StateListDrawable from two
 * circle resources and installs it with the setter available on the device's API level.
 */
package com.beldario.cityguides204.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.beldario.cityguides204.R;

public class SmallCircleView extends ImageView
{	
	final String logTag = "SmallCircleView";
	
    /**
     * Set by each constructor through setContext to the Context it received.
     */
    Context context;

	public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setContext(context);
	}

	public SmallCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}

	public SmallCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	public SmallCircleView(Context context) {
		super(context);
		setContext(context);
	}
	
	private void setContext(Context context)
	{
		this.context = context;
	}

	public void setPressedBackground(int color)
	{
        // The cast assumes the circle resource is a shape drawable; another drawable type would
        // throw ClassCastException here.
        GradientDrawable backgroundDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        
        if (backgroundDrawable != null)
        {
            // Only the default-state circle takes the caller's color; the pressed circle keeps the
            // color defined in its resource.
            backgroundDrawable.setColor(color);

            GradientDrawable pressedDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);
            
            StateListDrawable stateListDrawable = new StateListDrawable();
            // Order matters: StateListDrawable picks the first matching entry, and WILD_CARD
            // matches any state, so adding it first would hide the pressed circle.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            stateListDrawable.addState(StateSet.WILD_CARD, backgroundDrawable);

            // setBackground was added in API 16; below that the older setBackgroundDrawable is the
            // only option.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                setBackground(stateListDrawable);
            else 
                setBackgroundDrawable(stateListDrawable);
        }	
	}
}
