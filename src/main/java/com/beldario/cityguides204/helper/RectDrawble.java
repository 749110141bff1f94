/*
 * A ShapeDrawable with no shape, whose paint is set to the given colour.
 */
package com.beldario.cityguides204.helper;

import android.graphics.drawable.ShapeDrawable;

public class RectDrawble extends ShapeDrawable {

    public RectDrawble(int color) {

        getPaint().setColor(color);

    }

}
