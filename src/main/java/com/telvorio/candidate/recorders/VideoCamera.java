/*
 * Wraps one legacy android.hardware.Camera, chosen by facing, and provides the steps a recording
 * screen needs around it. The constructor opens the device and turns on continuous video focus
 * when the camera offers it. Callers then size the preview with setPreviewSize, which asks
 * CameraSizeOptimizer for a size, and attach it with startPreview, which also sets the display
 * orientation. For recording, registerWithMediaRecorder unlocks the camera and hands it to a
 * MediaRecorder, and unregisterWithMediaRecorder locks it again. release closes the device and
 * nulls mCamera, after which most methods throw or do nothing.
 */
package com.telvorio.candidate.recorders;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.telvorio.api.exceptions.RecorderException;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.utils.CameraSizeOptimizer;

import java.io.IOException;

public class VideoCamera
{
    public enum Facing
    {
        Front,
        Back
    }
    /**
     * Set only by setAutofocusMode during construction; when true, autoFocus issues no manual
     * focus request because the camera keeps refocusing by itself.
     */
    private boolean mSupportsContinuousVideoAutofocus = false;
    /**
     * Null after release; isValid and most methods check it before touching the device.
     */
    private Camera mCamera;
    /**
     * Index used with Camera.open, Camera.getCameraInfo and CamcorderProfile; it is kept after
     * release, so getId and the rotation queries still work.
     */
    private int mCameraNumber;
    /**
     * Stored by startPreview only so getPreviewSurface can return it.
     */
    private SurfaceView mSurfaceView = null;
    /**
     * One instance is reused for every autoFocus request, and its handler is replaced before each
     * one.
     */
    private final AutoFocusCallback mAutofocusCallback = new AutoFocusCallback();
    /**
     * Reused for every one-shot frame request; setPreviewSize also passes it the chosen preview
     * dimensions.
     */
    private final CameraPreviewCallback mPreviewCallback = new CameraPreviewCallback();

    private final static String TAG = VideoCamera.class.getSimpleName();

    /**
     * Opens the camera at the index from getCameraNumber. If enabling the focus mode throws, the
     * newly opened device is released before the exception is rethrown, so a failed construction
     * does not keep the camera held.
     */
    public VideoCamera(Facing facing) throws RuntimeException
    {
        mCameraNumber = getCameraNumber(facing);
        mCamera = Camera.open(mCameraNumber);
        try {
            setAutofocusMode();
        } catch (RuntimeException ex) {
            release();
            throw ex;
        }
    }

    public boolean isValid()
    {
        return mCamera != null;
    }

    /**
     * Given a new size for this camera, decide whether a resize is necessary so there's time
     * to properly set it up the new size.
     * @param width
     * @param height
     * @param isForRecording
     * @return true if a resize is required
     */
    public boolean isResizeRequired(int width, int height, boolean isForRecording)
    {
        // Starts as true, so a released camera, unreadable parameters or a null optimizer result
        // all report that a resize is needed.
        boolean result = true;
        if(mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            if(params != null)
            {
                try {
                    Camera.Size selected_size = this.getOptimalPreviewSize(width, height, isForRecording);

                    Camera.Size cameraSize = params.getPreviewSize();
                    if(cameraSize != null && selected_size != null &&
                            cameraSize.width == selected_size.width &&
                            cameraSize.height == selected_size.height) {
                        result = false;
                    } else if(cameraSize != null && selected_size != null) {
                        // Compares aspect ratios when the exact sizes differ. For example, a
                        // current 1280x720 and a selected 1920x1080 both give about 1.7778, so no
                        // resize is needed; 640x480 (1.3333) against 1280x720 requires one.
                        float aspectRatioNew = (float)selected_size.width / (float)selected_size.height;
                        float aspectRatioPrevious = (float)cameraSize.width / (float)cameraSize.height;

                        if (Math.abs(aspectRatioNew - aspectRatioPrevious) < 0.0001f) {
                            // Aspect ratio compatible.. resize not required.
                            result = false;
                        } else {
                            Log.v(TAG, "Resize is required.  Sizes aren't compatible.");
                            result = true;
                        }
                    }
                } catch(RecorderException exception) {
                    // getOptimalPreviewSize throws RecorderException only when the camera has
                    // already been released.
                    Log.w(TAG, "Could not get size, requesting new size.");
                    result = true;
                }
            }
        }

        return result;
    }

    public void release()
    {
        // A second call after release only assigns null again.
        if(mCamera != null){
            mCamera.release();
        }
        mCamera = null;
    }

    public int getId()
    {
        return mCameraNumber;
    }

    public void setErrorCallback(Camera.ErrorCallback callback)
    {
        if(mCamera == null) {
            throw new RuntimeException("Camera was null");
        }

        mCamera.setErrorCallback(callback);
    }

    /**
     * The one-shot callback fires for the next preview frame only, so each frame needs its own
     * request; the call is ignored after release.
     */
    public void requestPreviewFrame(Handler handler, int message)
    {
        if(this.mCamera != null) {
            this.mPreviewCallback.setPreviewHandler(handler, message);
            this.mCamera.setOneShotPreviewCallback(this.mPreviewCallback);
        }
    }

    public void stopPreview()
    {
        Log.d(TAG, "Stopping preview display");
        if(mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public SurfaceView getPreviewSurface()
    {
        return mSurfaceView;
    }

    public void startPreview(SurfaceView preview, WindowManager wManager) throws RecorderException, IOException
    {
        // The surface is stored before the checks, so getPreviewSurface returns it even if this
        // call then throws.
        mSurfaceView = preview;

        SurfaceHolder previewHolder = mSurfaceView.getHolder();

        if(mCamera == null){
            throw new RecorderException("Camera is null");
        }
        if( previewHolder == null){
            throw new RecorderException("Camera preview holder is null");
        }
        // Order matters: the holder, the orientation and the setupCamera hook are all applied
        // before the preview starts. setPreviewDisplay is the source of the IOException.
        mCamera.setPreviewDisplay(previewHolder);
        mCamera.setDisplayOrientation(this.getPreviewRotationAngle(wManager));
        this.setupCamera();

        mCamera.startPreview();
    }
    
    
    /**
     * Returns the sensor's mounting orientation from CameraInfo, with no adjustment for the
     * display rotation.
     */
    public int getRotation()
    {
        Camera.CameraInfo camera_info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraNumber, camera_info);
        return camera_info.orientation;
    }

    public void autoFocus(Handler handler)
    {
        Log.d(TAG, "Requesting autofocus");
        if(mCamera == null){
            throw new RuntimeException("Camera is null");
        }
        // With continuous video focus active, no request is sent and the handler is not stored.
        if(!mSupportsContinuousVideoAutofocus) {
            mAutofocusCallback.setHandler(handler);
            mCamera.autoFocus( mAutofocusCallback);
        }
    }

    public final Camera.Parameters getParameters()
    {
        if(mCamera == null){
            throw new RuntimeException("Camera is null");
        }

        // Returns null instead of throwing when the driver call fails, so callers must handle
        // null.
        Camera.Parameters parms = null;
        try
        {
            parms = mCamera.getParameters();
        }
        catch(RuntimeException ex)
        {
            Log.e(TAG, "Get camera parameters failed:" + ex.getMessage());
        }
        return parms;
    }

    public void setParameters(Camera.Parameters parameters)
    {
        if(mCamera == null){
            throw new RuntimeException("Camera is null");
        }
        mCamera.setParameters(parameters);
    }


    public void installPreviewCallback(Camera.PreviewCallback callback)
    {
        if(mCamera == null){
                throw new RuntimeException("Camera is null");
            }
        mCamera.setPreviewCallback(callback);
    }

    public final void setPreviewSize(int width, int height, boolean isForRecording) throws RecorderException
    {
        if(mCamera == null){
            throw new RuntimeException("Camera is null");
        }

        Camera.Size optimalSize = getOptimalPreviewSize(width, height, isForRecording);
        Camera.Parameters parms = mCamera.getParameters();

        // Uses the optimizer's choice, or falls back to 640x480 when it returns null, for example
        // when the parameters could not be read. The same dimensions are then passed to the
        // preview callback.
        parms.setPreviewSize(optimalSize != null ? optimalSize.width : 640,
                             optimalSize != null ? optimalSize.height : 480);

        mCamera.setParameters(parms);
        mPreviewCallback.setCameraResolution(optimalSize != null ? optimalSize.width : 640,
                                             optimalSize != null ? optimalSize.height : 480);
    }

    public void registerWithMediaRecorder(MediaRecorder recorder)
    {
        if(mCamera == null){
            throw new RuntimeException("Camera is null");
        }
        if(recorder == null){
            throw new RuntimeException("Recorder is null");
        }
        // The camera must be unlocked before MediaRecorder.setCamera so the recorder can take it
        // over; unregisterWithMediaRecorder locks it back so this object can reconfigure it.
        mCamera.unlock();
        recorder.setCamera(mCamera);
    }


    public void unregisterWithMediaRecorder(MediaRecorder recorder)
    {
        if(mCamera == null){
            throw new RuntimeException("Camera is null");
        }
        mCamera.lock();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Camera.Size getOptimalRecordingSize()
    {

        if(this.mCamera == null){
            throw new RuntimeException("Camera is null");
        }

        Camera.Parameters camera_params;
        try
        {
            // If reading the parameters fails, a flag is set for crash reporting and null is
            // returned instead of a size.
            camera_params = this.mCamera.getParameters();
        } catch (RuntimeException ex)
        {
            Crashlytics.setBool("params_failed", true);
            return null;
        }

        // Asks the optimizer for a record size with a 640x480 target and a 640x640 maximum.
        CameraSizeOptimizer cso = (new CameraSizeOptimizer(camera_params)).setTargetRecordSize(640, 480).setMaxRecordSize(640, 640).printLog();
        return cso.getOptimalRecordSize();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected Camera.Size getOptimalPreviewSize(int width, int height, boolean isForRecording) throws RecorderException
    {
        Camera.Size optimal_size = null;

        if(this.mCamera == null){
            throw new RecorderException("The camera has been nulled");
        }

        // The optimizer expects landscape dimensions
        if(width < height)
        {
            // Swaps a portrait request into landscape, so a request of 480x800 becomes 800x480
            // before the search.
            int temp = width;
            width = height;
            height = temp;
        }

        Camera.Parameters camera_params;
        try
        {
            camera_params = this.mCamera.getParameters();
        } catch (RuntimeException ex)
        {
            Crashlytics.setBool("params_failed", true);
            // A failed read returns null, which callers treat as "no size": setPreviewSize falls
            // back to 640x480 and isResizeRequired reports a resize.
            return null;
        }

        if(camera_params != null)
        {

            CameraSizeOptimizer cso = new CameraSizeOptimizer(camera_params);
            cso.setTargetSize(width, height);

            if (isForRecording) {
                // Recording requests add the same 640x480 target and 640x640 limit used by
                // getOptimalRecordingSize.
                cso.setTargetRecordSize(640, 480).setMaxRecordSize(640, 640);
            }

            cso.printLog();

            optimal_size = cso.getOptimalPreviewSize();
        } else {

            // Null parameters raise a RuntimeException, not a RecorderException, so the catch in
            // isResizeRequired does not handle this case.
            throw new RuntimeException("Could not find a valid preview size");
        }

        return optimal_size;
    }

    public Camera.Size getPreviewSize()
    {
        if(mCamera == null){
            throw new RuntimeException("Camera is null");
        }
        return mCamera.getParameters().getPreviewSize();
    }

    @TargetApi(11)
    public CamcorderProfile getOptimalRecordingProfile()
    {
        int camera_id = this.getId();
        // QUALITY_HIGH is kept below Honeycomb, or when the device lists none of the four
        // qualities checked below.
        int optimal_profile_id = CamcorderProfile.QUALITY_HIGH;


        // Create profile
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Checked in order 480P, 720P, QVGA, CIF; the first quality the camera supports wins.
            if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_480P))
            {
                optimal_profile_id = CamcorderProfile.QUALITY_480P;
            }
            else if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_720P))
            {
                optimal_profile_id = CamcorderProfile.QUALITY_720P;
            }
            else if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_QVGA))
            {
                optimal_profile_id = CamcorderProfile.QUALITY_QVGA;
            }
            else if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_CIF))
            {
                optimal_profile_id = CamcorderProfile.QUALITY_CIF;
            }
        }
        CamcorderProfile video_profile = CamcorderProfile.get(this.getId(), optimal_profile_id);
        Log.d(TAG, "Optimal Profile:");
        Log.d(TAG, VideoCamera.profileToString(video_profile));
        return video_profile;
    }

    /**
     * Builds a multi-line summary for logging; the codec and format fields print as raw integer
     * constants.
     */
    protected static String profileToString(CamcorderProfile profile)
    {
        StringBuilder profile_info = new StringBuilder();

        String newline = "\n";
        profile_info.append("Frame Rate: ")
                .append(profile.videoFrameRate).append(newline)
                .append("Bit Rate: ")
                .append(profile.videoBitRate).append(newline)
                .append("Height: ")
                .append(profile.videoFrameHeight).append(newline)
                .append("Width: ")
                .append(profile.videoFrameWidth).append(newline)
                .append("Video Codec: ")
                .append(profile.videoCodec).append(newline)
                .append("File Format: ")
                .append(profile.fileFormat).append(newline)
                .append("Audio Sample Rate: ")
                .append(profile.audioSampleRate).append(newline)
                .append("Audio Bit Rate: ")
                .append(profile.audioBitRate).append(newline)
                .append("Audio Codec: ")
                .append(profile.audioCodec);


        return profile_info.toString();
    }

    /**
     * Hook that startPreview calls after setting the orientation and before starting the preview;
     * it does nothing here, and subclasses may override it.
     */
    protected void setupCamera()
    {
    }

    protected void setAutofocusMode()
    {
        // Runs from the constructor, so mCamera must already be open. An exception from
        // setParameters propagates to the constructor, which releases the camera.
        Camera.Parameters camera_params = mCamera.getParameters();
        if(camera_params != null)
        {
            for(String focus_mode : camera_params.getSupportedFocusModes())
            {
                // If continuous video focus is listed, it is applied and the flag is set;
                // otherwise the default focus mode stays and autoFocus issues manual requests.
                if(focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                {
                    camera_params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    mCamera.setParameters(camera_params);
                    mSupportsContinuousVideoAutofocus = true;
                }
            }
        }
    }

    public int getRecordRotationAngle(WindowManager windowManager)
    {
        Camera.CameraInfo camera_info = new Camera.CameraInfo();
        Camera.getCameraInfo(this.mCameraNumber, camera_info);

        int rotation = windowManager.getDefaultDisplay().getRotation();

        int result = this.getPreviewRotationAngle(camera_info, rotation);

        if(camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Front cameras undo the mirror compensation applied to the preview. For example, a
            // front sensor at 270 with the display at ROTATION_0 gives a preview angle of 90 and a
            // record angle of (360-90)%360 = 270. Back cameras use the preview angle unchanged.
            result = (360 - result) % 360;
        }

        return result;
    }

    /**
     * Determine and return the rotation needed for the video display surface to be a valid size.
     * @param windowManager the display manager
     * @return rotation angle in degrees
     */
    public int getPreviewRotationAngle(WindowManager windowManager)
    {
        android.hardware.Camera.CameraInfo camera_info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(this.mCameraNumber, camera_info);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        return this.getPreviewRotationAngle(camera_info, rotation);
    }

    private int getPreviewRotationAngle(android.hardware.Camera.CameraInfo camera_info, int rotation)
    {
        // Stays 0 for any rotation value the switch does not match.
        int degrees = 0;

        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result = 0;

        if (camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Front example: sensor 270 with the display at ROTATION_90 gives (270+90)%360 = 0,
            // and the mirror step leaves 0.
            result = (camera_info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        }
        else
        {  // back-facing
            // Adding 360 keeps the result non-negative. For example, sensor 90 with the display at
            // ROTATION_180 gives (90-180+360)%360 = 270.
            result = (camera_info.orientation - degrees + 360) % 360;
        }

        Log.i(TAG, "Preview Rotation: " + result);

        return result;
    }

    protected static int getCameraNumber(Facing facing)
    {
        // Throws when the device reports no cameras, so the fallback index 0 below always refers
        // to an existing camera.
        int cameras = Camera.getNumberOfCameras();
        if (cameras == 0)
        {
            throw new RuntimeException("There are no cameras on this device");
        }

        int target_facing;
        switch(facing)
        {
            case Back:
                target_facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
            case Front:
                target_facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                break;
            default:
                target_facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
        }


        Camera.CameraInfo tempCamera;
        for (int x = 0; x < Camera.getNumberOfCameras(); ++x)
        {
            tempCamera = new Camera.CameraInfo();
            Camera.getCameraInfo(x, tempCamera);
            // Returns the first index whose facing matches; if none matches, the method falls
            // through to index 0, which may face the other way.
            if (tempCamera.facing == target_facing)
            {
                return x;
            }
        }
        // No camera with the requested facing; fall back to the first one
        tempCamera = new Camera.CameraInfo();
        Camera.getCameraInfo(0, tempCamera);
        return 0;
    }

}
