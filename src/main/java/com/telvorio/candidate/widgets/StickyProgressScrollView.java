/*
 * A ScrollView that turns its vertical scroll offset into a background alpha and an extra offset
 * for two progress bar wrappers, one inline and one overlay. Both wrappers and the slop distance
 * come from setStickyView, and until that call scrolling only does the normal ScrollView work.
 */
package com.telvorio.candidate.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.telvorio.candidate.baseactivities.TimerActivity;

public class StickyProgressScrollView extends ScrollView {

	TimerActivity.ProgressBarWrapper stickyInline;
	TimerActivity.ProgressBarWrapper stickyOverlay;
	private float scrollSlop = 0;

	public StickyProgressScrollView(Context context) {
		super(context);
	}

	public StickyProgressScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyProgressScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public StickyProgressScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Only stickyInline is null-checked during scrolling, so a non-null inline wrapper must be
	 * paired with a non-null overlay.
	 */
	public void setStickyView(TimerActivity.ProgressBarWrapper stickyInline, TimerActivity.ProgressBarWrapper stickyOverlay, float scrollSlop) {
		this.stickyInline = stickyInline;
		this.stickyOverlay = stickyOverlay;
		this.scrollSlop = scrollSlop;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int newBackgroundAlpha = 255;

		if (stickyInline != null) {
			float extra = 0;
			// Past the slop, alpha stays 255 and the overshoot goes to extra; within it, alpha
			// grows with the offset. With a slop of 100, t = 40 gives alpha 102 and extra 0, while
			// t = 150 gives alpha 255 and extra 50.
			if (t - scrollSlop > 0) {
				extra = (t - scrollSlop);
			} else {
				float percent = Math.max(0f, t / scrollSlop);
				newBackgroundAlpha = (int) (255 * percent);
			}

			stickyInline.setBackgroundAlpha(newBackgroundAlpha, extra, false, true);
			stickyOverlay.setBackgroundAlpha(newBackgroundAlpha, extra, true, false);
		}
	}

	/**
	 * Exposes the protected awakenScrollBars so callers can briefly show the scroll bars.
	 */
	public void flashScrollIndicators() {
		awakenScrollBars();
	}
}
