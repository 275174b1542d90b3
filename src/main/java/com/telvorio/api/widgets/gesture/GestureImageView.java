package com.telvorio.api.widgets.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image into the view and then zooms it by pinching (1x to 5x of the
 * fitted size, around the fingers), pans it by dragging and lets it glide on after a fling. The
 * image never leaves an edge gap where it is larger than the view, and stays centred where it is
 * smaller. A tap is a click.
 */
public class GestureImageView extends ImageView {

    public interface OnScaleChangedListener {
        void onScaleChanged(float scale);
    }

    private static final float MAX_SCALE = 5f;

    // setImageDrawable runs from the super constructor (android:src) before these fields are
    // initialised, so all it reaches copes with their defaults.
    private float fitScale;
    private float scale = 1;
    // Centre of the image in view coordinates.
    private float x;
    private float y;

    private Animation animation;
    private long lastFrame;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnScaleChangedListener onScaleChangedListener;

    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            Animation current = animation;
            if (current == null) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            boolean running = current.update(GestureImageView.this, now - lastFrame);
            lastFrame = now;
            if (animation == current) {
                if (running) {
                    postOnAnimation(this);
                } else {
                    animation = null;
                }
            }
        }
    };

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                stopAnimation();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    moveBy(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                FlingAnimation fling = new FlingAnimation();
                fling.setVelocityX(velocityX);
                fling.setVelocityY(velocityY);
                fling.setListener(new FlingAnimationListener() {
                    @Override
                    public void onMove(float offsetX, float offsetY) {
                        moveBy(offsetX, offsetY);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
                runAnimation(fling);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return true;
            }
        });
    }

    public void setOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener) {
        this.onScaleChangedListener = onScaleChangedListener;
    }

    /**
     * A new image (or none) starts fitted and centred.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        animation = null;
        scale = 1;
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null || scaleDetector == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void fit() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        fitScale = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        x = getWidth() / 2f;
        y = getHeight() / 2f;
        redraw();
    }

    /**
     * Moves the image by this many pixels, as far as its edges allow.
     */
    private void moveBy(float dx, float dy) {
        x += dx;
        y += dy;
        redraw();
    }

    /**
     * Sets the zoom, kept within 1x..MAX_SCALE, with the image point under the focus staying put.
     */
    private void zoomTo(float newScale, float focusX, float focusY) {
        newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        float ratio = newScale / scale;
        x = focusX + (x - focusX) * ratio;
        y = focusY + (y - focusY) * ratio;
        scale = newScale;
        redraw();
        if (onScaleChangedListener != null) {
            onScaleChangedListener.onScaleChanged(scale);
        }
    }

    private void redraw() {
        Drawable drawable = getDrawable();
        if (drawable == null || fitScale == 0) {
            return;
        }
        float total = fitScale * scale;
        x = clamp(x, drawable.getIntrinsicWidth() * total, getWidth());
        y = clamp(y, drawable.getIntrinsicHeight() * total, getHeight());
        Matrix matrix = new Matrix();
        matrix.setTranslate(-drawable.getIntrinsicWidth() / 2f, -drawable.getIntrinsicHeight() / 2f);
        matrix.postScale(total, total);
        matrix.postTranslate(x, y);
        setImageMatrix(matrix);
    }

    /**
     * Centre on one axis: the middle when the image is no larger than the view, else far enough
     * in that both edges stay covered.
     */
    private static float clamp(float centre, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            return viewSize / 2f;
        }
        return Math.max(viewSize - imageSize / 2f, Math.min(imageSize / 2f, centre));
    }

    private void runAnimation(Animation animation) {
        removeCallbacks(animationStep);
        this.animation = animation;
        lastFrame = SystemClock.uptimeMillis();
        postOnAnimation(animationStep);
    }

    private void stopAnimation() {
        animation = null;
        removeCallbacks(animationStep);
    }
}
