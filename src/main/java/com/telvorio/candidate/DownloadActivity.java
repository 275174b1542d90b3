/*
 * Runs the interview download step: it asks DownloadService to fetch the interview, shows status
 * on a progress bar and label, and then either saves the interview and moves on or shows one error
 * dialog. Results arrive as status codes through mReceiver, and onReceiveResult handles them all.
 * While the activity is paused, that receiver is pointed at a NotificationReceiver, and onResume
 * replays the result it caught. On create or on a new intent, the status stored in the app state's
 * DownloadState is replayed first, which rebinds to a running download instead of starting a
 * second one. Every error dialog leads out through the cancel action, which getNextState maps to
 * GETTING_STARTED.
 */
package com.telvorio.candidate;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.Log;
import com.telvorio.api.logging.SegmentIOFramework;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.network.TelvoRioResultReceiver;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.network.NotificationReceiver;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.DownloadService;
import com.telvorio.candidate.utils.Timer;

import org.json.JSONException;

/**
 * Interview preparation step that downloads an interview. Progress is shown, and if downloading
 * is successful, it transitions to the next interview step.
 *
 */
public class DownloadActivity extends StateMachineActivity implements TelvoRioResultReceiver.Receiver {
    /**
     * Dialog ids handled by showErrorDialog(int). They are matched only in its switch, so each
     * value just has to differ from the others.
     */
    private static final int DIALOG_INTERVIEW_TAKEN = 1;

    private static final int DIALOG_PARSING_ERROR = 2;

    private static final int DIALOG_OLD_VERSION = 3;

    private static final int DIALOG_CODEVUE_ERROR = 4;

    private static final int DIALOG_INTERVIEW_CANCELED_ERROR = 5;

    private static final int DIALOG_INVALID_CONTENT = 6;

    private static final int DIALOG_INTERVIEW_UNAVAILABLE = 7;

    private static final int DIALOG_LIVE_INTERVIEW = 8;

    private static final int DIALOG_UNSUPPORTED_QUESTION = 9;

    private static final int DIALOG_PAST_DUE_ERROR = 10;

    private static final int DIALOG_UNSUPPORTED_MULTI_SESSION = 11;

    private static final int DIALOG_ANDROID_TOO_OLD = 12;

    /**
     * Used when an interview has video questions and the device lacks either a camera or a
     * microphone, as checked in onReceiveResult.
     */
    private static final int DIALOG_INTERVIEW_REQUIRES_CAMERA = 13;

    private static final int DIALOG_INTERVIEW_REQUIRES_MIC = 14;

    private static final int DIALOG_PHONE_BRIDGE_ERROR = 15;

    private static final int DIALOG_INTERVIEW_NO_LONGER_VALID = 16;

    private static final int DIALOG_INTERVIEW_NOT_READY = 17;

    /**
     * Actions passed to transitionToNextState. getNextState compares against ACTION_CONTINUE only,
     * so ACTION_CANCEL and any other string lead to GETTING_STARTED.
     */
    private static final String ACTION_CANCEL = "cancel";
    private static final String ACTION_CONTINUE = "continue";
    private static final String TAG = DownloadActivity.class.getSimpleName();

    /**
     * Passed to the service in intent extras. onCreate creates it and points it at this activity,
     * onPause points it at a notification receiver or at null, and onResume points it back here.
     */
    private TelvoRioResultReceiver mReceiver;

    /**
     * Set by finish(). onPause then stops routing results anywhere instead of building a
     * background notification receiver.
     */
    private boolean mFinished = false;
    /**
     * Guards both showErrorDialog overloads so each activity instance shows at most one error
     * dialog. This class never resets it, so later errors are dropped once a dialog has been
     * shown.
     */
    private boolean isShowingErrorDialog = false;
    /**
     * Set by getBackgroundReceiver on each pause. onResume reads it to replay any result that
     * arrived while the activity was in the background.
     */
    private NotificationReceiver mNotificationReceiver = null;

    /**
     * Progress bar incrementor
     */
    protected Timer.Callback mProgressIncrementer = new Timer.Callback() {
        @Override
        public void tick() {
            ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressDownload);
            progressBar.setProgress(progressBar.getProgress() + 1);
        }
    };

    /**
     * Drives mProgressIncrementer. The startProgressBarIncrementer and stopProgressBarIncrementer
     * pair starts and stops it, and so do the pause and resume hooks.
     */
    private Timer mSecondTimer = new Timer(mProgressIncrementer, 100);

    /**
     * Records whether the bar should animate. onPause stops the timer but leaves this true, so
     * onResume knows to restart it.
     */
    private boolean mProgressRunning = false;

    /**
     * Leaves this step with the cancel action
     */
    protected DialogInterface.OnClickListener closeActivityClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            transitionToNextState(ACTION_CANCEL);
        }
    };

    /**
     * Leaves this step with the cancel action
     */
    protected DialogInterface.OnCancelListener closeActivityOnDismissListener
            = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            transitionToNextState(ACTION_CANCEL);
        }
    };

    /**
     * True when the device reports either a back or a front camera.
     */
    public boolean hasCamera() {
        PackageManager pm = this.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public boolean hasMicrophone() {
        PackageManager pm = this.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // onValidateActivity decides whether this step should run. When it returns false, only the
        // base onCreate runs: no layout, no receiver and no download.
        if (onValidateActivity()) {
            initWindowBackground();

            super.onCreate(savedInstanceState);

            setContentView(R.layout.download);

            Utils.keepScreenOn(this);

            // The code and host are both sent to the service in beginDownload, so a missing one
            // fails here at once.
            if (getState().getCode() == null) {
                throw new RuntimeException("Interview code was null");
            }

            if (getState().getHost() == null) {
                throw new RuntimeException("Host was null");
            }

            ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressDownload);
            Utils.disableHardwareAcceleration(progressBar);

            // A Handler built with no arguments uses the looper of the thread running onCreate, so
            // service results are delivered to onReceiveResult on the main thread, where views can
            // be touched.
            mReceiver = new TelvoRioResultReceiver(new Handler());
            mReceiver.setReceiver(this);

            AppState.DownloadState downloadState = getState().getDownloadState();
            // A stored status means a download was already under way or done, for example before
            // the activity was recreated. Replaying it rebinds and restores the UI; only without
            // one does a new download start.
            if (downloadState.hasLastSendStatus()) {
                onProgressIntentReceived(downloadState.getLastStatus(), downloadState.getLastBundle());
            } else {
                beginDownload();
            }
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * A new intent delivered to this activity triggers a replay of the stored status, so the
     * screen catches up with a download that advanced while another instance or the notification
     * was in front.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Sync state
        AppState.DownloadState downloadState = getState().getDownloadState();
        if (downloadState.hasLastSendStatus()) {
            onProgressIntentReceived(downloadState.getLastStatus(), downloadState.getLastBundle());
        }
    }

    /**
     * Clears the download notification, hands the current receiver to a still-running service, and
     * then feeds the stored status through onReceiveResult. For example, a stored RUNNING status
     * rebinds and restarts the bar animation, while a stored FINISHED status re-parses the stored
     * interview JSON.
     */
    private void onProgressIntentReceived(int resultCode, Bundle extras) {

        // Clear any notifications
        NotificationReceiver.cancelNotification(this);

        // Only rebind while the download has neither finished nor failed
        if (resultCode != DownloadService.STATUS_FINISHED &&
                resultCode != DownloadService.STATUS_ERROR) {
            // Binding is skipped once the last status is finished or error, because
            // there is no more progress to receive.
            Log.v(TAG, "Binding to service...");

            // The bind intent carries mReceiver under the same "receiver" key that beginDownload
            // uses. A flag value of 0 omits BIND_AUTO_CREATE, so the bind does not start a service
            // that is not already running.
            Intent serviceIntent = new Intent("com.telvorio.candidate.generic.ACTION_UPDATE_RECEIVER", null, this, DownloadService.class);
            serviceIntent.putExtra("receiver", mReceiver);
            // mConnection unbinds as soon as it connects, so the binding is held only long enough
            // for the service to receive this intent.
            bindService(serviceIntent, mConnection, 0);
        }

        // Finished and error statuses are replayed too, so a download that ended while the
        // activity was away still reaches its dialog or its next step.
        this.onReceiveResult(resultCode, extras);
    }

    /**
     * Shows the error text sent by the service. It locks the same monitor as the int overload, so
     * only the first of two racing errors sets the flag and shows a dialog.
     */
    protected synchronized void showErrorDialog(String message) {
        if (!isShowingErrorDialog) {
            new AlertDialog.Builder(this)
                .setTitle(com.telvorio.api.R.string.errorDownloadTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                .setOnCancelListener(closeActivityOnDismissListener)
                .show();
            isShowingErrorDialog = true;
        }
    }

    /**
     * Builds the dialog for one of the DIALOG_ ids. Most cases pair an OK button with the cancel
     * listeners, so every way out ends in ACTION_CANCEL. An id not listed here is logged.
     */
    protected synchronized void showErrorDialog(int id) {
        if (!isShowingErrorDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            switch(id) {
                case DIALOG_INTERVIEW_TAKEN:
                    builder.setTitle(R.string.errorDownloadInterviewTakenTitle)
                            .setMessage(R.string.errorDownloadInterviewTakenMsg)
                            .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                            .setOnCancelListener(closeActivityOnDismissListener);
                    break;

                case DIALOG_PARSING_ERROR:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadTitle)
                            .setMessage(com.telvorio.api.R.string.errorParsingMsg)
                            .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                            .setOnCancelListener(closeActivityOnDismissListener);
                    break;

                case DIALOG_CODEVUE_ERROR:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadCodeVueTitle)
                        .setMessage(com.telvorio.api.R.string.errorDownloadCodeVueMsg)
                        .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                        .setOnCancelListener(closeActivityOnDismissListener);
                    break;

                case DIALOG_OLD_VERSION:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadOldVersionTitle)
                            .setMessage(com.telvorio.api.R.string.errorDownloadOldVersionMsg)
                            .setPositiveButton(com.telvorio.api.R.string.errorDownloadUpdate, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.startUpdateAppActivity(DownloadActivity.this);
                                }
                            })
                            .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_INTERVIEW_CANCELED_ERROR:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadCanceledTitle)
                        .setMessage(com.telvorio.api.R.string.errorDownloadCanceledMessage)
                        .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                        .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_INVALID_CONTENT:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadTitle)
                        .setMessage(com.telvorio.api.R.string.errorDownloadInvalidContentMsg)
                        .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                        .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_INTERVIEW_UNAVAILABLE:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadInterviewUnavailableTitle)
                        .setMessage(com.telvorio.api.R.string.errorDownloadInterviewUnavailableMessage)
                        .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                        .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_LIVE_INTERVIEW:
                    builder.setTitle(com.telvorio.api.R.string.errorLiveInterviewTitle)
                    .setMessage(com.telvorio.api.R.string.errorLiveInterviewMsg)
                    .setPositiveButton(com.telvorio.api.R.string.errorLiveInterviewInstall, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=air.com.telvorio.live.generic"));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e(TAG, "Unable to connect to Google Play Marketplace: " + e.getMessage());
                            }

                            finish();
                        }
                    })
                    .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_UNSUPPORTED_QUESTION:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadBadQuestionTitle)
                        .setMessage(com.telvorio.api.R.string.errorDownloadBadQuestionMsg)
                        .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                        .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_PAST_DUE_ERROR:
                    builder.setTitle(com.telvorio.api.R.string.errorInterviewPastDueTitle)
                    .setMessage(com.telvorio.api.R.string.errorInterviewPastDueMsg)
                    .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                    .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_UNSUPPORTED_MULTI_SESSION:
                    builder.setTitle(com.telvorio.api.R.string.unsupported_interview)
                    .setMessage(com.telvorio.api.R.string.error_multi_session)
                    .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                    .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_ANDROID_TOO_OLD:
                    builder.setTitle(com.telvorio.api.R.string.unsupported_interview)
                            .setMessage(com.telvorio.api.R.string.error_android_version)
                            .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                            .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_INTERVIEW_REQUIRES_CAMERA:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadBadQuestionTitle)
                            .setMessage("Device does not have a camera and microphone.")
                            .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                            .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_INTERVIEW_REQUIRES_MIC:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadBadQuestionTitle)
                            .setMessage("Device does not have a microphone.")
                            .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                            .setOnCancelListener(closeActivityOnDismissListener);
                    break;

                case DIALOG_PHONE_BRIDGE_ERROR:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadCodeVueTitle)
                            .setMessage(com.telvorio.api.R.string.errorPhoneBridgeInterview)
                            .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                            .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_INTERVIEW_NO_LONGER_VALID:
                    builder.setTitle(com.telvorio.api.R.string.errorDownloadArchivedTitle)
                            .setMessage(com.telvorio.api.R.string.errorDownloadArchivedMessage)
                            .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                            .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                case DIALOG_INTERVIEW_NOT_READY:
                    builder.setTitle(com.telvorio.api.R.string.interview_not_ready)
                            .setMessage(com.telvorio.api.R.string.interview_not_ready_message)
                            .setPositiveButton(android.R.string.ok, closeActivityClickListener)
                            .setOnCancelListener(closeActivityOnDismissListener);
                    break;
                default:
                    Log.e(TAG, "Unexpected dialog request: " + id);
            }
            builder.show();
            isShowingErrorDialog = true;
        }
    }

    /**
     * The timer is stopped without clearing mProgressRunning. Unless the activity is finishing,
     * results are redirected to a notification receiver that is shown immediately; a finishing
     * activity gets null, so later results go nowhere.
     */
    @Override
    protected void onPause() {
        mSecondTimer.stop();

        mReceiver.setReceiver(mFinished ? null : getBackgroundReceiver());

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver must point at this activity again before the caught result is replayed
        // below, or the replay could race a fresh delivery to the notification receiver.
        mReceiver.setReceiver(this);

        if (mProgressRunning) {
            mSecondTimer.restart();
        }

        // Must be after the receiver so we can dismiss it immediately
        if (mNotificationReceiver != null) {
            // A result code of 0 is treated as "nothing arrived while paused" and is not replayed.
            int code = mNotificationReceiver.getResultCode();
            Bundle data = mNotificationReceiver.getResultData();

            // Clean up state
            NotificationReceiver.cancelNotification(this);

            // Fire off the result
            if (code != 0) {
                this.onReceiveResult(code, data);
            }
        }
    }

    /**
     * Marks the activity as finishing before the base finish, so a following onPause does not set
     * up a background notification.
     */
    @Override
    public void finish() {
        mFinished = true;

        super.finish();
    }

    /**
     * Stop the progress bar from updating
     */
    protected void stopProgressBarIncrementer() {
        mProgressRunning = false;
        mSecondTimer.stop();
    }

    /**
     * Start updating the progress bar
     */
    protected void startProgressBarIncrementer() {
        // Sets the flag before restarting, so a pause and resume that happen in between keep the
        // animation going.
        mProgressRunning = true;
        mSecondTimer.restart();
    }

    /**
     * Saves the interview to the state and continues. Called when the interview has been sufficiently parsed.
     *
     * @param interview interview result to save
     */
    protected void finishWithInterview(Interview interview) {
        getState().setInterview(interview);
        transitionToNextState(ACTION_CONTINUE);
    }

    /**
     * Starts downloading the interview through the download service.
     */
    protected void beginDownload() {

        Log.e(TAG, "Requesting download");
        // Starts the service with ACTION_SYNC, passing the interview code, the host and the
        // receiver through which it reports its statuses.
        Intent downloadIntent = new Intent(Intent.ACTION_SYNC, null, this, DownloadService.class);
        downloadIntent.putExtra("code", getState().getCode());
        downloadIntent.putExtra("host", getState().getHost());
        downloadIntent.putExtra("receiver", mReceiver);
        startService(downloadIntent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressDownload);

        TextView lblAction = (TextView)findViewById(R.id.lblDownloading);

        switch (resultCode) {
        case DownloadService.STATUS_WAITING_FOR_NETWORK:
            Log.d(TAG, "Received message: waiting for network");

            // The bar is zeroed here, but the animation is not stopped, so a timer already running
            // keeps advancing it.
            progressBar.setProgress(0);
            lblAction.setText(getString(com.telvorio.api.R.string.waitingForNetwork));
            break;
        case DownloadService.STATUS_RUNNING:
            Log.d(TAG, "Received message: running");

            startProgressBarIncrementer();
            lblAction.setText(getString(com.telvorio.api.R.string.lblDownloading));
            break;
        case DownloadService.STATUS_FINISHED:
            Log.d(TAG, "Received message: finished");

            stopProgressBarIncrementer();
            progressBar.setProgress(progressBar.getMax());

            // The bundle's host is only logged; the interview's code and host are both taken from
            // the app state instead.
            String json = resultData.getString("interview");
            String host = resultData.getString("host");

            Log.d(TAG, "Host: " + host);

            try {
                Interview interview = new Interview(this, json);

                /* Set the code for the new interview */
                interview.code = getState().getCode();
                interview.host = getState().getHost();

                interview.markAnswersAsUploaded();

                // Any host containing "telvorio.com" selects the production analytics set-up.
                // Analytics is configured before the event is logged.
                boolean isProd = interview.host.contains("telvorio.com");
                com.telvorio.api.logging.Analytics.with(
                        this, SegmentIOFramework.getInstance(this, isProd));

                // This success event is logged before the eligibility checks below, so it is also
                // recorded for interviews that are then rejected with a dialog.
                com.telvorio.api.logging.Analytics.logEvent(new AnalyticsEvent("Interview Downloaded")
                        .addProperty("success", Boolean.valueOf(true))
                        .addProperty("uuid", interview.code)
                        .addProperty("method", getState().getLoginMethod()));

                // The checks run in order and the first match wins. A taken interview that is also
                // expired shows the taken dialog. A video interview on a device with a camera but
                // no microphone shows the camera dialog, because the video check comes before the
                // audio one.
                if (interview.isTaken) {
                    showErrorDialog(DIALOG_INTERVIEW_TAKEN);
                } else if (interview.isCanceled) {
                    showErrorDialog(DIALOG_INTERVIEW_CANCELED_ERROR);
                } else if (!interview.isAvailable) {
                    showErrorDialog(DIALOG_INTERVIEW_NO_LONGER_VALID);
                } else if (interview.isExpired()) {
                    showErrorDialog(DIALOG_PAST_DUE_ERROR);
                } else if (!interview.isReady) {
                    showErrorDialog(DIALOG_INTERVIEW_NOT_READY);
                } else if (interview.containsQuestionType(Question.Type.CODEVUE)) {
                    showErrorDialog(DIALOG_CODEVUE_ERROR);
                } else if (interview.isPhoneBridgeInterview()) {
                    showErrorDialog(DIALOG_PHONE_BRIDGE_ERROR);
                } else if(interview.containsQuestionType(Question.Type.VIDEO) && (!hasCamera() || !hasMicrophone())) {
                    showErrorDialog(DIALOG_INTERVIEW_REQUIRES_CAMERA);
                } else if(interview.containsQuestionType(Question.Type.AUDIO) && !hasMicrophone()) {
                    showErrorDialog(DIALOG_INTERVIEW_REQUIRES_MIC);
                }
                else if (!interview.isSupported()) {
                    showErrorDialog(DIALOG_UNSUPPORTED_QUESTION);
                } else if (interview.isLiveInterview() && !interview.isWebRTC()) {
                    // Either the legacy AIR app is installed or not

                    if (Utils.isPackageInstalled(this, "air.com.telvorio.live.generic")) {
                        // Opens the installed live app with an hvlive link built from the
                        // interview code, then finishes this step without a state transition.
                        Intent launch = getPackageManager().getLaunchIntentForPackage("air.com.telvorio.live.generic");
                        String url = Endpoints.liveCandidateUrl("hvlive://www.telvorio.com", getState().getCode());
                        launch.setData(Uri.parse(url));

                        startActivity(launch);

                        finish();
                    } else {
                        showErrorDialog(DIALOG_LIVE_INTERVIEW);
                    }
                } else if (interview.isLiveInterview() && Build.VERSION.SDK_INT < 16) {
                    showErrorDialog(DIALOG_ANDROID_TOO_OLD);
                }
                else {
                    finishWithInterview(interview);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Received JSON exception during parse: " + e.getMessage());
                showErrorDialog(DIALOG_INVALID_CONTENT);
            } catch (ParseException e) {
                Log.e(TAG, "Received Parse exception: " + e.getMessage());
                showErrorDialog(DIALOG_INVALID_CONTENT);
            }

            break;
        case DownloadService.STATUS_ERROR:
            stopProgressBarIncrementer();
            progressBar.setProgress(0);

            // The failure event carries no uuid, because no interview was parsed on this path.
            com.telvorio.api.logging.Analytics.logEvent(new AnalyticsEvent("Interview Downloaded")
                    .addProperty("success", Boolean.valueOf(false))
                    .addProperty("method", getState().getLoginMethod()));

            // Two known error codes get their own dialogs. Any other error shows the service's
            // "message" text through the string overload.
            if (resultData.getInt("error_code") == DownloadService.ERROR_OUT_OF_DATE) {
                showErrorDialog(DIALOG_OLD_VERSION);
            } else if (resultData.getInt("error_code") == DownloadService.ERROR_ACCOUNT_MAINTENANCE) {
                showErrorDialog(DIALOG_INTERVIEW_UNAVAILABLE);
            } else {
                String message = resultData.getString("message");
                showErrorDialog(message);
            }

            break;
        default:
            // Unknown status codes are only logged, and the screen stays as it was.
            Log.e(TAG, "Received unexpected message: " + resultCode);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.telvorio.candidate.baseactivities.StateMachineActivity#getNextState(java.lang.String)
     */
    @Override
    protected State getNextState(String action) {
        if (action.equals(ACTION_CONTINUE)) {
            if (!hasSufficientStorage()) {
                return State.OUT_OF_STORAGE; // Prevent continuing with insufficient storage
            }

            return getState().getInterview().containsDocument() &&
                    getResources().getBoolean(R.bool.show_document_warning) ? State.DOCUMENT_WARNING : State.WELCOME; 
        }

        return State.GETTING_STARTED; // ACTION_CANCEL
    }

    /*
     * (non-Javadoc)
     * @see com.telvorio.candidate.baseactivities.StateMachineActivity#getStateId()
     */
    @Override
    protected State getStateId() {
        return State.DOWNLOAD;
    }

    /**
     * Used only by onProgressIntentReceived. It unbinds on connect, so no binding is held
     * afterwards.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };

    /**
     * Builds a notification receiver whose in-progress, success and failure notifications all
     * reopen this activity. showNow displays it right away, and the receiver is kept in
     * mNotificationReceiver so onResume can read the caught result.
     */
    protected NotificationReceiver getBackgroundReceiver() {
        Intent intent = new Intent(this, DownloadActivity.class);
        String downloadMsg = getResources().getString(com.telvorio.api.R.string.downloadMsg);
        String titleDownloaded = getResources().getString(com.telvorio.api.R.string.downloadSuccess);
        String titleDownloading = getResources().getString(com.telvorio.api.R.string.downloadingInterview);
        String titleError = getResources().getString(com.telvorio.api.R.string.errorDownloadTitle);

        mNotificationReceiver = new NotificationReceiver(this)
            .setInProgressIntent(intent, titleDownloading, downloadMsg)
            .setSuccessIntent(intent, titleDownloaded, downloadMsg)
            .setFailureIntent(intent, titleError, downloadMsg)
            .showNow()
        ;

        return mNotificationReceiver;
    }

    /**
     * Check whether or not there is enough storage available to fit the video.
     *
     * @return boolean
     */
    private boolean hasSufficientStorage() {
        boolean sufficient = true;

        Interview interview = getState().getInterview();
        if (!interview.isLiveInterview()) {

            long available = getState().getAvailableStorage();
            long bytesNeeded = Utils.estimateBytesNeeded(getState().getInterview());

            if (available < bytesNeeded) {

                float availableMB = (float)available / 1024f / 1024f;
                float neededMB = (float)bytesNeeded / 1024f / 1024f;

                Log.e(TAG, "Interview estimate: " + neededMB + "  available: " + availableMB);
                sufficient = false;
            }
        }

        return sufficient;
    }
}
