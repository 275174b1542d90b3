package com.telvorio.candidate.widgets;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Question panel laid over the camera or audio view, anchored at its bottom by its parent. Closed
 * it shows the top vue_question_group_height of its content; when the content is taller, a tap
 * slides it up to its full height, over what lies behind it, and another slides it back. A shade
 * colour, blended from the closed to the open one, fills it behind its children.
 */
public class SlidingUpPanelLayout extends FrameLayout {

	private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
	private final int closedLimit;
	private int closedHeight;
	private int openHeight;
	// 0 closed .. 1 open.
	private float slide;
	private boolean forceOverflow;
	private int shadeClosedColor;
	private int shadeOpenColor;
	private ValueAnimator animator;

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		closedLimit = context.getResources().getDimensionPixelSize(com.telvorio.api.R.dimen.vue_question_group_height);
	}

	/**
	 * Lets the panel overflow its content: open, it covers all the height its parent gives it, so
	 * it slides even when the content fits in the closed panel.
	 */
	public void setForceOverflow(boolean forceOverflow) {
		this.forceOverflow = forceOverflow;
		requestLayout();
	}

	public void setShadeClosedColors(int color) {
		shadeClosedColor = color;
		invalidate();
	}

	public void setShadeOpenColors(int color) {
		shadeOpenColor = color;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The children take their full height; the panel shows as much of it as the slide allows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int content = getMeasuredHeight();
		int available = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? content : MeasureSpec.getSize(heightMeasureSpec);
		closedHeight = Math.min(Math.min(content, closedLimit), available);
		openHeight = forceOverflow ? available : Math.min(content, available);
		setMeasuredDimension(getMeasuredWidth(), closedHeight + Math.round(slide * (openHeight - closedHeight)));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor((Integer) argbEvaluator.evaluate(slide, shadeClosedColor, shadeOpenColor));
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (openHeight <= closedHeight) {
			return super.onTouchEvent(ev);
		}
		// A tap that no child took toggles the panel.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			slideTo(slide < 0.5f ? 1 : 0);
		}
		return true;
	}

	private void slideTo(float target) {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(slide, target);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				slide = (Float) animation.getAnimatedValue();
				requestLayout();
				invalidate();
			}
		});
		animator.start();
	}
}
