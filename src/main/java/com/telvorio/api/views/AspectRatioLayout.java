/*
 * Keeps a single child at a fixed width-to-height ratio, fitted inside the space the parent offers
 * and within optional maximum sizes. When measure override is on, onMeasure sizes this layout to
 * the fitted box. onLayout places the child inside it according to the child's gravity. Both
 * passes use calculateAdjustedSize, which writes into one shared Rect. The ratio comes from
 * setAspectRatio or from video size reports, and each change that alters the ratio requests a new
 * layout pass.
 */
package com.telvorio.api.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AspectRatioLayout extends FrameLayout implements MediaPlayer.OnVideoSizeChangedListener, IAspectRatio {
    private static final String TAG = AspectRatioLayout.class.getSimpleName();

    /**
     * Both sizes are read from the platform's maxWidth and maxHeight attributes, in this order, so
     * index 0 is width and index 1 is height in init.
     */
    private static final int[] DEFAULT_ATTRS = new int[] { android.R.attr.maxWidth, android.R.attr.maxHeight };

    /**
     * Width divided by height, so 4/3 fits a box 4 units wide per 3 units high.
     */
    private double mAspectRatio = 4.0/3.0;
    private boolean mEnabled = true;
    /**
     * When false, this layout is measured as a plain FrameLayout, but onLayout still fits the
     * child to the ratio while enabled.
     */
    private boolean mOverrideMeasure = true;
    /**
     * -1 means no cap; any other value limits the width used by calculateAdjustedSize.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;

    /**
     * Reused by every calculateAdjustedSize call, so a returned Rect must be read before the next
     * call overwrites it.
     */
    private Rect tmpRect = new Rect();

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray defAttrs = context.obtainStyledAttributes(attrs, DEFAULT_ATTRS);
        if (defAttrs != null) {
            maxWidth = defAttrs.getDimensionPixelSize(0, -1);
            maxHeight = defAttrs.getDimensionPixelSize(1, -1);
        }
        defAttrs.recycle();
    }

    /**
     * Enables or disables fixed aspect ratio behavior
     * @param b true to keep the aspect ratio
     */
    public void setEnableAspectRatio(boolean b) {
        mEnabled = b;
    }

    /**
     * @return layout's current width/height ratio
     */
    @Override
    public double getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * Sets layout's desired width/height ratio
     * @param desiredRatio desired ratio
     */
    @Override
    public void setAspectRatio(double desiredRatio) {
        // Layout is requested only when the value actually changes, so repeated reports of the
        // same ratio cause no extra passes.
        if (desiredRatio != mAspectRatio) {
            Log.d(TAG, "Setting layout's aspect ratio to " + desiredRatio);
            mAspectRatio = desiredRatio;
            requestLayout();
        }
    }

    @Override
    public void onConfigurationChanged() {
    }

    public void setOverrideMeasure(boolean b) {
        mOverrideMeasure = b;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    // AspectRatioLayout can host only one direct child view
    @Override
    public void addView(View child) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }
        super.addView(child, index);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("AspectRatioLayout can host only one direct child");
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Set child's size so it would fill the available space keeping the correct aspect ratio
        if (mEnabled && mOverrideMeasure) {
            if (getChildCount() == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // resolveSize with Integer.MAX_VALUE yields the spec's size for EXACTLY and
                // AT_MOST and stays at Integer.MAX_VALUE only for UNSPECIFIED, giving the largest
                // box the parent allows.
                int width = resolveSize(Integer.MAX_VALUE, widthMeasureSpec);
                int height = resolveSize(Integer.MAX_VALUE, heightMeasureSpec);
                // Gravity 0 is passed because only the width and height of the result matter here,
                // not its offset.
                Rect rect = calculateAdjustedSize(width, height, 0);
                setMeasuredDimension(rect.width(), rect.height());
                // The child is measured at the size onLayout gives it, so its own content is sized.
                getChildAt(0).measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only child 0 is ever positioned, which matches the one-child rule enforced by the
        // addView overloads.
        if (getChildCount() == 0) {
            return;
        }

        View child = getChildAt(0);

        if (!mEnabled) {
            super.onLayout(changed, l, t, r, b);
        } else {
            int width = r - l;
            int height = b - t;

            // The result is relative to this view, so its coordinates can be passed straight to
            // child.layout.
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) child.getLayoutParams();
            int gravity = fl.gravity;

            Rect adjustedSize = calculateAdjustedSize(width, height, gravity);
            child.layout(adjustedSize.left, adjustedSize.top, adjustedSize.right, adjustedSize.bottom);
        }
    }

    /**
     * Fits the largest box of mAspectRatio into width by height after applying the caps. The start
     * height is the layout's own requested height if that is a positive pixel value; otherwise it
     * is the available height. Width is derived from that height and shrunk to fit if needed.
     * Example: 1000x600 at 16/9 gives width 1066.7, which is too wide, so width becomes 1000,
     * height 562.5 rounds to 563, and with centering ySpace = 37/2 = 18.
     */
    Rect calculateAdjustedSize(int width, int height, int gravity) {
        if (maxWidth != -1) {
            width = Math.min(maxWidth, width);
        }
        if (maxHeight != -1) {
            height = Math.min(maxHeight, height);
        }

        double fNewWidth;
        double fNewHeight;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int requestedH = layoutParams.height;
        if (requestedH > 0) {
            fNewHeight = requestedH;
        } else {
            fNewHeight = height;
        }
        fNewWidth = fNewHeight * mAspectRatio;

        if (fNewWidth > width) {
            fNewWidth = width;
            fNewHeight = fNewWidth / mAspectRatio;
        }

        // Adding 0.5 before the cast rounds to nearest for the positive sizes used here, so 562.5
        // becomes 563.
        int newWidth = (int) (0.5 + fNewWidth);
        int newHeight = (int) (0.5 + fNewHeight);

        int remainingWidth = width - newWidth;
        int remainingHeight = height - newHeight;

        int xSpace = remainingWidth / 2;
        int ySpace = remainingHeight / 2;

        // LEFT or RIGHT pins the box to that side, TOP or BOTTOM pins it to that edge, and any
        // other masked value keeps the centered offset computed above.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            xSpace = 0;
        }
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            xSpace = remainingWidth;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            ySpace = 0;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            ySpace = remainingHeight;
        }

        tmpRect.left = xSpace;
        tmpRect.right = tmpRect.left + newWidth;
        tmpRect.top = ySpace;
        tmpRect.bottom = tmpRect.top + newHeight;

        return tmpRect;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        onVideoSizeChanged(width, height);
    }

    public void onVideoSizeChanged(int width, int height) {
        Log.d(TAG, String.format("Video dimensions: %d x %d", width, height));

        if (width > 0 && height > 0) {
            // For example, 1280x720 gives 1.777..., and zero or negative sizes are skipped so
            // there is no division by zero.
            double desiredRatio = (double) width / (double) height;
            setAspectRatio(desiredRatio);
        }
    }
}
