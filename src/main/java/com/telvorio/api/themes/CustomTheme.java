/*
 * Applies a brand color and logo to an Android view hierarchy by walking it recursively from a
 * root view. On the first applyTheme call, if the tree holds the logo image view, the logo file is
 * decoded and checked for whether it is effectively all white. Then every ViewGroup child is
 * visited and each leaf is themed: banner views, ripple backgrounds, buttons and progress bars.
 * The white-logo flag decides which banner views show the brand color, so the decode happens
 * before any leaf is visited.
 */
package com.telvorio.api.themes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.widgets.StyleableButton;

import java.io.FileInputStream;
import java.io.IOException;

public class CustomTheme
{
    private static final String TAG = CustomTheme.class.getSimpleName();



    /**
     * A pixel counts as non-white only when it is visible (alpha above 10) and red, green and blue
     * all fall below 240. So 0xFF808080 is non-white, while 0xFFF0F0F0 and 0x05000000 are not.
     */
    final int WHITE_THRESHOLD = 240;

    protected String mLogoPath = null;
    protected Integer mColor = 0;
    /**
     * Stays true until a decoded logo shows a non-white pixel. With no logo path or an undecodable
     * file, the banners are treated as if the logo were white.
     */
    protected boolean mIsLogoPureWhite = true;

    private Bitmap mLogoImage = null;
    /**
     * Set after the first applyTheme call on this instance, whether or not a logo was found. The
     * recursive calls and any later calls therefore never search again.
     */
    private boolean mHasSearchedForLogo = false;

    protected boolean mThemeButtons = true;
    protected boolean mThemeProgressBar = true;


    /**
     * Does nothing when the interview or its brand is null; otherwise builds a one-off theme from
     * the brand's local logo path and primary color.
     */
    public static void applyCustomTheme(Activity activity, Interview interview) {
        if (interview != null && interview.brand != null) {
            CustomTheme theme = new CustomTheme(
                    interview.brand.localLogo,
                    interview.brand.primaryColor);
            theme.applyTheme(activity);
        }
    }


    public CustomTheme(String logoPath, Integer color) {
        mLogoPath = logoPath;
        mColor = color;
    }

    /**
     * Returning false skips the upfront decode in applyTheme. loadLogo then decodes lazily when it
     * reaches the logo view, and banners visited before that use the default white flag.
     */
    protected boolean isAbleLoadLogoEarly() {
        return true;
    }

    protected boolean isLogoPureWhite() {
        return mIsLogoPureWhite;
    }


    public void applyTheme(Activity activity) {
        applyTheme(activity.getWindow().getDecorView());
    }

    public void applyTheme(View view) {
        // findViewById searches the whole subtree of this first view, so the check covers
        // everything under the root the caller passed in.
        if ( isAbleLoadLogoEarly() && !mHasSearchedForLogo ) {
            if ( view.findViewById(R.id.imgLogo) != null ) {
                loadLogoIntoBitmap( view.getContext() );
            }
            mHasSearchedForLogo = true;
        }

        // Containers are not themed themselves; each child is themed in turn. Leaves get colors
        // only when mColor is non-null, while the logo step at the end runs either way.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                applyTheme( ((ViewGroup)view).getChildAt(i));

        } else if (mColor != null) {
            if ( view.getId() == R.id.banner_color )
                view.setBackgroundColor(mColor);

             // Hidden when the logo is all white; otherwise shown in the brand color.
             if ( view.getId() == R.id.banner_color_always ) {
                view.setBackgroundColor(mColor);
                view.setVisibility( isLogoPureWhite() ? View.GONE : View.VISIBLE );
            }
            // A white logo gets the brand color behind it so it stays visible; any other logo sits
            // on white.
            if ( view.getId() == R.id.banner_color_maybe_white)
                view.setBackgroundColor(isLogoPureWhite() ? mColor : Color.WHITE);

            applyRippleThemeColor(view, mColor);

            // A button with a background goes to stylizeButton, which only changes StyleableButton
            // instances. A button without a background gets the color as its text instead.
            if( mThemeButtons && view instanceof Button ) {
                Button button = (Button)view;
                Drawable bg = view.getBackground();
                if ( bg != null ) {
                    stylizeButton(button, mColor);
                } else
                    button.setTextColor(mColor);
            }
            else if ( mThemeProgressBar && view instanceof ProgressBar)
            {
                Drawable progress = ((ProgressBar)view).getProgressDrawable();
                if ( progress instanceof LayerDrawable ) {
                    LayerDrawable layeredDrawable = (LayerDrawable)progress;
                    // Both layers become horizontal clips anchored left, so the fill grows from
                    // the left with the level. The secondary layer keeps the brand RGB at alpha
                    // 0x20, e.g. 0xFF3366CC gives 0x203366CC.
                    layeredDrawable.setDrawableByLayerId(android.R.id.progress, new ClipDrawable(new ColorDrawable(mColor), Gravity.LEFT, ClipDrawable.HORIZONTAL));
                    layeredDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, new ClipDrawable(new ColorDrawable(0x20000000 | (mColor & 0x00FFFFFF)), Gravity.LEFT, ClipDrawable.HORIZONTAL));
                }
            }
        }

        // Runs for every view, including when mColor is null.
        if ( view instanceof ImageView && view.getId() == R.id.imgLogo )
            loadLogo( (ImageView)view );
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyRippleThemeColor(View view, int color) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable instanceof RippleDrawable) {
                RippleDrawable rippleDrawable = (RippleDrawable) bgDrawable;
                // The mask keeps the color's RGB and ANDs its alpha with 0x40, so an opaque
                // 0xFF3366CC becomes 0x403366CC. A color whose alpha lacks that bit, such as alpha
                // 0x80, yields alpha 0.
                rippleDrawable.setColor(ColorStateList.valueOf(0x40FFFFFF & color));
            }
        }
    }

    /**
     * LoadLogoIntoBitmap
     *<p>
     *     Check the file path and if it can be found, load it.
     *</p>
     */
    protected synchronized void loadLogoIntoBitmap( Context context ) {
        // synchronized serializes calls on one instance, since they write the shared bitmap and
        // white flag. openFileInput reads from the app's private files directory, and a missing
        // file arrives as FileNotFoundException, which is caught below as an IOException.
        if ( mLogoPath != null ) {
            FileInputStream fin;
            try {
                fin = context.openFileInput(mLogoPath);
                mLogoImage = BitmapFactory.decodeStream(fin);
                if (mLogoImage != null) {
                    // Reads the whole image as ARGB ints, width times height of them, and the scan
                    // stops at the first visible non-white pixel.
                    int[] pixels = new int[mLogoImage.getWidth() * mLogoImage.getHeight()]; // Get the pixels
                    mLogoImage.getPixels(pixels, 0, mLogoImage.getWidth(), 0, 0, mLogoImage.getWidth(), mLogoImage.getHeight());
                    boolean isPureWhite = true;
                    for (int i = 0; i < pixels.length; i++) {
                        int A = (pixels[i] >> 24) & 0xFF;
                        int R = (pixels[i] >> 16) & 0xFF;
                        int G = (pixels[i] >> 8) & 0xFF;
                        int B = pixels[i] & 0xFF;
                        if (A > 10 && (R<WHITE_THRESHOLD && G<WHITE_THRESHOLD && B<WHITE_THRESHOLD)) {
                            isPureWhite = false;
                            break;
                        }
                    }
                    mIsLogoPureWhite = isPureWhite;
                }

                fin.close();
            } catch (IOException ex) {
                Log.e(TAG, "Could not read file stream");
            }
        }
    }

    protected void loadLogo( ImageView imgView ) {
        // Decodes on demand when the early load was skipped or found nothing. A failed decode
        // leaves the view's image unchanged.
        if ( mLogoImage == null )
            loadLogoIntoBitmap( imgView.getContext() );

        if ( mLogoImage != null )
            imgView.setImageBitmap(mLogoImage);
    }

    public static void stylizeButton(Button button, int color) {
        if( button instanceof StyleableButton ) {
            ((StyleableButton) button).stylizeButton( color );
        }
    }



}
