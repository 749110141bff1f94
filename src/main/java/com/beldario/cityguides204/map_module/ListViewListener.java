/*
 * Hides and shows a switcher bar in step with list scrolling. When the first visible index rises
 * the bar slides up by its own height; when it falls the bar slides back down. Each slide animates
 * for 200 ms, and a listener then clears the animation and sets a matching top margin so the
 * layout agrees with what was drawn. restoreSwitcherLayout puts the bar back at margin 0 without
 * any animation.
 */
package com.beldario.cityguides204.map_module;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ListViewListener implements AbsListView.OnScrollListener {
	LinearLayout switcherLayout;
    final String LOG_TAG = "ListViewListener";
    /**
     * First visible index from the previous onScroll call, used to tell the scroll direction.
     */
    int lastScrollItem = 0;
    /**
     * True while the bar is slid up; it keeps the same slide from starting again on every scroll
     * callback.
     */
    boolean isShowBar = false;

	public ListViewListener(LinearLayout switcherLayout) {
		this.switcherLayout = switcherLayout;
	}

    @Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        // Only item indices are compared, so scrolling within one item starts no slide; e.g.
        // indices 3 then 5 slide up once, then 4 slides back down.
        if (firstVisibleItem > lastScrollItem) {
            if (!isShowBar) {
                isShowBar = true;
                slideToUp();
            }
        } else if (firstVisibleItem < lastScrollItem) {
            if (isShowBar) {
                isShowBar = false;
                slideToDown();
            }
        }
        lastScrollItem = firstVisibleItem;
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

    /**
     * The cast requires the bar to sit in a RelativeLayout.
     */
    public void restoreSwitcherLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) switcherLayout
                .getLayoutParams();
        params.setMargins(0, 0, 0, 0);

        switcherLayout.setLayoutParams(params);
    }

	public void slideToDown() {
        // Moves from 0 to one full own height downward, from the hidden margin back to the normal
        // place.
        TranslateAnimation animate = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 1);
        animate.setDuration(200);
        // Fill-after keeps the bar at the end position until the listener clears the animation and
        // applies the margin.
        animate.setFillAfter(true);
        animate.setFillEnabled(true);
        switcherLayout.startAnimation(animate);
        animate.setAnimationListener(new SlideDownListener(this));
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void slideToUp() {
        // Moves from 0 to minus one own height, so the bar slides up by its full height.
        TranslateAnimation animate = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1);
        animate.setDuration(200);
        animate.setFillAfter(true);
        animate.setFillEnabled(true);
        switcherLayout.startAnimation(animate);
        animate.setAnimationListener(new SlideUpListener(this));
    }
}
