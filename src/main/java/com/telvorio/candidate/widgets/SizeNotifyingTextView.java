/*
 * A TextView that passes each size change to one optional OnSizeDetermined listener, so a caller
 * can act once layout has given the view its width and height.
 */
package com.telvorio.candidate.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SizeNotifyingTextView extends TextView {

    OnSizeDetermined onSizeDetermined;

    public SizeNotifyingTextView(Context context) {
        super(context);
    }

    public SizeNotifyingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeNotifyingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnSizeDetermined {
        void onSizeDetermined(int w, int h, int oldw, int oldh);
    }

    /**
     * Holds a single listener; a second call replaces the first, and passing null stops the
     * notifications.
     */
    public void setOnSizeDetermined(OnSizeDetermined onSizeDetermined) {
        this.onSizeDetermined = onSizeDetermined;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // super runs first, and the listener is called only when one has been set.
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeDetermined != null) {
            onSizeDetermined.onSizeDetermined(w, h, oldw, oldh);
        }
    }
}
