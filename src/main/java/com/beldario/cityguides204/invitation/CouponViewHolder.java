/*
 * Holds the views of one coupon row, filled by findViewById in each InvitationAdapter.getView call
 * so that the click handlers and the favorite icon updates can reach them.
 */
package com.beldario.cityguides204.invitation;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class CouponViewHolder {
    TextView title;
    ImageView image;
    TextView type;
    TextView name;
    LinearLayout enlargeLayout;
    ImageView icon;
    TextView codeText;
    ImageView saveIcon;
    LinearLayout phoneLayout;
    LinearLayout siteLayout;
    LinearLayout saveLayout;
    LinearLayout aboutLayout;
    LinearLayout aboutTopLayout;
}
