/*
 * Finishes the slide-down by clearing the animation and restoring a zero top margin, so the bar
 * stays in its normal place with no lingering transform.
 */
package com.beldario.cityguides204.map_module;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

class SlideDownListener implements android.view.animation.Animation.AnimationListener {
    final ListViewListener listViewListener;
    SlideDownListener(ListViewListener listViewListener) {
        this.listViewListener = listViewListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Without clearing, the fill-after offset would draw the bar a full height below its reset
        // layout position.
        listViewListener.switcherLayout.clearAnimation();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listViewListener.switcherLayout
                .getLayoutParams();

        params.setMargins(0, 0, 0, 0);
        listViewListener.switcherLayout.setLayoutParams(params);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
