/*
 * Animation that raises the circle by increasing its bottom margin from a start value by a fixed
 * distance. The new layout params are applied on each frame.
 */
package com.beldario.cityguides204.map_module;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/** Animation that raises the circle's bottom margin. */
class CircleSmallShowAnimation extends Animation {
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
    CircleSmallShowAnimation(CircleSmallView circle, int startBottomMargin, int distance) {
        this.circle = circle;
        this.startBottomMargin = startBottomMargin;
        this.distance = distance;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) circle.getLayoutParams();
        // The margin grows linearly with interpolated time. For a start of 20 and a distance of
        // 160, it is 100 at 0.5 and 180 at the end.
        params.bottomMargin = startBottomMargin + ((int) (distance * interpolatedTime));
        circle.setLayoutParams(params);
    }
}
