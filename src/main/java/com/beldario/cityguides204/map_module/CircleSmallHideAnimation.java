/*
 * Animation that lowers the circle by reducing its bottom margin from a start value by a fixed
 * distance. The circle is hidden on the final frame.
 */
package com.beldario.cityguides204.map_module;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/** Animation that lowers the circle's bottom margin and hides it at the end. */
class CircleSmallHideAnimation extends Animation {
    /** The circle to animate. */
    final CircleSmallView circle;
    /** The starting distance from the bottom. */
    final int startBottomMargin, /** Distance to move by. */ distance;

    /**
     * Create an animation.
     * @param circle The circle to animate.
     * @param startBottomMargin The starting distance from the bottom.
     * @param distance Distance to move by.
     */
    CircleSmallHideAnimation(CircleSmallView circle, int startBottomMargin, int distance) {
        this.circle = circle;
        this.startBottomMargin = startBottomMargin;
        this.distance = distance;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) circle.getLayoutParams();
        // For a start of 0 and a distance of 160, the margin is -80 at 0.5 and -160 at the end.
        params.bottomMargin = startBottomMargin - ((int) (distance * interpolatedTime));
        circle.setLayoutParams(params);

        // Visibility is set to GONE only when the interpolated time is exactly 1, which the
        // default interpolator passes on the final frame.
        if (interpolatedTime == 1)
            circle.setVisibility(View.GONE);
    }
}
