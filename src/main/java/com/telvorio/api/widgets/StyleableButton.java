/*
 * A Button drawn in one of two styles: the default style, with white text over a color the caller
 * supplies, and a white style, with grey text over a near-white background. stylizedColor keeps
 * the caller's color while the white style is showing, so switching back can repaint it.
 * forceStylizeButton builds the background each time it is called: a ripple over a solid color on
 * Lollipop and later, and a pressed/unpressed drawable pair tinted with the color on older
 * versions. The XML attribute button_style set to 1 selects the white style when the view is
 * inflated.
 */
package com.telvorio.api.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.telvorio.api.R;
import com.telvorio.api.utils.Utils;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Any Button view the overrides its text color with white and stylizes the background with
 * colors comes here. 1. android.widget.Button doesn't support subtle click animations. 2. app theme
 * won't do.
 */
public class StyleableButton extends Button {
    private static final String TAG = StyleableButton.class.getSimpleName();

    private boolean isWhiteStyle = false;
    /**
     * Stays 0 until stylizeButton is called, so returning to the default style before then paints
     * color 0.
     */
    private int stylizedColor = 0;

    public StyleableButton(Context context) {
        // Skips init, so no background is built until stylizeButton or a real style change is
        // made.
        super(context);
    }

    public StyleableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public StyleableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray array =
                getContext().obtainStyledAttributes(attrs, R.styleable.StyleableButton);
        // A missing attribute reads as 0, which is the default style; because the field already
        // starts false, nothing is painted in that case.
        changeButtonStyle(array.getInt(R.styleable.StyleableButton_button_style, 0) == 1);
        array.recycle();
    }

    public void changeButtonStyle(boolean isWhiteStyle) {
        // Asking for the style already in place does nothing; stylizeButton is then the only way
        // to repaint.
        if(isWhiteStyle != this.isWhiteStyle) {
            this.isWhiteStyle = isWhiteStyle;
            if (isWhiteStyle) {
                this.setTextColor(0xFF888888);
                forceStylizeButton(0xFFF9F9F9);
            } else {
                this.setTextColor(0xFFFFFFFF);
                forceStylizeButton(stylizedColor);
            }
        }
    }

    public void animateButtonStyleChange(boolean isWhiteStyle) {
        // Animates the text from whatever color it currently has. This method leaves the
        // isWhiteStyle field unchanged, so only the painted colors move.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                getCurrentTextColor(), isWhiteStyle ? 0xFF888888 : 0xFFFFFFFF);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                StyleableButton.this.setTextColor((Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();

        // The background runs from the opposite style's color to the target one; going to white,
        // it goes from stylizedColor to 0xFFF9F9F9. Every frame builds a new background drawable.
        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                (isWhiteStyle ? stylizedColor : 0xFFF9F9F9),
                (!isWhiteStyle ? stylizedColor : 0xFFF9F9F9));
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                forceStylizeButton((Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void stylizeButton(int color) {
        stylizedColor = color;
        // In the white style the color is only stored, and it appears on the next switch back.
        if (!isWhiteStyle) {
            forceStylizeButton(color);
        }
    }

    private void forceStylizeButton(int color) {
        final Context context = getContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The ripple uses Utils.interpolateColors of the base color and white at 0.2, so it
            // differs from the fill color.
            int interpolatedColor = Utils.interpolateColors(color, 0xFFFFFFFF, 0.2f);
            RippleDrawable drawable = new RippleDrawable(ColorStateList.valueOf(interpolatedColor),
                    new ColorDrawable(color), null);
            setBackground(drawable);
        } else {
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { -android.R.attr.state_pressed }, context
                    .getResources().getDrawable(R.drawable.btn_primary_gray_light));
            drawable.addState(new int[] { android.R.attr.state_pressed },
                    context.getResources().getDrawable(R.drawable.btn_primary_gray_dark));
            // MULTIPLY tints the grey drawables toward the given color.
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // Padding is saved here and reapplied after the background is set, because a new
            // background drawable can replace the view's padding with its own.
            final int left = getPaddingLeft();
            final int top = getPaddingTop();
            final int right = getPaddingRight();
            final int bottom = getPaddingBottom();
            // setBackground exists only from Jelly Bean onward, so older versions use the
            // deprecated setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundDrawable(drawable);
            } else {
                setBackground(drawable);
            }
            setPadding(left, top, right, bottom);
        }
    }
}
