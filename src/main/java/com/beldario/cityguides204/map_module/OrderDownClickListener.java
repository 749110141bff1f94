/*
 * Mirror of the order-up handler: moves the pending position of a route point one place later by
 * incrementing the shared newOrder, updates the 1-based label, marks the apply button with the OK
 * text and title colour, sets edit mode and then refreshes the arrow buttons through the helper.
 */
package com.beldario.cityguides204.map_module;

import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides204.display.TitleColorManager;

class OrderDownClickListener implements View.OnClickListener {
    final InfoWindowHelper infoWindowHelper;
    final TextView orderTv;
    final Button applyBtn;
    final ImageView orderUp;
    final ImageView orderDown;

    OrderDownClickListener(InfoWindowHelper infoWindowHelper, TextView orderTv, Button applyBtn, ImageView orderUp, ImageView orderDown) {
        this.infoWindowHelper = infoWindowHelper;
        this.orderTv = orderTv;
        this.applyBtn = applyBtn;
        this.orderUp = orderUp;
        this.orderDown = orderDown;
    }

    @Override
    public void onClick(View view) {
        Log.d("InfoWindowHelper", "order down");
        // The bound is the last place in the route, stack.length - 1; e.g. with 3 points and
        // newOrder 1, a press makes it 2 and shows "3".
        if (infoWindowHelper.newOrder < infoWindowHelper.stack.length - 1) {
            infoWindowHelper.newOrder++;
            orderTv.setText(String.valueOf(infoWindowHelper.newOrder + 1));
            applyBtn.setText(infoWindowHelper.superMapActivity.getString(android.R.string.ok));
            int titleColor = new TitleColorManager(infoWindowHelper.superMapActivity).getTitleColor();
            applyBtn.getBackground().setColorFilter(titleColor, PorterDuff.Mode.MULTIPLY);

            // Edit mode makes the next apply press in ReorderOrAddClickListener swap points
            // instead of adding one.
            infoWindowHelper.isChangeEditMode = true;
        }
        infoWindowHelper.checkOrderBtns(orderUp, orderDown);
    }
}
