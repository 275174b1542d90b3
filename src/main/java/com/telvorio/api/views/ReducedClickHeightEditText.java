/*
 * An EditText that ignores touch events outside its on-screen bounds or inside a bottom strip
 * reduceHeightBy pixels tall, so touches there neither focus it nor move the cursor.
 */
package com.telvorio.api.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ReducedClickHeightEditText extends EditText {

    int reduceHeightBy = 0;

    public ReducedClickHeightEditText(Context context) {
        super(context);
    }

    public ReducedClickHeightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReducedClickHeightEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public ReducedClickHeightEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setReduceHeightBy(int reduceHeightBy) {
        this.reduceHeightBy = reduceHeightBy;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // Unlike the pager, every action is checked, not only the down event, so a move or up
        // event that drifts into the strip is dropped as well.
        int[] location = new int[2];
        getLocationOnScreen(location);

        float x = event.getRawX();
        float y = event.getRawY();

        // Bounds are exclusive. For example, with height 100 and reduceHeightBy 20, a raw y
        // between top and top + 80 is accepted, and anything from top + 80 down is ignored.
        boolean insideTheView = (x > location[0]) && (y > location[1]) && (x < location[0] + getWidth()) && (y < location[1] + getHeight() - reduceHeightBy);
        if (insideTheView) {
            returnValue = super.onTouchEvent(event);
        }

        return returnValue;
    }
}
