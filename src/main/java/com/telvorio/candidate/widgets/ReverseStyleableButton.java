/*
 * A StyleableButton whose stylizeButton gives the base styling the white color resource and
 * applies the requested color to the text and, through a multiply filter, to each compound
 * drawable.
 */
package com.telvorio.candidate.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.generic.R;

public class ReverseStyleableButton extends StyleableButton {

	private static final String TAG = ReverseStyleableButton.class.getSimpleName();

	public ReverseStyleableButton(Context context) {
		super(context);
	}

	public ReverseStyleableButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ReverseStyleableButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void stylizeButton(final int color) {
		// White is passed up no matter what the argument is; the caller's color is used only in
		// the steps below.
		super.stylizeButton(getContext().getResources().getColor(R.color.white));

		Drawable[] drawables = getCompoundDrawables();
		// The array holds the left, top, right and bottom drawables, and any slot without a
		// drawable is null and is skipped.
		for (int i = 0; i < drawables.length; i++) {
			if (drawables[i] != null) {
				drawables[i].setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}
		}

		setTextColor(color);
	}

}
