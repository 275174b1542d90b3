/*
 * Opens a VideoCamera and starts its preview on an AsyncTask worker thread, retrying with growing
 * pauses and restarting when the requested size changes during setup. The UI thread can push a new
 * size through setUpdatedSize or cancel with destroy. Both coordinate with doInBackground through
 * this object's lock and the isDestroyed and isFinished flags. A camera that is not returned is
 * released on the worker, and onPostExecute passes the result to the Callback unless the task was
 * destroyed without producing a camera.
 */
package com.telvorio.candidate.recorders;

import android.os.AsyncTask;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.telvorio.api.exceptions.RecorderException;
import com.telvorio.api.logging.Log;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VideoCameraSetup extends AsyncTask<Void, Void, VideoCamera>
{
    private static final String TAG = VideoCameraSetup.class.getSimpleName();
    private static final int MAX_RETRIES = 10;

    public interface Callback
    {
        public void onFinished(VideoCamera camera);
    }

    /**
     * Static counter that gives each instance a letter prefix in its log tag: the first instance
     * logs as "A-VideoCameraSetup", the next as "B-VideoCameraSetup".
     */
    private static char localId = 'A';

    private int width;
    private int height;
    private final VideoCamera.Facing facing;
    private boolean isDestroyed = false;
    private boolean isFinished = false;
    private boolean isCameraEnabled = false;
    private final SurfaceView preview;
    private final Callback callback;
    private final boolean isForRecording;
    private final WindowManager windowManager;

    /**
     * Latest requested size; after the preview starts it is compared with width and height to
     * detect a change made during setup.
     */
    private int updatedWidth;
    private int updatedHeight;

    private final String localTag;
    private String errorMessage;

    public VideoCameraSetup(WindowManager window_manager,
                            SurfaceView preview, int width, int height, boolean isForRecording,
                            VideoCamera.Facing facing, Callback callback)
    {
        this.windowManager = window_manager;
        this.preview = preview;

        this.width = width;
        this.height = height;

        this.updatedWidth = width;
        this.updatedHeight = height;

        this.callback = callback;
        this.facing = facing;
        this.isForRecording = isForRecording;

        this.localTag = String.valueOf(localId++) + "-" + TAG;
    }

    /**
     * User wants to get the actual resolution used, compare this to your original and then invert
     * aspect ratio if necessary.
     * @return true if user must invert aspect ratio
     */
    public boolean doInvertAspectRatio()
    {
        // True for portrait requests, because the preview size search swaps them to landscape
        // before choosing a size.
        return this.width < this.height;
    }

    /**
     * Shares the lock with the final check in doInBackground, so a size set before that check
     * causes a restart. A false return tells the caller setup already finished at the old size.
     */
    public synchronized boolean setUpdatedSize(int width, int height)
    {
        this.updatedWidth = width;
        this.updatedHeight = height;
        return !this.isFinished;
    }

    public void destroy(int timeoutInSeconds)
    {
        boolean wasDestroyed;
        synchronized(this)
        {
            // Only the first call sets the flag and waits; later calls return at once.
            wasDestroyed = this.isDestroyed;
            this.isDestroyed = true;
        }
        if(!wasDestroyed)
        {
            try {
                // Gives the worker up to the timeout to reach an isEarlyOut check and release its
                // camera. Timeouts and interrupts are ignored.
                VideoCamera camera = this.get((long)timeoutInSeconds, TimeUnit.SECONDS);
                Log.v(TAG, "Camera setup cancelled, received: " + camera);
            } catch (InterruptedException e)
            {

            } catch (ExecutionException e)
            {
                Log.e(TAG, "Execution exception while trying to destroy camera setup.");
            } catch (TimeoutException e)
            {

            }

        }
    }

    @Override
    protected VideoCamera doInBackground(Void... params)
    {
        VideoCamera camera = null;

        int failedAttempts = 0;
        // failedAttempts counts failed attempts only; restarts after a size change leave it unchanged.
        while(failedAttempts < MAX_RETRIES)
        {
            if(this.isEarlyOut(null))
            {
                return null;
            }

            // Cleared on each pass so a camera already released after a size change is not
            // released again at the end of the loop if the next constructor throws.
            camera = null;

            try
            {
                Log.d(this.localTag, "Attempt " + failedAttempts + " to setup camera in the background");
                // Open the camera with the requested facing.
                camera = new VideoCamera(this.facing);
                // A RecorderException here escapes the inner try and reaches the Throwable
                // handler, after which the check at the loop's end releases the camera.
                camera.setPreviewSize(this.width, this.height, this.isForRecording);
                try {
                    if (this.isEarlyOut(camera)) return null;

                    camera.startPreview(this.preview, this.windowManager);

                    if (this.isEarlyOut(camera)) return null;

                    // The lock makes the size comparison and setting isFinished atomic with
                    // respect to setUpdatedSize.
                    synchronized(this)
                    {
                        if (this.isEarlyOut(camera)) return null;
                        if(this.width == this.updatedWidth && this.height == this.updatedHeight)
                        {
                            this.isFinished = true;
                            return camera; // Success
                        } else {
                            Log.d(this.localTag, "Size changed while processing: (" + this.width + ", " + this.height + ") to (" + this.updatedWidth + ", " + this.updatedHeight + ")");
                            camera.release();
                            this.width = this.updatedWidth;
                            this.height = this.updatedHeight;
                        }
                    }
                    // Size changed; retry right away with the new size without counting an attempt.
                    continue;

                } catch (RecorderException e) {
                    Log.e(this.localTag, "Could not start preview: " + e.getMessage());
                    e.printStackTrace();
                    camera.release();
                    camera = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.errorMessage = "Unable to set preview surface";
                    camera.release();
                    camera = null;
                }
            } catch(Throwable e)
            {
                e.printStackTrace();
                this.errorMessage = e.getMessage();
            }

            if(camera != null)
            {
                camera.release();
            }

            // The pause grows with each failure: 750 ms after the first, 1500 ms after the second,
            // up to 7500 ms after the tenth, about 41 seconds of waiting before giving up.
            ++failedAttempts;

            // Failed; wait a little longer after each attempt before trying again.
            try {
                Thread.sleep(750 * failedAttempts);
            } catch (InterruptedException i)
            {

            }
        }

        Log.e(this.localTag, "Giving up setting up recorder");
        return null;
    }

    private boolean isEarlyOut(VideoCamera camera)
    {
        // Releases camera that isn't returned and determines if function should early out.
        boolean result = false;
        if(this.isDestroyed)
        {
            Log.d(this.localTag, "Even though the camera was captured the request was cancelled");
            if(camera != null)
            {
                camera.release();
            }
            result = true;
        }

        return result;
    }

    public String getErrorMessage()
    {
        return this.errorMessage;
    }

    @Override
    protected void onPostExecute(VideoCamera result)
    {
        // A destroyed task that still produced a camera reports it, so the callback receives that
        // camera; only a destroyed task with no camera skips the callback.
        boolean isNoCamera = this.isDestroyed && result == null;
        if (this.callback != null && !isNoCamera)
        {
            this.callback.onFinished(result);
        }
    }
}
