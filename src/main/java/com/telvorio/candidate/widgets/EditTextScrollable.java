/*
 * An EditText that scrolls its own text vertically, with a scroller, a vertical scroll bar and a
 * scrolling movement method set up by every constructor through setup. On each touch it asks its
 * parent not to intercept, so a scrolling container does not take the gesture.
 */
package com.telvorio.candidate.widgets;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Scroller;

import com.telvorio.api.logging.Log;

public class EditTextScrollable extends EditText {

	public static final String TAG = "EditTextScrollable";

	public EditTextScrollable(Context context) {
		super(context);
		setup(context);
	}

	public EditTextScrollable(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public EditTextScrollable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Keep a scrolling parent from stealing the touch so this field can scroll itself
		getParent().requestDisallowInterceptTouchEvent(true);
		// Stays false when the super call throws a NullPointerException, so that event is reported
		// as not consumed.
		boolean retVal = false;
		try {
			retVal = super.onTouchEvent(event);
		} catch (NullPointerException npe) {
			Log.w(TAG, "Null pointer caught in Android code.");
		}
		return retVal;
	}

	private void setup(Context context) {
		setScroller(new Scroller(context));
		setVerticalScrollBarEnabled(true);
		setMovementMethod(new ScrollingMovementMethod());
	}

}
