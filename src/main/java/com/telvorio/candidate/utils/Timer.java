/*
 * Calls a callback over and over, every mTimeout milliseconds (1000 by default), on the thread
 * whose Handler was created in the constructor, until stop is called.
 */
package com.telvorio.candidate.utils;

import android.os.Handler;
import android.os.SystemClock;

public class Timer {

    public static interface Callback {
        public void tick();
    }

    protected Handler mHandler;
    protected boolean mIsRunning = false;

    protected Callback mCallback = null;

    public Timer(Callback callback) {
        init(callback, 1000);
    }

    public Timer(Callback callback, long timeout) {
        init(callback, timeout);
    }

    protected void init(Callback callback, long timeout) {
        mTimeout = timeout;
        mCallback = callback;
        mHandler = new Handler();
    }

    long nextTick = 0;
    /**
     * Field initializers run before the constructor body, so the timeout passed to init replaces
     * this default.
     */
    long mTimeout = 1000;

    protected Runnable callCallback = new Runnable() {
        @Override
        public void run() {
            if (mIsRunning) {
                if (mCallback != null) {
                    mCallback.tick();
                }

                // Each target advances from the previous target rather than from now, so ticks
                // stay on a fixed grid. For example, a start at uptime 5000 with 1000 ms gives
                // 6000, 7000 and 8000 even if one tick runs late.
                nextTick += mTimeout;
                mHandler.postAtTime(this, nextTick);
            }
        }
    };

    public void start() {
        mIsRunning = true;
        nextTick = SystemClock.uptimeMillis() + mTimeout;
        mHandler.postAtTime(callCallback, nextTick);
    }

    public void stop() {
        mIsRunning = false;
        mHandler.removeCallbacks(callCallback);
    }

    /**
     * The first tick after a restart comes a full timeout after now, not on the old grid.
     */
    public void restart() {
        stop();
        start();
    }
}
