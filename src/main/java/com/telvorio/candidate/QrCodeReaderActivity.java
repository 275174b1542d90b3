/*
 * Scans QR codes with the back camera and turns a decoded interview link into a code and host
 * stored in the shared state. SafeCameraSetup owns the preview surface and the camera lifecycle,
 * and reports through the OnCameraSetupListener callbacks. Once a camera is ready, a
 * CodeReaderHandler is created, decoding starts, and its crop and bounds rectangles are taken from
 * the QrViewport. handleDecode then either stores the result and moves to GETTING_STARTED, or
 * shows a dialog whose buttons lead there or open an OpenVue link in another app. Camera
 * permission is checked on each resume, and onPause releases the camera and quits the handler.
 */
package com.telvorio.candidate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.qr.CodeReaderHandler;
import com.telvorio.candidate.qr.QrViewport;
import com.telvorio.candidate.recorders.VideoCamera;
import com.telvorio.candidate.recorders.VideoCameraSetup;
import com.telvorio.candidate.utils.SafeCameraSetup;

public class QrCodeReaderActivity extends StateMachineActivity implements SafeCameraSetup.OnCameraSetupListener, Utils.PermissionsChecker {
    private static final String TAG = QrCodeReaderActivity.class.getSimpleName();

    /**
     * Ids passed to showErrorDialog to choose which dialog to build.
     */
    private static final int DIALOG_IS_OPENVUE = 1;
    private static final int DIALOG_IS_INVALIDCODE = 2;
    private static final int DIALOG_IS_INVALIDURL = 3;

    /**
     * Created in onCameraSetup whenever a camera is available and set to null in onPause, so it is
     * null while no camera is decoding.
     */
    CodeReaderHandler handler;
    
    /**
     * Progress dialog displayed while the camera is initializing.
     */
    ProgressDialog setupCameraDialog = null;

    @Override
    public void onCameraError(int errorType) {
    }

    @Override
    public void onCameraInitializing() {
        // Built once and reused, so a repeated initialisation only shows the same dialog again.
        if (setupCameraDialog == null) {
            setupCameraDialog = new ProgressDialog(this);
            setupCameraDialog.setMessage(getString(R.string.videoQuestionSettingUpCamera));
            setupCameraDialog.setCancelable(false);
        }

        setupCameraDialog.show();
    }

    @Override
    public void onCameraStopped() {
        // Stops decoding on the handler, if one was created, before the progress dialog is
        // cancelled.
        if (handler != null) {
            handler.quitSynchronously();
        }
        hideSetupCameraDialog(false);
    }

    @Override
    public void onCameraSetup(final VideoCameraSetup cameraSetup, VideoCamera camera, boolean invertPreview) {
        // Passes true, so the progress dialog is dismissed rather than cancelled, whether or not a
        // camera was obtained.
        hideSetupCameraDialog(true);
        QrViewport viewport = (QrViewport) findViewById(com.telvorio.candidate.generic.R.id.qrReaderViewport);
        // A null camera means setup failed: the viewport is turned off, and the setup's error
        // message is shown in a dialog whose OK button moves to the next state.
        if (camera == null) {
            // cannot open the camera, it probably does not exist
            viewport.setViewportEnabled(false);
            showCameraFailureDialog(cameraSetup.getErrorMessage());
        } else {
            // A new handler is made for each setup and passed to camera.autoFocus. It gets the
            // viewport's crop rectangle and bounds covering the whole viewport, e.g. a 1080 by
            // 1500 viewport gives Rect(0, 0, 1080, 1500).
            handler = new CodeReaderHandler(this, camera);
            handler.startDecoding();
            camera.autoFocus(handler);
            viewport.setViewportEnabled(true);
            handler.setCropRect(viewport.getViewportRect());
            handler.setBoundsRect(new Rect(0, 0, viewport.getWidth(), viewport.getHeight()));
        }
    }

    /**
     * Built in the constructor for the back-facing camera; this activity is attached as its
     * listener in onCreate.
     */
    final SafeCameraSetup safeCameraSetup;

    public QrCodeReaderActivity() {
        safeCameraSetup = new SafeCameraSetup(this).setCameraFacing(VideoCamera.Facing.Back);
    }

    @Override
    public void onCreate(Bundle icicle) {
        // On failed validation only the base onCreate runs; no window setup, layout or camera
        // wiring happens.
        if(!onValidateActivity()) {
            super.onCreate(icicle);
            return;
        }

        initWindowBackground();

        super.onCreate(icicle);

        // requestWindowFeature must come before setContentView or Android throws; together with
        // FLAG_FULLSCREEN it removes the title bar and status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(com.telvorio.candidate.generic.R.layout.qrcode_reader);

        safeCameraSetup.setOnCameraSetupListener(this);

        // The viewport padding depends on measured view sizes, so it is set from a global-layout
        // listener, registered only while the observer is alive.
        ViewTreeObserver view_tree_observer = findViewById(com.telvorio.candidate.generic.R.id.RelativeLayout).getViewTreeObserver();
        if (view_tree_observer.isAlive()) {
            view_tree_observer.addOnGlobalLayoutListener(mQrViewportLoadedListener);
        }

        final SurfaceView imageView = (SurfaceView) findViewById(com.telvorio.candidate.generic.R.id.qrReaderCameraPreview);
        safeCameraSetup.setPreview(imageView);
        // PUSH_BUFFERS is the surface type older Android versions need for a camera preview.
        // Registering safeCameraSetup as the holder callback lets surface creation and destruction
        // reach it.
        imageView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        imageView.getHolder().addCallback(safeCameraSetup);
    }
    
    /**
     * The last decoded URI, shown in the error dialogs and launched for OpenVue links.
     */
    Uri mUri = null;

    /**
     * Launch the correct application to handle the provided URI.
     *
     * @param uri Any standard form URI.
     */
    protected void launchUri(Uri uri) {
        // ACTION_VIEW lets the system choose the app for the URI; if no app can handle it,
        // startActivity throws ActivityNotFoundException.
        Intent actionView = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(actionView);
    }
    
    /**
     * Shows the dialog for the given dialog id.
     *
     * @param id one of the DIALOG_IS_* ids
     */
    protected void showErrorDialog(int id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // Every button leads to transitionToNextState(null), except the OpenVue yes button, which
        // opens mUri in another app.
        switch (id) {
            case DIALOG_IS_OPENVUE: {

                dialog.setTitle(R.string.qrCodeOpenVueTitle)
                        .setMessage(R.string.qrCodeOpenVueMessage)

                        .setPositiveButton(
                                getString(com.telvorio.candidate.generic.R.string.yes),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        launchUri(mUri);
                                    }
                                })

                        .setNegativeButton(
                                getString(com.telvorio.candidate.generic.R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        transitionToNextState(null);
                                    }
                                }
                        );
                break;
            }
            case DIALOG_IS_INVALIDCODE:

                // Calls mUri.toString() directly; handleDecode sets mUri before it requests this
                // dialog.
                dialog.setTitle(R.string.qrCodeUnrecognizedUrl)
                        .setMessage(getString(R.string.qrCodeUnrecognizedMessage) + "\n\n" + mUri.toString())

                        .setPositiveButton(
                                getString(com.telvorio.candidate.generic.R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        transitionToNextState(null);
                                    }
                                }
                        );
                break;

            case DIALOG_IS_INVALIDURL:

                // mUri may be null here when decoding failed
                dialog.setTitle(R.string.qrCodeInvalidUrlTitle)
                        .setMessage(getString(R.string.qrCodeInvalidUrlMessage) + "\n\n" + String.valueOf(mUri))

                        .setPositiveButton(
                                getString(com.telvorio.candidate.generic.R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        transitionToNextState(null);
                                    }
                                }
                        );
                break;
            // The dialog is still created and shown after this log line, so an unknown id produces
            // a blank dialog.
            default:
                Log.e(TAG, "Invalid dialog request: " + id);
                break;
        }

        dialog.create().show();
    }

    /**
     * Process the provided interview code then finish.
     * @param uri The full unstripped URI.
     */
    protected void finishWithResult(Uri uri) {
        // The URI is parsed again here; handleDecode only calls this after that same parse
        // reported a host and a valid code.
        InterviewCode interviewCode = new InterviewCode(uri);

        // Code and host are stored in the shared state before the transition, which getNextState
        // always maps to GETTING_STARTED.
        getState().setCode(interviewCode.getCode());
        getState().setHost(interviewCode.getHost());

        transitionToNextState(null);
    }


    /**
     * Handles a URI decoded from a QR code.
     *
     * @param uri the decoded URI
     */
    public void handleDecode(Uri uri) {
        // mUri is set before parsing so the error dialogs can show the raw URI even when parsing
        // throws.
        Utils.vibrate(this);
        mUri = uri;

        try {
            InterviewCode interviewCode = new InterviewCode(uri);


            // The checks run in order: a missing host comes first, then an OpenVue link, then a
            // valid code. For example, an OpenVue link that also carries a valid code still gets
            // the OpenVue dialog.
            if(interviewCode.getHost()==null) {
                showErrorDialog(DIALOG_IS_INVALIDURL);
            }
            else if (interviewCode.isOpenVueLink()) {
                showErrorDialog(DIALOG_IS_OPENVUE);
            } else if (interviewCode.hasValidInterviewCode()) {
                finishWithResult(uri);
            } else {
                // not a valid interview code
                showErrorDialog(DIALOG_IS_INVALIDCODE);
            }
        } catch(IllegalArgumentException e) {
            // An IllegalArgumentException, or any other RuntimeException from parsing, ends in the
            // invalid-URL dialog.
            Log.e(TAG, "handleDecode called with null uri: " + e.getMessage());
            showErrorDialog(DIALOG_IS_INVALIDURL);
        } catch (RuntimeException e) {
            Log.e(TAG, "handleDecode called with null uri: " + e.getMessage());
            showErrorDialog(DIALOG_IS_INVALIDURL);
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener mQrViewportLoadedListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The padding is the distance from the LinearLayout's top to the bottom of the
            // RelativeLayout; e.g. 1920 tall with the top at 1600 gives a bottom padding of 320.
            // The listener stays registered, so this is recomputed on every layout pass.
            int height = (findViewById(com.telvorio.candidate.generic.R.id.RelativeLayout).getHeight() - findViewById(R.id.LinearLayout).getTop());

            QrViewport mQrViewport = (QrViewport) findViewById(com.telvorio.candidate.generic.R.id.qrReaderViewport);
            mQrViewport.setPadding(0, 0, 0, height);
        }

    };

    @Override
    protected synchronized void onPause() {
        super.onPause();
        // Releases the camera through safeCameraSetup, cancels the progress dialog, and quits and
        // drops the handler so the next setup creates a fresh one.
        safeCameraSetup.onPause();
        hideSetupCameraDialog(false);

        if (handler != null) {
            // in case we have not yet cancelled the camera
            handler.quitSynchronously();
            handler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        safeCameraSetup.onResume();
        // Permission is checked on every resume; onPermissionsGranted forwards a grant to
        // safeCameraSetup.
        Utils.checkAndroidPermissions(this, this);
    }

    @Override
    public String[] getRequiredPermissions() {
        // Only CAMERA is required, requested with code 0 and explained with the video permission
        // reason string.
        return new String[]{android.Manifest.permission.CAMERA};
    }

    @Override
    public void onPermissionsGranted() {
        safeCameraSetup.onPermissionsGranted();
    }

    @Override
    public int getRequestCode() {
        return 0;
    }

    @Override
    public int getReasonStringId() {
        return R.string.permissions_reason_msg_video;
    }

    /**
     * Get the hander associated with this Activity.
     *
     * @return qr code reader message handler
     */
    public Handler getHandler() {
        // Returns the CodeReaderHandler as a plain Handler; it is null before camera setup and
        // after onPause.
        return handler;
    }

    /**
     * Hides the dialog displayed while the camera is being initialized.
     *
     */
    void hideSetupCameraDialog(boolean success) {
        // true dismisses the dialog; false cancels it, which also fires any cancel listener. Does
        // nothing if the dialog was never created.
        if (setupCameraDialog != null) {
            if (success) {
                setupCameraDialog.dismiss();
            } else {
                setupCameraDialog.cancel();
            }
        }
    }

    /**
     * Display an error dialog if the camera is unable to be setup
     *
     * TODO it may be nice to display a dialog, and "retry" with a progressbar in the background,
     * instead of failing immediately.
     *
     * @param error error message describing the cause
     */
    private void showCameraFailureDialog(String error) {
        // Hides the progress dialog before the error appears; the OK button then moves to the next
        // state.
        hideSetupCameraDialog(false);
        new AlertDialog.Builder(this)
                .setTitle(R.string.videoCameraErrorTitle)
                .setMessage(error)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                transitionToNextState(null);
                            }
                        })
                .create()
                .show();
    }

    /**
     * Inherited Getter.
     */
    @Override
    protected State getStateId() {
        return State.QR_CODE_READER;
    }

    @Override
    protected State getNextState(String nextParam) {
        // Every exit from this screen, whether success, error or declining the OpenVue link, leads
        // to GETTING_STARTED whatever nextParam is.
        return State.GETTING_STARTED;
    }
}
