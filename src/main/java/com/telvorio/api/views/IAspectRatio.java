/*
 * Contract for views whose width/height ratio is read, set, and driven by video size reports.
 */
package com.telvorio.api.views;

import android.media.MediaPlayer;

public interface IAspectRatio extends MediaPlayer.OnVideoSizeChangedListener {
    public double getAspectRatio();
    public void setAspectRatio(double desiredRatio);
    public void onConfigurationChanged();
}
