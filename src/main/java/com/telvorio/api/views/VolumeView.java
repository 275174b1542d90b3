/*
 * Shows a volume level as five inflated blocks that fill from the last child toward the first.
 * setVolume takes a value from 0 to 100 and shows whole blocks at full opacity, the next block
 * partly transparent, and hides the rest.
 */
package com.telvorio.api.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telvorio.api.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VolumeView extends LinearLayout {

    float volume = 0;

    public VolumeView(Context context) {
        super(context);
        init(context);
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Each inflate call attaches one more block to this layout, so the block count, and the share
     * of volume each block stands for, follows from this loop.
     */
    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < 5; i++) {
            inflater.inflate(R.layout.view_volume_block, this, true);
        }
    }

    public void setVolume(float percents) {

        int count = getChildCount();

        // With five blocks each one covers 20 percent. For example, 50 gives 2.5 levels: two full
        // blocks, a third at alpha 0.5, and two hidden.
        float levelSize = 100 / (float) count;
        float levels = percents / levelSize;

        int integerLevel = (int) levels;
        float fractionalLevel = Math.min(levels - integerLevel, 1.0f);

        for (int i = 0; i < count; i++) {
            // Indexing from the end makes the last child the first block to light up.
            View view = getChildAt(count - i - 1);
            if (i < integerLevel) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(1.0f);
            } else if (i == integerLevel) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(fractionalLevel);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }
}
