/*
 * A GestureDetector listener that shows a short toast for a mostly vertical up or down fling and
 * never reports a fling as handled.
 */
package com.beldario.cityguides204.helper;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private Context context;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final String LOG_TAG= "MyGestureDetector";

    public MyGestureDetector(Context context) {

        this.context = context;
    }


    /**
     * Returning true claims the down event; without that, GestureDetector would not go on to
     * report the fling.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        try {

            Log.d(LOG_TAG,"e1.getY()= "+e1.getY());
            Log.d(LOG_TAG,"e2.getY()= "+e2.getY());

            // A fling that drifts more than 250 px sideways is rejected. For example, a start y of
            // 500 and an end y of 300 rise 200 px, which exceeds 120, so it counts as an up swipe
            // if |velocityY| is above 200.
            if (Math.abs(e1.getX()
                    - e2.getX()) > SWIPE_MAX_OFF_PATH)
                return false;

            // up swipe
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                Toast.makeText(context, "UP Swipe", Toast.LENGTH_SHORT).show();

            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                Toast.makeText(context, "Down Swipe", Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
        }
        // Any exception, such as one from a null start event, is swallowed. Every path returns
        // false.
        return false;
    }

}
