package com.telvorio.api.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Frame of a width/height ratio (4:3 by default, then the reported video size) that zooms itself
 * up over another view's area for full screen and back. Unlike AspectRatioLayout it lays out
 * several children in the frame: the video, the full-screen button and overlays such as the
 * retry screen.
 */
public class ScaledAspectRatioLayout extends FrameLayout implements IAspectRatio {

    private static final long ZOOM_DURATION = 250;

    private double aspectRatio = 4.0 / 3.0;
    private boolean zoomedIn;
    private View fullScreenButton;
    private View sizeView;
    private View positionView;

    public ScaledAspectRatioLayout(Context context) {
        super(context);
    }

    public ScaledAspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaledAspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public double getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public void setAspectRatio(double desiredRatio) {
        if (desiredRatio != aspectRatio) {
            aspectRatio = desiredRatio;
            requestLayout();
        }
    }

    @Override
    public void onConfigurationChanged() {
        // The new size and the target's new place are known after the next layout (onLayout).
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        if (width > 0 && height > 0) {
            setAspectRatio((double) width / height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size of the ratio that fits the space given; the children are measured in it.
        int width = resolveSize(Integer.MAX_VALUE, widthMeasureSpec);
        int height = resolveSize(Integer.MAX_VALUE, heightMeasureSpec);
        if (width > height * aspectRatio) {
            width = (int) (height * aspectRatio + 0.5);
        } else {
            height = (int) (width / aspectRatio + 0.5);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // After a rotation the zoom is fitted again to the new sizes once every view is placed.
        if (changed && zoomedIn) {
            post(new Runnable() {
                @Override
                public void run() {
                    applyZoom(false);
                }
            });
        }
    }

    public boolean isZoomedIn() {
        return zoomedIn;
    }

    /**
     * The button keeps its size while the layout around it is zoomed.
     */
    public void setFullScreenButton(View fullScreenButton) {
        this.fullScreenButton = fullScreenButton;
    }

    /**
     * Zooms in so the layout, keeping its ratio, fills sizeView's size centred over positionView,
     * or zooms back to its own place when it is zoomed in.
     *
     * @return whether the layout is zoomed in now
     */
    public boolean toggleFullScreen(View sizeView, View positionView) {
        this.sizeView = sizeView;
        this.positionView = positionView;
        zoomedIn = !zoomedIn;
        applyZoom(true);
        return zoomedIn;
    }

    private void applyZoom(boolean animate) {
        float scale = 1;
        float dx = 0;
        float dy = 0;
        if (zoomedIn && getWidth() > 0 && getHeight() > 0) {
            scale = Math.min(sizeView.getWidth() / (float) getWidth(), sizeView.getHeight() / (float) getHeight());
            // Measured from the untransformed place: the parent's origin plus this view's offset.
            int[] target = new int[2];
            int[] parent = new int[2];
            positionView.getLocationOnScreen(target);
            ((View) getParent()).getLocationOnScreen(parent);
            dx = target[0] + positionView.getWidth() / 2f - (parent[0] + getLeft() + getWidth() / 2f);
            dy = target[1] + positionView.getHeight() / 2f - (parent[1] + getTop() + getHeight() / 2f);
            unclipAncestors();
        }
        // Drawn above its siblings while zoomed.
        ViewCompat.setTranslationZ(this, zoomedIn ? 1 : 0);
        animate().cancel();
        if (animate) {
            animate().scaleX(scale).scaleY(scale).translationX(dx).translationY(dy).setDuration(ZOOM_DURATION);
        } else {
            setScaleX(scale);
            setScaleY(scale);
            setTranslationX(dx);
            setTranslationY(dy);
        }
        if (fullScreenButton != null) {
            fullScreenButton.animate().cancel();
            fullScreenButton.animate().scaleX(1 / scale).scaleY(1 / scale).setDuration(animate ? ZOOM_DURATION : 0);
        }
    }

    /**
     * Lets the zoomed layout draw outside its ancestors, up to the one that holds positionView.
     */
    private void unclipAncestors() {
        for (ViewParent p = getParent(); p instanceof ViewGroup; p = p.getParent()) {
            ((ViewGroup) p).setClipChildren(false);
            for (ViewParent q = positionView.getParent(); q != null; q = q.getParent()) {
                if (q == p) {
                    return;
                }
            }
        }
    }
}
