/*
 * A ViewPager that ignores a gesture whose down event falls outside its on-screen bounds, or
 * inside a bottom strip reduceHeightBy pixels tall. All later events are passed through unchanged.
 */
package com.telvorio.api.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ReduceClickHeightViewPager extends ViewPager {

    float reduceHeightBy = 0;

    public ReduceClickHeightViewPager(Context context) {
        super(context);
    }

    public ReduceClickHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReduceHeightBy(float amount) {
        reduceHeightBy = amount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // Only the down event is checked; returning false for it tells the framework this view
        // does not take the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int[] location = new int[2];
            getLocationOnScreen(location);

            float x = event.getRawX();
            float y = event.getRawY();

            // Raw screen coordinates are compared with the view's screen position, with all bounds
            // exclusive. For example, with top 200, height 300 and reduceHeightBy 50, a down event
            // is accepted only when 200 < y < 450.
            boolean insideTheView = (x > location[0]) && (y > location[1]) && (x < location[0] + getWidth()) && (y < location[1] + getHeight() - reduceHeightBy);
            if (insideTheView) {
                returnValue = super.onTouchEvent(event);
            }
        } else {
            returnValue = super.onTouchEvent(event);
        }

        return returnValue;
    }
}
