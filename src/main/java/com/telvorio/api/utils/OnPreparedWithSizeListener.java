/*
 * Adapts MediaPlayer's prepared and video-size callbacks into one OnPreparedCompleteListener.
 * onPrepared always reports preparation first. If the player already knows the video size, it is
 * reported at once. Otherwise this object registers itself for size changes, forwards the first
 * one, then unregisters.
 */
package com.telvorio.api.utils;

import android.media.MediaPlayer;

public class OnPreparedWithSizeListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
    public interface OnPreparedCompleteListener {
        public void onPrepareComplete(MediaPlayer mp);

        public void onVideoSizeModified(MediaPlayer mediaPlayer, int width, int height);
    }

    protected OnPreparedCompleteListener onPreparedListener;

    public OnPreparedWithSizeListener(OnPreparedCompleteListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    /**
     * Leaves onPreparedListener null. A subclass built this way must assign the field before
     * either MediaPlayer callback reaches the trigger methods, because they call it directly.
     */
    protected OnPreparedWithSizeListener() {}

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int width = mediaPlayer.getVideoWidth();
        int height = mediaPlayer.getVideoHeight();

        // A zero width or height means the size is not known yet at prepare time.
        boolean gotSize = (width != 0 && height != 0);

        triggerOnPrepared(mediaPlayer);
        if(gotSize) {
            triggerOnSizeChanged(mediaPlayer, width, height);
        }
        else {
            mediaPlayer.setOnVideoSizeChangedListener(this);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Unregistering first means only the first size change after preparation is forwarded.
        mediaPlayer.setOnVideoSizeChangedListener(null);

        triggerOnSizeChanged(mediaPlayer, width, height);
    }

    private void triggerOnPrepared(MediaPlayer mediaPlayer) {
        onPreparedListener.onPrepareComplete(mediaPlayer);
    }

    private void triggerOnSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        onPreparedListener.onVideoSizeModified(mediaPlayer, width, height);
    }
}
