/*
 * Slides a panel (linearLayout) down by its own height and moves listView down by the same
 * distance, both over 800 ms. When each animation ends, the visual shift is replaced with real
 * margins, so the views stay in place and take touches at their new positions. Both views' params
 * are cast to RelativeLayout.LayoutParams, so both must sit inside a RelativeLayout. dp5 holds 5
 * dp in pixels, worked out once in the constructor.
 */
package com.beldario.cityguides204.map_module;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beldario.cityguides204.helper.Helper;

public class AddressSearchAnimation {
    LinearLayout linearLayout;
    ListView listView;
    Context context;
    int dp5;
    public AddressSearchAnimation(Context context,LinearLayout linearLayout, ListView listView) {
        this.linearLayout = linearLayout;
        this.listView = listView;
        this.context = context;
        dp5 = (int) Helper.dipToPixels(this.context, 5);
    }
    /**
     * Heights are read when this is called; before layout getHeight returns 0, so neither view
     * would move.
     */
    public void slideDown() {
        // RELATIVE_TO_SELF with an end Y of 1 moves the panel by 100% of its own height.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(800);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        linearLayout.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // clearAnimation drops the fill-after transform, and the new top margin puts the
                // panel where the animation ended: with dp5 at 10 px and a height of 120 px, the
                // top margin becomes 130.
                linearLayout.clearAnimation();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                layoutParams.setMargins(dp5, dp5 + linearLayout.getHeight(), dp5, dp5);
                linearLayout.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // ABSOLUTE with the panel's current height moves the list the same pixel distance as the
        // panel.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, linearLayout.getHeight());
        animation.setDuration(800);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        listView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listView.clearAnimation();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                // The list's final top margin is 11 * dp5 plus the panel height, so with dp5 at 10
                // and a height of 120 it becomes 230 px; the other margins are 0.
                layoutParams.setMargins(0, dp5 * 11 +  linearLayout.getHeight(), 0, 0);
                listView.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
