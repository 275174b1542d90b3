package com.telvorio.api.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Bottom-aligned LinearLayout.  Use bottomMargin and just stick a vertical layout on the screen and the bottom
 * child will hug that bottom margin.  Requires vertical orientation.
 */
public class BottomDockLayout extends LinearLayout {
    public BottomDockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMarginBottom() {
        // Assumes the parent supplies MarginLayoutParams. Any other params type throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        return lp.bottomMargin;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Normal linear layout runs first, and only the last child is moved afterwards.
        super.onLayout(changed, l, t, r, b);

        if (getOrientation() != VERTICAL) {
            throw new RuntimeException("Horizontal dock not supported");
        }

        //Update top of View based on bottom anchoring.  Do not modify height.
        View lastChild = getChildAt(getChildCount()-1);
        // With no children, getChildAt(-1) returns null, so nothing happens.
        if (lastChild == null || lastChild.getVisibility() == View.GONE) {
            return;
        }

        LayoutParams lp = (LayoutParams) lastChild.getLayoutParams();
        int h = lastChild.getHeight() + lp.topMargin + lp.bottomMargin;
        // Example: height 1000, child 100 with 10+10 margins (h 120), padding 20, own margin 30
        // gives top = 840.
        int top = (b - t) - h + lp.topMargin - getPaddingBottom() - getMarginBottom();
        // This only moves the child down. If the content already reaches past the anchor line, the
        // child stays put.
        if (lastChild.getTop() < top) {
            int left = lastChild.getLeft();
            lastChild.layout(left, top, left + lastChild.getWidth(), top + lastChild.getHeight());
        }
    }
}
