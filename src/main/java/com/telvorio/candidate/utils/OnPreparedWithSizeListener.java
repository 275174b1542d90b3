/*
 * Splits MediaPlayer preparation into two signals: onPreparedToStart as soon as the player is
 * prepared, and onPreparedToSeek only once a nonzero video size is known. Register it as the
 * prepared listener. If the size is still unknown at that point, it registers itself for size
 * changes, forwards the first size it gets and then unregisters. Either callback target may be
 * null, and then that signal is skipped.
 */
package com.telvorio.candidate.utils;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;

public class OnPreparedWithSizeListener implements
        OnPreparedListener, OnVideoSizeChangedListener {

    public interface OnPreparedCompleteListener {
        public void onPreparedToStart(MediaPlayer mp);
        public void onPreparedToSeek(MediaPlayer mp);
    }

    OnPreparedCompleteListener onPreparedListener;
    OnVideoSizeChangedListener onSizeChangedListener;

    boolean isPrepared = false;

    Object prepareLock = new Object();

    public OnPreparedWithSizeListener(
            OnPreparedCompleteListener preparedListener,
            OnVideoSizeChangedListener sizeChangedListener) {
        onPreparedListener = preparedListener;
        onSizeChangedListener = sizeChangedListener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int vWidth = mp.getVideoWidth();
        int vHeight = mp.getVideoHeight();

        // A width or height of 0 means the player has not reported the video size yet. Seeking is
        // deferred until it does.
        boolean readyToSeek = vWidth != 0 && vHeight != 0;

        // Start is signalled before the size and seek signals, whichever branch runs next.
        triggerOnPrepared(mp);

        if (readyToSeek) {
            triggerOnSizeChanged(mp, vWidth, vHeight);
            triggerOnReadyToSeek(mp);
        } else {
            // Wait until the video size is known before reporting ready to seek
            mp.setOnVideoSizeChangedListener(this);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Unregistering first means only the first size change after preparation passes through
        // this object, so onPreparedToSeek fires once.
        mp.setOnVideoSizeChangedListener(null);
        triggerOnSizeChanged(mp, width, height);
        triggerOnReadyToSeek(mp);
    }

    private void triggerOnReadyToSeek(MediaPlayer mp) {
        if (onPreparedListener != null) {
            onPreparedListener.onPreparedToSeek(mp);
        }
    }

    private void triggerOnPrepared(MediaPlayer mp) {
        if (onPreparedListener != null) {
            onPreparedListener.onPreparedToStart(mp);
        }
    }

    private void triggerOnSizeChanged(MediaPlayer mp, int w, int h) {
        if (onSizeChangedListener != null) {
            onSizeChangedListener.onVideoSizeChanged(mp, w, h);
        }
    }

}
