/*
 * Records a candidate's video answer to a question. On each resume it builds a new Recorder wired
 * to an error Handler and an info Handler, checks permissions, and lets SafeCameraSetup open the
 * camera onto the preview surface. When setup finishes, onCameraSetup sizes the preview, hands the
 * camera to the Recorder and starts the countdown. startRecording then tries each output format in
 * turn until one starts. Failures from starting, stopping, the camera or recorder messages all end
 * in onHandleError, which resets progress, stops any recording and shows a dialog. onPause
 * releases the Recorder, so it exists only between onResume and onPause.
 */
package com.telvorio.candidate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.exceptions.RecorderException;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.AspectRatioLayout;
import com.telvorio.candidate.baseactivities.RecordedQuestionActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.ErrorStore;
import com.telvorio.candidate.recorders.Recorder;
import com.telvorio.candidate.recorders.VideoCamera;
import com.telvorio.candidate.recorders.VideoCameraSetup;
import com.telvorio.candidate.utils.SafeCameraSetup;
import com.telvorio.candidate.utils.SupportedDevices;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The two Handlers are anonymous inner classes holding a reference to this activity, and the lint
 * warning about that is suppressed for the whole class.
 */
@SuppressLint("HandlerLeak")
public class VideoQuestionActivity extends RecordedQuestionActivity implements SafeCameraSetup.OnCameraSetupListener {

    static final String TAG = VideoQuestionActivity.class.getSimpleName();

    /**
     * Cap on how many MediaRecorder messages logMessageToServer forwards to the server; the error
     * and info handlers share it.
     */
    public static final int NUM_SERVER_LOGS_POSSIBLE = 25;
    // Preferred file formats, tried in order until one starts recording
    private static final int[] FILE_FORMATS = new int[] { MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP };

    // Main component to the recorder
    private Recorder mRecorder = null;

    /**
     * Never reset, so the cap covers the whole life of this activity instance.
     */
    private int numServerLogsUsed = 0;
    /**
     * Handles camera opening, preview and teardown; this activity forwards lifecycle events to it
     * and gets results back through OnCameraSetupListener.
     */
    SafeCameraSetup safeCameraSetup = new SafeCameraSetup(this);

    // Handler for recorder error messages, attached to the recorder in onResume
    private final Handler mErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Counts toward the shared log cap even when the message is then passed to
            // onCameraError.
            logMessageToServer(msg, "Error");

            // Notify user of error
            String errorReason = null;
            // The max-duration and max-file-size codes only get a toast here; any other code in
            // arg1 goes to onCameraError, which ends in onHandleError and an error dialog instead.
            switch (msg.arg1) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                errorReason = getString(R.string.endingRecordingMaxDuration);
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                errorReason = getString(R.string.endingRecordingMaxSize);
                break;
            default:
                VideoQuestionActivity.this.onCameraError(msg.arg1); // all other error messages will be handled and displayed in onCameraError().
            }
            if (errorReason != null) {
                // The "due" text is prepended, so the toast reads as a single sentence built from
                // two resources.
                errorReason = getString(R.string.endingRecordingDue) + errorReason;
                Toast.makeText(VideoQuestionActivity.this, errorReason, Toast.LENGTH_LONG).show();
            }
        }
    };

    /** Handler for recorder info messages, attached to the recorder in onResume */
    private final Handler mInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Info messages draw on the same log cap as errors, so a burst of info messages can
            // use up the server logging for errors.
            logMessageToServer(msg, "Info");

            // Notify user why recording ends
            String errorReason = null;
            // Unlike the error handler, info codes other than these two are dropped without any
            // user notice.
            switch (msg.arg1) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                errorReason = getString(R.string.endingRecordingMaxDuration);
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                errorReason = getString(R.string.endingRecordingMaxSize);
                break;
            }
            if (errorReason != null) {
                errorReason = getString(R.string.endingRecordingDue) + errorReason;
                Toast.makeText(VideoQuestionActivity.this, errorReason, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Sends at most NUM_SERVER_LOGS_POSSIBLE lines. With the cap at 25, calls 1 to 25 each log
     * arg1 and arg2. The 25th call, made when the count is 24, also logs a notice that later
     * messages are ignored. Calls from the 26th on do nothing.
     */
    private void logMessageToServer(Message msg, String type) {
        if (numServerLogsUsed < NUM_SERVER_LOGS_POSSIBLE) {
            String msgLogPhrase = "MediaRecorder " + type + ": arg1=" + msg.arg1 + " arg2=" + msg.arg2;
            getState().serverLog(msgLogPhrase);
            if (numServerLogsUsed == (NUM_SERVER_LOGS_POSSIBLE - 1)) {
                getState().serverLog("Ignoring future camera errors/info");
            }
            numServerLogsUsed++;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");

        // If validation fails, only the base onCreate runs, and no layout, preview or camera
        // listener is set up here.
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
        } else {
            // The two-argument base onCreate inflates the video question layout.
            super.onCreate(savedInstanceState, com.telvorio.candidate.generic.R.layout.video_question);

            // Listen for camera setup events
            safeCameraSetup.setOnCameraSetupListener(this);

            // Configure the preview SurfaceView for interaction and initialization
            final SurfaceView preview = (SurfaceView) findViewById(com.telvorio.candidate.generic.R.id.camera_preview);
            // SafeCameraSetup gets the preview view and is registered as its SurfaceHolder
            // callback, so camera preview follows the surface's creation and destruction.
            safeCameraSetup.setPreview(preview);
            // The push-buffers surface type is what camera preview required on older Android
            // releases; newer releases set it automatically.
            preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            preview.getHolder().addCallback(safeCameraSetup);

            final AspectRatioLayout aspectRatioLayout = (AspectRatioLayout) findViewById(com.telvorio.candidate.generic.R.id.AspectRatioLayout);
            // Aspect-ratio fitting stays off until onCameraSetup knows the real preview size.
            aspectRatioLayout.setEnableAspectRatio(false);
            aspectRatioLayout.setOverrideMeasure(false);

            // Assign the hide video button's functionality
            View btnHideVideo = findViewById(com.telvorio.candidate.generic.R.id.btnHideVideo);
            btnHideVideo.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    toggleHideVideo();
                }
            });

            // For practice questions on devices that can't rotate playback, the screen is fixed to
            // landscape: plain landscape on Motorola devices, reverse landscape on all others.
            if (!SupportedDevices.thisDeviceSupportsVideoPlaybackRotation() && getState().getQuestion().isPractice) {
                if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("motorola")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }

        }

    }

    @Override
    protected void onPause() {

        Log.d(TAG, "onPause");

        // Releasing the Recorder here is why onResume must build a new one.
        super.onPause();

        // Release all resources, not recording so abort any recording
        releaseHardware();
        safeCameraSetup.onPause();

        // Lets swtich back to the default orientiation methods while not recording
        if (!isRecording()) {
            Utils.unlockRotation(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Setup the mRecorder
        mRecorder = new Recorder();
        // Attach the error and info handlers
        mRecorder.setErrorHandler(mErrorHandler);
        mRecorder.setInfoHandler(mInfoHandler);

        // Permissions are checked before camera setup; onPermissionsGranted later passes the grant
        // on to SafeCameraSetup as well.
        getState().checkAndroidPermissions(this, this);

        // setup the camera, put it on the preview
        safeCameraSetup.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Let the camera setup adjust to the new orientation
        safeCameraSetup.onOrientationChanged();
        final AspectRatioLayout aspectRatioLayout = (AspectRatioLayout) findViewById(com.telvorio.candidate.generic.R.id.AspectRatioLayout);
        // Ratio fitting is switched off after an orientation change and stays off until
        // onCameraSetup enables it again with a new ratio.
        aspectRatioLayout.setEnableAspectRatio(false);

        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void startRecording() {

        // Low storage only raises a warning toast; recording still goes ahead below.
        if (getState().getAvailableStorage() < 104857600L) {
            Log.e(TAG, "Device doesn't have enough memory to record!");
            Toast.makeText(this, R.string.out_of_memory_toast, Toast.LENGTH_LONG).show();
        }

        // The base class's start logic runs before any format is tried.
        super.startRecording();

        Log.d(TAG, "Start recording");

        try {

            // A null Recorder, as after onPause, is reported as NO_VALID_RECORDER and no start is
            // attempted.
            if (mRecorder == null)
                throw new RecorderException("No valid recorder to start recording.");

            // Any non-practice question counts as supported; only practice questions depend on the
            // device check.
            boolean deviceIsSupportedForVideoPlaybackRotation = (!getState().getQuestion().isPractice || SupportedDevices.thisDeviceSupportsVideoPlaybackRotation());

            safeCameraSetup.onStartRecording();

            Exception firstError = null;

            // Try each file format until one starts recording
            for (int i = 0; i < FILE_FORMATS.length; i++) {
                Log.v(TAG, "Setting up recording, trying file format: " + FILE_FORMATS[i]);
                Exception error = startRecording(FILE_FORMATS[i], deviceIsSupportedForVideoPlaybackRotation);
                if (error == null) {
                    // success, proceed with normal program flow
                    firstError = null;
                    break;
                } else {
                    // remember the first error, it is the one reported
                    if (firstError == null) {
                        firstError = error;
                    }
                }
            }

            if (firstError != null) {
                onHandleError(new RecordingError(RecordingErrorType.START_RECORDING_FAILED, firstError));
            }

        } catch (RecorderException e) {
            onHandleError(new RecordingError(RecordingErrorType.NO_VALID_RECORDER, e));
        }

    }

    /**
     * Returns null on success, or the exception that stopped the attempt. On failure it closes the
     * stream, stops and releases the Recorder, then calls reInit so the caller's next format
     * starts from a reset Recorder.
     */
    protected Exception startRecording(int outputFormat, boolean deviceIsSupportedForVideoPlaybackRotation) throws RecorderException {

        FileOutputStream fos = null;

        boolean recordingFailed = false;
        Exception theError = null;
        try {
            // Set before the attempt, so it holds the last format tried even when that attempt
            // fails.
            mCurrentFormat = outputFormat;

            if (mRecorder != null) {

                // Get the output file
                File videoFile = null;

                // Internal storage writes through a stream from the base class; otherwise the
                // question's media file named by getRecordedFileName is opened.
                if (getState().useInternalStorage()) {
                    fos = getFileOutputStream();
                } else {
                    videoFile = getState().getQuestion().getOutputMediaFile(getRecordedFileName());
                    fos = new FileOutputStream(videoFile);
                }
                // The Recorder writes through this descriptor, so the stream stays open while
                // recording; this method closes it only on failure.
                FileDescriptor fd = getFileDescriptor(fos);

                // Have the Recorder set and start recording
                mRecorder.startRecording(getState(), fd, mCurrentFormat, getWindowManager(), deviceIsSupportedForVideoPlaybackRotation);

            } else {
                // Shouldn't happen
                throw new RuntimeException("Recorder is null, can not start recording.");
            }
        } catch (IOException e) {
            // All four catch blocks act the same way: they flag the failure and keep the exception
            // so it can be returned.
            recordingFailed = true;
            theError = e;
        } catch (IllegalStateException e) {
            recordingFailed = true;
            theError = e;
        } catch (RuntimeException e) {
            recordingFailed = true;
            theError = e;
        } catch (RecorderException e) {
            recordingFailed = true;
            theError = e;
        } finally {
            // Cleanup runs only on failure; on success the stream and Recorder stay open for
            // stopRecording.
            if (recordingFailed) {
                Log.e(TAG, "startRecording error", theError);
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e) {
                }

                // Errors from stopping are swallowed so that release and reInit below still run.
                try {
                    // Stop recorder if there was an error trying to start
                    mRecorder.stopRecording(getState(), false);
                } catch (Exception ex) {
                }

                mRecorder.release();
                mRecorder.reInit();
            }
        }

        return theError;
    }

    @Override
    protected synchronized void stopRecording(StopResult stopResult) {
        Log.d(TAG, "Stopping recording");

        Exception exception = null;
        if (mRecorder != null) {

            // Stop recording and save the file
            try {
                mRecorder.stopRecording(getState(), true);
            } catch (Exception e) {
                // stopRecording will throw if it can't save
                exception = e;
                stopResult = StopResult.IGNORE;
            }
        }

        // The camera setup is told about the stop and the preview is halted whether or not saving
        // worked.
        safeCameraSetup.onStopRecording();
        safeCameraSetup.stopCameraPreview();

        super.stopRecording(stopResult);

        if (exception != null) {
            onHandleError(new RecordingError(RecordingErrorType.STOP_RECORDING_FAILED, exception));
        }

    }

    // Release all the resources for the mCamera
    protected void releaseHardware() {
        // Nulling the field after release makes startRecording and onHandleError treat the
        // Recorder as gone until onResume builds a new one.
        Log.d(TAG, "Releasing hardware");
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * This is where every failure ends up. It stops the countdown, stores the error and resets the
     * timers. It also stops any active recording, clears saved progress and, if the activity is
     * showing, opens a dialog.
     */
    void onHandleError(final RecordingError error) {

        stopCountdownTimer();
        ErrorStore.getInstance(this).addError(error.toGenericError());

        // Reset progress to start again
        if (getState().getQuestion() != null) {
            // For example, a question with maxDuration 120 goes back to 120 seconds to record and
            // 0 recorded.
            mSecondsToRecord = getState().getQuestion().maxDuration;
            mSecondsRecorded = 0;
        }

        // Stop the Recorder if recording
        if (isRecording() && mRecorder != null) {
            // stopRecording can itself call onHandleError if saving fails during this forced stop.
            stopRecording(StopResult.IGNORE); // Force a false stop during recording
        }

        // Remove any saved progress on recording
        getState().getPrefs().edit().remove("recordedSeconds").commit(); // Synchronous save

        // Log any camera errors
        error.logAsCrashlyticsError();

        // runOnUiThread makes sure the dialog is built on the main thread, whichever thread calls
        // this method.
        if (isActivityRunning()) {

            // Show the error to the user, if the Activity is currently shown
            runOnUiThread(new Runnable() {
                public void run() {
                    // Because the dialog can't be cancelled, the user can leave it only through
                    // OK, which runs ErrorReportListener.
                    new AlertDialog.Builder(VideoQuestionActivity.this).setTitle(error.getErrorTitle()).setMessage(error.getErrorMessage())
                            .setPositiveButton(android.R.string.ok, new ErrorReportListener()).setCancelable(false).show();
                }
            });

        }

    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.VIDEO_QUESTION;
    }

    /**
     * Camera error event
     */
    @Override
    public void onCameraError(int errorId) {
        // errorId is first looked up as a string resource. If the lookup throws, the message falls
        // back to the raw number, so errorId 7 gives "Error type: 7".
        String message;
        try {
            message = getString(errorId);
        } catch (Exception e) {
            message = "Error type: " + errorId;
        }

        onHandleError(new RecordingError(RecordingErrorType.CAMERA_ERROR, message));
    }

    @Override
    public void onCameraInitializing() {
        // The dialog stays up until onCameraSetup calls hideSetupDialog.
        showSetupDialog(R.string.videoQuestionSettingUpCamera);
    }

    @Override
    public void onCameraStopped() {
        // Detaches the camera once setup has stopped it; the null check covers the time after
        // onPause has released the Recorder.
        if (mRecorder != null) {
            mRecorder.setCamera(null);
        }
    }

    /**
     * Sizes the preview to the camera's preview size: 640x480 gives a ratio of about 1.333, or
     * 0.75 when invertAspectRatio is set. It then attaches the camera, closes the setup dialog and
     * starts the countdown. mRecorder isn't null-checked, so this relies on onResume having built
     * the Recorder first.
     */
    @Override
    public void onCameraSetup(VideoCameraSetup videoCameraSetup, VideoCamera camera, boolean invertAspectRatio) {
        // Set preview auto-size
        Camera.Parameters params = camera.getParameters();
        if (params != null) {

            android.hardware.Camera.Size previewSize = params.getPreviewSize();

            double aspectRatio = (double) previewSize.width / (double) previewSize.height;
            if (invertAspectRatio)
                aspectRatio = 1 / aspectRatio;

            // Fix the preview layout to keep correct aspect ratio
            if (!Double.isNaN(aspectRatio)) {
                final AspectRatioLayout aspectRatioLayout = (AspectRatioLayout) findViewById(com.telvorio.candidate.generic.R.id.AspectRatioLayout);
                aspectRatioLayout.setEnableAspectRatio(true);
                aspectRatioLayout.setAspectRatio(aspectRatio);

                aspectRatioLayout.requestLayout();
            }

        }

        // Attach the camera to our recorder
        mRecorder.setCamera(camera);
        hideSetupDialog();
        startCountdownTimer();

    }

    @Override
    public String[] getRequiredPermissions() {
        // Write access to external storage is requested only when recordings go to an external
        // media file rather than the internal stream.
        if (getState().useInternalStorage()) {
            return new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        } else {
            return new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        }
    }

    @Override
    public void onPermissionsGranted() {
        super.onPermissionsGranted();
        // SafeCameraSetup is told about the grant after the base class has handled it.
        safeCameraSetup.onPermissionsGranted();
    }

    @Override
    public int getReasonStringId() {
        return com.telvorio.candidate.generic.R.string.permissions_reason_msg_video;
    }
}
