/*
 * Finishes the slide-up by making the hidden position permanent: when the animation ends it is
 * cleared and the bar gets a negative top margin equal to its height.
 */
package com.beldario.cityguides204.map_module;

import android.view.animation.Animation;
import android.widget.RelativeLayout;

class SlideUpListener implements android.view.animation.Animation.AnimationListener {
    final ListViewListener listViewListener;
    SlideUpListener(ListViewListener listViewListener) {
        this.listViewListener = listViewListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Cleared first so the fill-after translation and the new margin don't combine into twice
        // the height.
        listViewListener.switcherLayout.clearAnimation();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listViewListener.switcherLayout
                .getLayoutParams();

        // E.g. a 48-pixel bar gets top margin -48, moving it up by exactly the distance the
        // animation covered.
        params.setMargins(0, -listViewListener.switcherLayout.getHeight(), 0, 0);
        listViewListener.switcherLayout.setLayoutParams(params);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
