/*
 * Moves the pending position of a route point one place earlier. It decrements the shared
 * newOrder, shows it 1-based, relabels and tints the apply button to mark a pending change and
 * switches the helper into edit mode. The helper then enables or disables the arrow buttons.
 */
package com.beldario.cityguides204.map_module;

import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.cityguides204.display.TitleColorManager;

class OrderUpClickListener implements View.OnClickListener {
    final InfoWindowHelper infoWindowHelper;
    final TextView orderTv;
    final Button applyBtn;
    final ImageView orderUp;
    final ImageView orderDown;

    OrderUpClickListener(InfoWindowHelper infoWindowHelper, TextView orderTv, Button applyBtn, ImageView orderUp, ImageView orderDown) {
        this.infoWindowHelper = infoWindowHelper;
        this.orderTv = orderTv;
        this.applyBtn = applyBtn;
        this.orderUp = orderUp;
        this.orderDown = orderDown;
    }

    @Override
    public void onClick(View view) {
        Log.d("InfoWindowHelper", "order up");
        // Stops at 0, the first position; a press there changes nothing but still refreshes the
        // arrows.
        if (infoWindowHelper.newOrder > 0) {
            infoWindowHelper.newOrder--;
            // newOrder is 0-based while the label is 1-based, e.g. index 2 shows "3".
            orderTv.setText(String.valueOf(infoWindowHelper.newOrder + 1));
            applyBtn.setText(infoWindowHelper.superMapActivity.getString(android.R.string.ok));
            int titleColor = new TitleColorManager(infoWindowHelper.superMapActivity).getTitleColor();
            // MULTIPLY blends the title colour into the existing background drawable rather than
            // replacing it.
            applyBtn.getBackground().setColorFilter(titleColor, PorterDuff.Mode.MULTIPLY);

            infoWindowHelper.isChangeEditMode = true;
        }
        infoWindowHelper.checkOrderBtns(orderUp, orderDown);
    }
}
