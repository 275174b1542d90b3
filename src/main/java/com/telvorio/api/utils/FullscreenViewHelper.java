package com.telvorio.api.utils;

import android.graphics.Rect;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * Animates an expanded view between a thumbnail's on-screen spot and scale and its own layout
 * position. Final position and bounds are captured once; start values are recomputed on every
 * zoom.
 */
public class FullscreenViewHelper {
    float startX;
    float startY;
    float startScale;
    float finalX;
    float finalY;
    Rect finalBounds = new Rect();
    boolean isInitialized = false;
    Animator animator;

    public boolean isInitialized() {
        return isInitialized;
    }

    public void resetInitialization() {
        isInitialized = false;
    }

    public void refreshStartValues(View thumbView) {
        // Note that this relies on the thumbView still being at the same place on the screen that
        // it was at when the view was initialized.
        final Rect startBounds = new Rect();
        thumbView.getGlobalVisibleRect(startBounds);
        // Calculate the starting scale relative to the final bounds.
        float startWidth = (float) startBounds.width();
        float startHeight = (float) startBounds.height();
        float finalWidth = finalBounds.width();
        float finalHeight = finalBounds.height();
        // Example: thumb 200x100 (aspect 2.0), final 1000x800 (1.25). Since 1.25 is not greater
        // than 2.0, startScale is 200/1000 = 0.2. An empty rect from an off-screen view gives zero
        // height and a NaN or infinite scale.
        float startAspect = startWidth / startHeight;
        float finalAspect = finalWidth / finalHeight;
        if (finalAspect > startAspect) {
            // The final aspect ratio is wider than the start, so fill to the
            // height
            startScale = startHeight / finalHeight;
        } else {
            // The final aspect ratio is taller than the start, so fill to the
            // width
            startScale = startWidth / finalWidth;
        }
        // Lastly, offset the starting bounds based on the relative positions
        // of the view bounds and this guy's original bounds
        // Offsets the expanded view from finalX/finalY by the
        // centre-to-centre distance, so at startScale its centre sits over the thumb's centre.
        this.startX = finalX + startBounds.centerX() - finalBounds.centerX();
        this.startY = finalY + startBounds.centerY() - finalBounds.centerY();
    }

    public void initialize(View expandedView) {
        // Runs once. Call resetInitialization after a layout change, or zooms keep targeting stale
        // bounds.
        if (!isInitialized) {
            // Remember the expanded view's final position and on-screen bounds once
            finalX = ViewHelper.getX(expandedView);
            finalY = ViewHelper.getY(expandedView);

            expandedView.getGlobalVisibleRect(finalBounds);
            isInitialized = true;
        }
    }

    public void zoomView(View thumbView, View expandedView) {
        // end() jumps a running animation to its final values and fires its end listener. After a
        // zoomBack that listener hides the view, which is why VISIBLE is set afterwards.
        if (this.animator != null) {
            this.animator.end();
            this.animator = null;
        }

        expandedView.setVisibility(View.VISIBLE);

        // Grab the end locations if not done yet, then refresh the start values
        initialize(expandedView);
        // Must follow initialize, since scale and offsets are measured against finalBounds and
        // finalX/finalY.
        refreshStartValues(thumbView);

        // Construct and run the parallel animation of the four translation and
        // scale properties (X, Y, SCALE_X, and SCALE_Y).
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(expandedView, "x", startX, finalX))
                .with(ObjectAnimator.ofFloat(expandedView, "y", startY, finalY))
                .with(ObjectAnimator.ofFloat(expandedView, "scaleX", startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedView, "scaleY", startScale, 1f));

        set.setDuration(250);
        set.setInterpolator(new FastOutSlowInInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animator = null;
            }
        });

        this.animator = set;
        this.animator.start();
    }

    public void zoomBack(final View expandedView) {
        if (this.animator != null) {
            this.animator.end();
            this.animator = null;
        }

        initialize(expandedView);

        // Starts from wherever the view currently is rather than from finalX/finalY.
        final float startBoundsX = ViewHelper.getX(expandedView);
        final float startBoundsY = ViewHelper.getY(expandedView);

        // Animate the four positioning/sizing properties in parallel, back to their
        // original values.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedView, "x", startBoundsX, startX))
                .with(ObjectAnimator.ofFloat(expandedView, "y", startBoundsY, startY))
                .with(ObjectAnimator.ofFloat(expandedView, "scaleX", 1f, startScale))
                .with(ObjectAnimator.ofFloat(expandedView, "scaleY", 1f, startScale));

        set.setDuration(250);
        set.setInterpolator(new FastOutSlowInInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden on both end and cancel, so the expanded view never stays visible after
                // zooming back.
                expandedView.setVisibility(View.INVISIBLE);
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                expandedView.setVisibility(View.INVISIBLE);
                animator = null;
            }
        });

        this.animator = set;
        this.animator.start();
    }
}
