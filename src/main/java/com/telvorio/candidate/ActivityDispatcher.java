/*
 * Routes the app's entry screen to the right page, using the saved interview state and any
 * interview code passed in by a link or an intent extra. onCreate runs init, which may adopt the
 * supplied code, ask before replacing an interview in progress, drop a sample interview, configure
 * analytics and queue unsent answers again. onResume then requests the "continue" transition, and
 * getNextState maps the persisted current page to the screen to open. Every step reads and changes
 * the shared state returned by getState(), and init runs in onCreate before onResume's first
 * transition.
 */
package com.telvorio.candidate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.logging.FabricFramework;
import com.telvorio.api.logging.Log;
import com.telvorio.api.logging.SegmentIOFramework;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.UploadService;

import java.io.File;

public class ActivityDispatcher extends StateMachineActivity {
    private static final String TAG = ActivityDispatcher.class.getSimpleName();
    /**
     * Set while the replace-interview dialog is open, so that onResume does not navigate away
     * before the user answers.
     */
    boolean interviewInProgressDialogIsShown = false;


    /**
     * Yes keeps the current interview and queues its answers again. No resets the state and reruns
     * init, which, with no interview left, stores the newly supplied code and host if canReset
     * allows. Both buttons clear the flag and then continue.
     */
    protected void showInterviewInProgressDialog() {
        new AlertDialog.Builder(ActivityDispatcher.this)
                .setTitle(com.telvorio.api.R.string.interviewInProgress)
                .setMessage(com.telvorio.api.R.string.interviewInProgressMsg)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                interviewInProgressDialogIsShown = false;
                                uploadRemainingQuestions();
                                transitionToNextState("continue");
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                interviewInProgressDialogIsShown = false;
                                Analytics.logEvent(new AnalyticsEvent("Interview Abandoned"));
                                getState().reset();
                                init();
                                transitionToNextState("continue");
                            }
                        }).show();
        // Set right after show(). A button click cannot run before this line, because both run on
        // the UI thread.
        interviewInProgressDialogIsShown = true;
    }


    @Override
    protected void onResume() {
        // While the dialog is open, the transition is left to its buttons.
        if (!interviewInProgressDialogIsShown) {
            transitionToNextState("continue");
        }
        super.onResume();
    }


    /**
     * Handles only the "continue" action; any other action returns null. Without a saved page, a
     * stored code leads to DOWNLOAD and otherwise to GETTING_STARTED.
     */
    @Override
    protected State getNextState(String action) {
        State nextState = null;

        if (action.equals("continue")) {

            State currentState = getState().getCurrentPage();

            if (currentState == null) {
                if (getState().getCode() != null) {
                    nextState = State.DOWNLOAD;
                }
                else {

                    nextState = State.GETTING_STARTED;
                }
            }
            else {
                Log.d(TAG, "Current state: " + currentState.toString());

                boolean isTrueCompleteRedirect = false;

                // An upload status page whose completed answers are all uploaded counts as a true
                // completion. It is marked so that the COMPLETE reset below is skipped for it.
                if (currentState == State.UPLOAD_STATUS &&
                        (getState().getInterview() != null) && !getState().getInterview().hasCompleteQuestionsNotUploaded()) {
                    currentState = State.COMPLETE;
                    isTrueCompleteRedirect = true;
                }

                //
                // Begin State Transitions
                //
                // Make sure the given state is a valid transition state.
                if ((nextState = getTransitionState(this, getState())) == null) {
                    // No transition state given, fall back to mapping the current page
                    //
                    switch (currentState) {
                        // A download page without a last send status restarts at the start screen;
                        // with one, it stays on DOWNLOAD.
                        case DOWNLOAD:
                            if (!getState().getDownloadState().hasLastSendStatus()) {
                                currentState = State.GETTING_STARTED;
                            }

                            break;

                        case DISPATCHER:
                        case QR_CODE_READER:
                            currentState = State.GETTING_STARTED;
                            break;

                        // Error details map to no state, so null is returned unless the section
                        // rule below applies.
                        case ERROR_DETAILS:
                            currentState = null;
                            break;

                    }

                    // Reaching COMPLETE any other way, such as a saved COMPLETE page, clears the
                    // state and restarts at the start screen.
                    if (currentState == State.COMPLETE && !isTrueCompleteRedirect) {
                        getState().reset();
                        currentState = State.GETTING_STARTED;
                    }

                    // While a sectioned interview has a current section and is not at a section
                    // end, the flow resumes at SECTION_START instead of the mapped page.
                    if (getState().getInterview() != null && getState().getInterview().hasSections() &&
                            (getState().getSection() != null) && currentState != State.SECTION_END) {
                        nextState = State.SECTION_START;
                    } else {
                        if (currentState != null) {
                            Log.d(TAG, "Next state: " + currentState.toString());
                        }

                        nextState = currentState;
                    }
                }
            }
        }

        return nextState;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.with(this, new FabricFramework(this));

        Log.d(TAG, "Creating activity dispatcher");
        listPrivateFiles();
        init();
    }

    private void init() {
        // Analytics is reset and bound to Fabric again on every run, because the dialog's No
        // button calls init a second time.
        Analytics.reset();

        Analytics.with(this, new FabricFramework(this));

        Intent intent = getIntent();

        if (intent != null) {
            // Check for custom url scheme
            Uri data =  intent.getData();
            String suppliedInterviewCode = getIntent().getStringExtra("interviewCode");

            String suppliedInterviewCodeHost = null;
            String code      = null;
            String host      = null;

            // App link passed
            if (data != null) {
                // The link's data yields a code, and its host is read only when a code was found.
                InterviewCode interviewCode = new InterviewCode(data);

                code = interviewCode.getCode();

                if (code != null) {
                    host = interviewCode.getHost();
                }
            }

            // An explicit interviewCode extra overrides the link, and its host is looked up from
            // the code. A null lookup leaves the pair invalid.
            if (suppliedInterviewCode != null) {
                code            = suppliedInterviewCode;
                suppliedInterviewCodeHost = InterviewCode.getHostByInterviewCode(code);
                host            = suppliedInterviewCodeHost;
            }

            // Both code and host are needed. Otherwise the intent is ignored and only the sample
            // check below runs.
            boolean validIntentCode = ((code != null) && (host != null));

            if (validIntentCode) {
                Log.d(TAG, "Intent supplied code and host: " +
                        code + "; " + host);

                // A real, non-sample interview, or a download page with a last send status, counts
                // as work in progress that the new code must not simply overwrite.
                boolean validInterview = (getState().getInterview() != null &&
                                              !getState().getInterview().isSample);

                boolean downloadedAndActive =
                        getState().getCurrentPage() == State.DOWNLOAD &&
                                getState().getDownloadState().hasLastSendStatus();

                if (validInterview || downloadedAndActive) {

                    /**
                     * Ask before replacing the interview in progress with another one
                     */
                    boolean isDifferent = false;

                    // A stored host or code that differs from the supplied one marks the interview
                    // as different. A stored null counts as a match.
                    if ((getState().getHost() != null) &&
                            !getState().getHost().equals(host)) {

                        isDifferent = true;
                    }

                    if (getState().getCode() != null &&
                            !getState().getCode().equals(code)) {

                        isDifferent = true;
                    }

                    // A finished interview gets no prompt. Either way this returns early, skipping
                    // the sample drop below; the kept interview's answers are queued again here,
                    // or by Yes.
                    if (isDifferent &&
                        getState().getCurrentPage() != State.COMPLETE) {

                        showInterviewInProgressDialog();
                    }
                    else {
                        uploadRemainingQuestions();
                    }

                    return;
                }
                // else Nothing was downloaded fall through to reset below

                // Bad or no interview, clear existing state to allow download
                if (getState().canReset()) {
                    // Reached only when there is no work in progress. canReset decides whether the
                    // supplied code and host replace the state, and the login method is recorded
                    // as WEB.
                    Log.d(TAG, "Resetting state with supplied code and host");
                    getState().reset();

                    getState().setCode(code);
                    getState().setHost(host);
                    getState().setLoginMethod(AppState.LoginMethod.WEB);
                }
            }
        }

        final Interview interview = getState().getInterview();

        //  Drop queued sample interviews
        if (interview != null) {
            // A sample interview is not kept past this point; the whole state is reset instead.
            if (interview.isSample) {
                Log.d(TAG, "Resetting state since current interview is a sample");
                getState().reset();
            }
            else {
                // Production is the default. Otherwise the interview's own host, or else a host
                // looked up from a non-sample code, must contain the production marker. A failed
                // lookup still counts as production.
                boolean production = true;

                if (interview.host != null) {
                    production = interview.host.contains("talentcam.example");
                }
                else if ((interview.code != null) &&
                        !interview.code.equals("SAMPLE_INTERVIEW")) {
                    String host = InterviewCode
                            .getHostByInterviewCode(interview.code);

                    production = (host == null) || host.contains("talentcam.example");
                }

                // The analytics backend is chosen by environment, and the user is identified by
                // interview code before any answers are queued.
                Analytics.with(this, SegmentIOFramework
                        .getInstance(this, production));
                Analytics.identify(interview.code);

                uploadRemainingQuestions();
            }
        }
    }


    /**
     * Queues the saved, not yet uploaded answers of a real interview again.
     */
    private void uploadRemainingQuestions() {
        final Interview interview = getState().getInterview();

        // Sample interviews and a missing interview are never uploaded.
        if (interview == null || interview.isSample) {
            return;
        }

        // For retries of audio/video uploads, DO NOT upload the interview's questions
        // otherwise it throws away the retry info
        boolean currentScreenIsRetry =  (getState().getCurrentPage() == State.PRACTICE_AUDIO_PLAYBACK) ||
                (getState().getCurrentPage() == State.PRACTICE_VIDEO_PLAYBACK) ||
                (getState().getCurrentPage() == State.VIDEO_RETRY) ||
                (getState().getCurrentPage() == State.AUDIO_RETRY);

        // Upload any remaining questions
        if (!getState().getHadErrorUploading() && !currentScreenIsRetry) {
            // Skipped after an earlier upload error or on a retry screen. Sectioned interviews
            // keep their questions per section, and others keep a flat list. Only answered
            // questions not yet marked uploaded are queued.
            if (interview.hasSections()) {
                for (Section section : interview.sections) {
                    for (Question question : section.questions) {
                        if (question.answer != null && !question.isUploaded) {
                            question.upload(ActivityDispatcher.this,
                                            UploadService.class);
                        }
                    }
                }
            }
            else {
                for (Question question : interview.questions) {
                    if (question.answer != null && !question.isUploaded) {
                        question.upload(ActivityDispatcher.this, UploadService.class);
                    }
                }
            }
        }
    }


    /**
     * Logs each private file's name and formatted size.
     */
    protected void listPrivateFiles() {
        Log.d(TAG, "Private files:");
        File privateFilesDir = getFilesDir();
        File[] children = privateFilesDir.listFiles();
        for (File child : children) {
            Log.d(TAG, child.getName() + " - " + Utils.formatBytes(child.length()));
        }
    }

    /**
     * Identifies this screen as DISPATCHER, which getNextState maps to the start screen.
     */
    @Override
    protected State getStateId() {
        return State.DISPATCHER;
    }
}
