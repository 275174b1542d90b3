/*
 * Opens a camera preview only when three conditions hold together: the host is running, the
 * preview surface has a non-zero size, and permissions were granted. The flags for these live
 * under one lock. Lifecycle, surface and permission callbacks each update their flag and then call
 * startCameraSetupIfReady, which starts an asynchronous VideoCameraSetup for the current surface
 * size. Its result reaches onCameraSetup, which takes over the camera or releases it if the setup
 * was cancelled or the host paused in the meantime. An OnCameraSetupListener is told when the
 * camera stops, starts initializing, becomes ready or fails.
 */
package com.telvorio.candidate.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.recorders.VideoCamera;
import com.telvorio.candidate.recorders.VideoCameraSetup;

/**
 * Controls camera setup and ensures that activity pausing doesn't lead to losing the surface or camera
 * 
 */
public class SafeCameraSetup implements SurfaceHolder.Callback {
    private static final String TAG = "SafeCameraSetup";

    private SurfaceView mPreview;
    private VideoCamera mCamera = null;
    private VideoCameraSetup mCameraSetup = null;

    private boolean mSurfaceReady = false;
    /**
     * Starts true, so only a pause blocks setup; mHasPermissions starts false, so nothing opens
     * until onPermissionsGranted is called.
     */
    private boolean mIsRunning = true;
    /**
     * While set, surface size changes never restart a camera that already exists.
     */
    private boolean mIsRecording = false;
    /**
     * Forces a camera restart on the next setup attempt even when the size still fits; it is
     * cleared after that restart and on resume.
     */
    private boolean mOrientationChanged = false;
    private boolean mHasPermissions = false;

    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    /**
     * Guards the flags, mCamera and mCameraSetup; methods with Unsafe in their name expect the
     * caller to already hold it.
     */
    Object mCameraLock = new Object();

    VideoCamera.Facing mCameraFacing = VideoCamera.Facing.Front;

    private Context mContext;

    OnCameraSetupListener onCameraSetup;

    public SafeCameraSetup(Context context) {
        mContext = context;
    }

    public SafeCameraSetup setCameraFacing(VideoCamera.Facing facing){
        mCameraFacing = facing;
        return this;
    }

    public void setOnCameraSetupListener(OnCameraSetupListener listener){
        onCameraSetup = listener;
    }

    public void setPreview(SurfaceView preview) {
        mPreview = preview;
    }



    public void onOrientationChanged(){
        synchronized (mCameraLock) {
            mOrientationChanged = true;
        }
    }
    public void onStartRecording(){
        synchronized (mCameraLock) {
            mIsRecording = true;
        }
    }
    public void onStopRecording(){
        synchronized (mCameraLock) {
            mIsRecording = false;
        }
    }

    public void onPermissionsGranted() {
        synchronized (mCameraLock) {
            mHasPermissions = true;
            startCameraSetupIfReady();
        }
    }

    public void onPause() {
        synchronized (mCameraLock) {
            mIsRunning = false;

            if (onCameraSetup != null) {
                onCameraSetup.onCameraStopped();
            }
        }
        // Runs after the lock is released; stopCameraPreview clears mCameraSetup, so a setup that
        // finishes later finds it null and releases its camera.
        stopCameraPreview();
        releaseHardware();
    }

    public void onResume() {
        Log.d(TAG, "Video question onResume");
        synchronized (mCameraLock) {
            // Reset orientation changed flag
            mOrientationChanged = false;

            // Mark that the activity is now running
            mIsRunning = true;

            startCameraSetupIfReady();
        }

    }

    /** Called when surface is first created */
    public void surfaceCreated(SurfaceHolder holder) {
        // nothing to do here.  See surfaceChanged
    }

    /** Called when surface is first created, then anything but rotations */
    public void surfaceChanged(SurfaceHolder surfaceHolder, final int format, int width, int height) {

        if (width == 0 && height == 0) {
            Log.d(TAG, "Dimensions of surface are 0,0.  Not settings up camera");
        } else {
            Log.d(TAG, String.format("Surface changed - width (%d), height(%d)", width, height));
            synchronized (mCameraLock) {
                mSurfaceReady = true;
                mSurfaceWidth = width;
                mSurfaceHeight = height;
                startCameraSetupIfReady();
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        synchronized (mCameraLock) {
            // The camera is stopped but kept; a later surfaceChanged with a non-zero size enters
            // setup again and either reuses or restarts it.
            mSurfaceReady = false;
        }
        stopCameraPreview();
    }

    private void startCameraSetupIfReady() {
        synchronized (mCameraLock) {
            // If any one of the three conditions is missing, setup waits for whichever callback
            // later supplies it.
            if (!mIsRunning || !mSurfaceReady || !mHasPermissions) return;

            startCameraSetupUnsafe();
        }
    }

    private void startCameraSetupUnsafe() {

        Log.v(TAG, "startCameraSetupUnsafe");

        if (!mIsRunning || !mSurfaceReady) {
            throw new RuntimeException("Cannot start camera unless running and surface is ready.");
        }

        // Branch order matters. A camera that is recording is never resized, and a pending setup
        // takes the new size if setUpdatedSize accepts it. An existing camera is kept unless its
        // size or the orientation no longer fits; in that case it is stopped and released, and a
        // new setup starts below.
        if (mCamera != null && mIsRecording){
            Log.v(TAG, "Ignore camera resize, recording in progress.");
            return;
        } else if (mCameraSetup != null && mCameraSetup.setUpdatedSize(mSurfaceWidth, mSurfaceHeight)) {
            // Already in progress of setting up, updating size.
            return;
        } else if (mCamera != null) {
            boolean needsResize = mCamera.isResizeRequired(mSurfaceWidth, mSurfaceHeight, true);

            if (needsResize || mOrientationChanged) {

                Log.v(TAG, "startCameraSetupUnsafe restarting... sizes aren't compatible.");

                if (onCameraSetup != null) {
                    onCameraSetup.onCameraStopped();
                }

                stopCameraPreview();
                releaseHardware();
                mOrientationChanged = false;
            } else {
                // Already good! No need to do anything.
                return;
            }
        }

        if (onCameraSetup != null) {
            onCameraSetup.onCameraInitializing();
        }

        int targetWidth = mSurfaceWidth;
        int targetHeight = mSurfaceHeight;

        WindowManager winManager = (WindowManager) mContext.getSystemService(
                Context.WINDOW_SERVICE);

        // Start setting up camera
        mCameraSetup = new VideoCameraSetup(winManager, mPreview, targetWidth, targetHeight, true, mCameraFacing,
                new VideoCameraSetup.Callback() {
                    @Override
                    public void onFinished(VideoCamera camera) {
                        // mCameraSetup may already be null if the setup was cancelled; false is
                        // passed then, and onCameraSetup releases the camera anyway.
                        boolean invertAspectRatio = mCameraSetup != null ? mCameraSetup.doInvertAspectRatio() : false;
                        onCameraSetup(camera, invertAspectRatio);
                    }
                });
        // Setup runs asynchronously; the camera arrives through onFinished above, not when this
        // call returns.
        mCameraSetup.execute((Void) null);
    }

    public void stopCameraPreview() {
        synchronized (mCameraLock) {
            if (mCameraSetup != null) {
                // Clearing this field is what onCameraSetup checks to decide that a camera
                // arriving late must be released.
                mCameraSetup.destroy(10);
                mCameraSetup = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
            }
        }
    }

    protected void releaseHardware() {
        Log.d(TAG, "Releasing hardware");
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Takes over the camera that has been set up, or releases it if the activity is paused. Must be called while holding
     * mCameraLock.
     */
    private void onCameraSetupUnsafe(VideoCamera camera, boolean invertAspect) {

        // Setup can complete after onPause; the camera is released so a stopped host does not hold
        // it.
        if (!mIsRunning) {
            Log.d(TAG, "Activity is paused.  Releasing camera");
            camera.release();
            return;
        }

        Log.d(TAG, "Camera has been set up");
        // Captured before the field is cleared so the listener still receives the setup object
        // that produced this camera.
        VideoCameraSetup cameraSetup = mCameraSetup;
        mCameraSetup = null;
        mCamera = camera;
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera camera) {
                // A camera server death gets the retry message; every other error code gets the
                // generic unknown-error message.
                if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                    showError(R.string.retry_or_contact_support);
                } else {
                    showError(R.string.videoCameraErrorUnknown);
                }
            }
        });

        if (onCameraSetup != null) {
            onCameraSetup.onCameraSetup(cameraSetup, camera, invertAspect);
        }
    }

    private void showError(int stringId) {
        if (onCameraSetup != null) {
            onCameraSetup.onCameraError(stringId);
        }
    }

    /**
     * Receives the result of a finished setup; a null camera means the setup failed and is
     * reported as an error without changing any camera state.
     */
    protected void onCameraSetup(VideoCamera camera, boolean invertAspect) {

        // Check for camera failure
        if (camera == null) {
            // Mark camera error - don't continue (surface will still get there)
            showError(com.telvorio.candidate.generic.R.string.videoCameraErrorCannotSetUp);
            return;
        }

        // Anything but failure is ambiguous, and we need to be thread safe
        synchronized (mCameraLock) {
            if (mCameraSetup == null) {
                // Cancelled too late, release resources
                if (Log.isV) Log.v(TAG, "Cancelled too late.  Releasing camera.");
                camera.release();
                return;
            }

            onCameraSetupUnsafe(camera, invertAspect);
        }
    }

    /**
     * onCameraStopped, onCameraInitializing and onCameraSetup are called while mCameraLock is
     * held; onCameraError is called from the camera's error callback.
     */
    public static interface OnCameraSetupListener {

        void onCameraStopped();

        void onCameraInitializing();

        void onCameraSetup(VideoCameraSetup cameraSetup, VideoCamera camera, boolean invertAspectRatio);

        void onCameraError(int stringResourceId);
    }
}
