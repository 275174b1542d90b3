package com.telvorio.candidate.widgets;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Question panel laid over the camera or audio view, anchored at its bottom by its parent. Closed
 * it shows the top vue_question_group_height of its content; when the content is taller, a drag
 * or a tap slides it up to its full height, over what lies behind it. A shade colour, blended
 * from the closed to the open one, fills it behind its children.
 */
public class SlidingUpPanelLayout extends FrameLayout {

	private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
	private int closedLimit;
	private int closedHeight;
	private int openHeight;
	// 0 closed .. 1 open.
	private float slide;
	private boolean forceOverflow;
	private int shadeClosedColor;
	private int shadeOpenColor;
	private ValueAnimator animator;
	private int touchSlop;
	private float downY;
	private float lastY;
	private boolean dragging;

	public SlidingUpPanelLayout(Context context) {
		super(context);
		init(context);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		closedLimit = context.getResources().getDimensionPixelSize(com.telvorio.api.R.dimen.vue_question_group_height);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Lets the panel overflow its content: open, it covers all the height its parent gives it, so
	 * it slides even when the content fits in the closed panel.
	 */
	public void setSetForceOverflow(boolean forceOverflow) {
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
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isSlidable() && trackDrag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isSlidable()) {
			return super.onTouchEvent(ev);
		}
		// A tap that no child took toggles the panel.
		if (!trackDrag(ev) && ev.getActionMasked() == MotionEvent.ACTION_UP) {
			slideTo(slide < 0.5f ? 1 : 0);
		}
		return true;
	}

	private boolean isSlidable() {
		return openHeight > closedHeight;
	}

	/**
	 * Follows a vertical drag once it passes the touch slop; on release the panel settles open or
	 * closed, whichever is nearer. Returns whether a drag is under way.
	 */
	private boolean trackDrag(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getRawY();
			dragging = false;
			if (animator != null) {
				animator.cancel();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getRawY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// Raw coordinates, since the panel's own top moves with the drag.
				setSlide(slide + (lastY - ev.getRawY()) / (openHeight - closedHeight));
			}
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				slideTo(slide < 0.5f ? 0 : 1);
				return true;
			}
			break;
		}
		return dragging;
	}

	private void slideTo(float target) {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(slide, target);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setSlide((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void setSlide(float slide) {
		this.slide = Math.max(0f, Math.min(1f, slide));
		requestLayout();
		invalidate();
	}
}
