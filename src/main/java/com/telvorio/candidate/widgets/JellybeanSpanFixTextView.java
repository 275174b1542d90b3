package com.telvorio.candidate.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that retries measuring with padded HTML when the framework throws
 * IndexOutOfBoundsException.
 */
public class JellybeanSpanFixTextView extends TextView {
	String underlyingText;

	public JellybeanSpanFixTextView(Context context) {
		super(context);
	}

	public JellybeanSpanFixTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JellybeanSpanFixTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public JellybeanSpanFixTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The fallback reads underlyingText, which only setTextThatWillBeHtmlFormatted sets, so
		// HTML text should go through that method.
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		catch (java.lang.IndexOutOfBoundsException e) {
			// Pad the angle brackets with spaces and measure again
			setText(Html.fromHtml(underlyingText.replace("<"," <").replace(">", " >")));
			try {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			catch (java.lang.IndexOutOfBoundsException e2) {
				// Still failing: drop the spans and measure the plain text
				setText(getText().toString());
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	public void setTextThatWillBeHtmlFormatted(String text) {
		// Keep the raw text for the fallback in onMeasure
		underlyingText = text;
		setText(Html.fromHtml(text));
	}

}
