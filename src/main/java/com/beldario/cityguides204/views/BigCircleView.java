/*
 * An ImageView whose background can be swapped for a two-state circle. setPressedBackground loads
 * the circle shape resource and tints it with the given color. It pairs that with the
 * circle_pressed resource in a StateListDrawable and installs the result with whichever background
 * setter the running API level offers.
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

public class BigCircleView extends ImageView
{
	public BigCircleView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public BigCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BigCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BigCircleView(Context context) {
		super(context);
	}
	
	public void setPressedBackground(int color)
	{
        // The cast assumes R.drawable.circle inflates to a shape drawable; any other drawable type
        // makes it throw ClassCastException.
        GradientDrawable backgroundDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        
        if (backgroundDrawable != null)
        {
            backgroundDrawable.setColor(color);
            GradientDrawable pressedDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);

            StateListDrawable stateListDrawable = new StateListDrawable();
            // The pressed entry must come before the wildcard, because StateListDrawable uses the
            // first entry that matches, and WILD_CARD matches every state.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            stateListDrawable.addState(StateSet.WILD_CARD, backgroundDrawable);

            // setBackground exists only from API 16 (Jelly Bean), so older devices fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                setBackground(stateListDrawable);
            else 
                setBackgroundDrawable(stateListDrawable);
        }	
	}
}
