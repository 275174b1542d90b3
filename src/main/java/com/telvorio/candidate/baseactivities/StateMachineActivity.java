package com.telvorio.candidate.baseactivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.ActivityDispatcher;
import com.telvorio.candidate.AudioQuestionActivity;
import com.telvorio.candidate.AudioRetryActivity;
import com.telvorio.candidate.CompleteActivity;
import com.telvorio.candidate.DocumentWarningActivity;
import com.telvorio.candidate.DownloadActivity;
import com.telvorio.candidate.ErrorActivity;
import com.telvorio.candidate.EssayActivity;
import com.telvorio.candidate.GettingStartedActivity;
import com.telvorio.candidate.InterviewReadyActivity;
import com.telvorio.candidate.InterviewTipsActivity;
import com.telvorio.candidate.IntroClosingVideoActivity;
import com.telvorio.candidate.MultipleChoiceActivity;
import com.telvorio.candidate.MultipleSelectionActivity;
import com.telvorio.candidate.OutOfStorageActivity;
import com.telvorio.candidate.PracticeAudioPlaybackActivity;
import com.telvorio.candidate.PracticeVideoPlaybackActivity;
import com.telvorio.candidate.QrCodeReaderActivity;
import com.telvorio.candidate.RankingActivity;
import com.telvorio.candidate.ReadyActivity;
import com.telvorio.candidate.SectionEndActivity;
import com.telvorio.candidate.SectionStartActivity;
import com.telvorio.candidate.TermsAgreementActivity;
import com.telvorio.candidate.TrackingLiveInterviewActivity;
import com.telvorio.candidate.TrackingLiveTestActivity;
import com.telvorio.candidate.UploadStatusActivity;
import com.telvorio.candidate.VideoQualitySurveyActivity;
import com.telvorio.candidate.VideoQuestionActivity;
import com.telvorio.candidate.VideoRetryActivity;
import com.telvorio.candidate.VideoScenarioActivity;
import com.telvorio.candidate.VideoScenarioIntroActivity;
import com.telvorio.candidate.WelcomeActivity;
import com.telvorio.candidate.persist.AppState;

import java.util.Arrays;

public abstract class StateMachineActivity extends FragmentActivity {
    protected static final String TAG = StateMachineActivity.class.getSimpleName();

    public static final String ACTION_CONTINUE = "continue";
    public static final String ACTION_BACK_PRESSED = "back";
    public static final String ACTION_SKIP = "skip";
    public static final String ACTION_PREVIOUS = "previous";

    private boolean mEnableBackForFragments = true;



    ////////////////
    // Enumerations
    ////////////////


    public enum State {
        DISPATCHER,
        GETTING_STARTED,
        QR_CODE_READER,
        DOWNLOAD,
        WELCOME,
        READY,
        INTERVIEW_TIPS,
        OPENING_VIDEO,
        SECTION_START,
        AUDIO_QUESTION,
        VIDEO_QUESTION,
        MULTIPLE_CHOICE,
        MULTIPLE_SELECT,
        ESSAY,
        RANKING,
        PRACTICE_AUDIO_PLAYBACK,
        PRACTICE_VIDEO_PLAYBACK,
        VIDEO_SCENARIO_INTRO,
        VIDEO_SCENARIO,
        CLOSING_VIDEO,
        SECTION_END,
        UPLOAD_STATUS,
        ERROR_DETAILS,
        COMPLETE,
        DOCUMENT_WARNING,
        OUT_OF_STORAGE,
        TERMS_AGREEMENT,
        LIVE_CONNECTION_TEST,
        LIVE_CONNECTION,
        VIDEO_QUALITY_SURVEY,
        INTERVIEW_READY,
        AUDIO_RETRY,
        VIDEO_RETRY,
    }

    //////////////
    // Transition
    //////////////

    public void transitionToNextState(String action) {

        // A detached activity finishes without saving a page or starting another activity.
        if (isDetachedFromStateMachine()) {
            finish();

        } else {
            State nextState = getNextState(action);

            if (nextState != null) {
                // The page is saved before the next activity starts so that its onValidateActivity
                // checks the prerequisites of the page it was opened for; getTransitionState reads
                // this saved page.
                getState().setCurrentPage(nextState);

                startActivity(getIntentFromState(nextState));
            }

            // This runs whether or not a next state exists, so a null from getNextState closes
            // this activity without opening another.
            finish();
        }
    }

    /**
     * Allows an activity to participate in the transitions and events defined by the
     * next state functions, but at the same time allows the activity to take actions
     * independently of the StateMachineActivity.
     * @return true if the activity is detached and execution of this StateMachineActivity should
     *         do no more than call finish.
     */
    protected boolean isDetachedFromStateMachine() {
        return false;
    }

    /**
     * This saves the page and then checks its prerequisites; it returns false when the activity
     * was redirected and has finished.
     */
    protected boolean onValidateActivity() {
        setupState();

        boolean result = true;
        // transitionIfNeeded already finishes when it redirects, so a false result tells the
        // subclass to stop its own setup.
        if(transitionIfNeeded(this, getState())) {
            finish();
            result = false;
        }

        return result;
    }

    protected abstract State getNextState(String action);

    protected abstract State getStateId();

    protected void setupState() {
        // DISPATCHER is never stored as the current page, so passing through the dispatcher keeps
        // the page that was saved before it.
        if(!isDetachedFromStateMachine() && getStateId() != State.DISPATCHER) {
            getState().setCurrentPage(getStateId());
        }
    }

    /////////////////
    // Lifecycle
    /////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!Utils.isDebugFlagOn(this)) {
            Log.USE_CRASHLYTICS_LOGS = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is saved again on every resume, so returning to an activity from the back stack
        // makes it the saved page.
        setupState();
    }


    /////////////
    // Fragments
    /////////////

    protected boolean hasFragments() {
        int backCount = getSupportFragmentManager().getBackStackEntryCount();
        // While fragments are on the back stack, BACK pops a fragment through the default handling
        // instead of moving the state machine.
        if (mEnableBackForFragments && backCount > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (hasFragments()) {
            handled = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK with no fragments becomes an ACTION_BACK_PRESSED transition, and that
            // transition always finishes this activity.
            transitionToNextState(ACTION_BACK_PRESSED);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    //////////
    // State
    //////////

    protected AppState getState() {
        return AppState.getInstance(this);
    }

    /**
     * Gets the state that we should move to after a question completes.
     * See getNextQuestionState to get the state after a sectionStart or practice interview.
     */
    private State getNextPostQuestionState() {
        // This assumes an interview is loaded; a null interview throws here.
        Interview interview = getState().getInterview();
        State theState;
        // If this is a multi-section interview, and there's more to do
        if (interview.hasSections() && !getState().getSection().isFinished()) {
            // The current section is not finished yet, so go to its end.
            theState = State.SECTION_END;
        }
        // If this is a single sectionless/section interview and there are still responses that have not been uploaded.
        else if (interview.hasCompleteQuestionsNotUploaded() && !interview.isSample) {
            // Transition to upload to wait for the upload to complete.
            theState = State.UPLOAD_STATUS;
        }
        // If this interview is finished or is a multi-section interview with no more questions, skip to the end.
        else {
            theState = getNextPostSectionState();
        }

        return theState;
    }

    private State getNextPostSectionState() {

        State theState;
        Interview interview = getState().getInterview();

        // If the interview has a closing.
        if (interview.hasClosingVideo) {
            // Go to closing video.
            theState = State.CLOSING_VIDEO;
            // The complete state should be at the end of the closing video.
        }
        // Finish the interview if we are done.
        else {
            theState = State.COMPLETE;
        }

        return theState;
    }

    protected State getNextSectionState(boolean isPractice) {

        State theState;

        // If this is a practice question or there are no sections.
        if (isPractice || !getState().getInterview().hasSections()) {
            // Get the question state normally.
            theState = getNextQuestionState(isPractice);
        }
        // If the question is not in practice mode.
        else {
            // Move to the next unfinished section.
            getState().setSection(getState().getInterview().getNextUnfinishedSection());

            // The interview returns null here once every section is finished, and the flow then
            // moves to the closing video or completion.
            if (getState().getSection() != null) {
                // If the section is not started, has no time limit, or still has time left, go to the section start.
                if (!getState().getSection().isStarted() || getState().getSection().maxDuration == 0 || getState().getSection().getSecondsRemaining() > 0) {
                    theState = State.SECTION_START;
                }
                // If the section is not finished, go to the end of the section.
                else if (!getState().getSection().isFinished()) {
                    theState = State.SECTION_END;
                } else {
                    theState = getNextPostSectionState();
                }

            } else {
                theState = getNextPostSectionState();
            }
        }

        return theState;
    }

    /**
     * This changes the session question as a side effect, even when the returned state is a
     * section start or end.
     */
    protected State getNextQuestionState(boolean isPractice) {
        State theState;
        Section section = getState().getSection();

        // If in practice mode, and the question should go practice mode.
        if (isPractice) {
            // Set the next practice question.
            getState().setQuestion(getState().getInterview().getNextUnansweredPracticeQuestion());
        }
        // If there is no section, or navigation within the section is restricted.
        else if ((section == null) || section.restrictNavigation || section.forceQuestionResponse) {

            // Get the next unanswered question in order for the whole interview.
            getState().setQuestion(getState().getInterview().getNextUnansweredQuestion(section));

        } else {

            // If there is no question from the session.
            if (getState().getQuestion() == null) {
                // Start from the furthest question reached in the section.
                int qIndex = section.getFurthestQuestionIndex();

                // If we're past the last question, finish the section.
                if (qIndex == section.questions.length) {
                    return State.SECTION_END;
                } else {
                    getState().setQuestion(section.questions[qIndex]);
                }
            } else {

                // For example, with 3 questions and the current one at index 1, the next is index
                // 2; from index 2 the question becomes null, and the flow moves to the
                // post-question states.
                int qIndex = Arrays.asList(section.questions).indexOf(getState().getQuestion());

                // If the current question was not found in this section, reset.
                if (qIndex == -1) {
                    // An unknown question gives qIndex -1, which the increment below turns into 0,
                    // so the section restarts at its first question.
                    getState().setQuestion(section.questions[0]);
                }

                // Increment the question index.
                qIndex = qIndex + 1;

                // If the next question index does not exceed the question bounds.
                if (qIndex < section.questions.length) {
                    // Get the next question.
                    getState().setQuestion(section.questions[qIndex]);
                } else {
                    // Set the util session question to null to force it to be refreshed.
                    getState().setQuestion(null);
                }
            }
        }

        // If the section is not started, we need to go to there first.
        if (section != null && !section.isStarted()) {
            theState = State.SECTION_START;
        } else // If the section's time limit has run out, then go to the end section state.
            if (section != null && (section.isStarted() && section.maxDuration > 0 && section.getSecondsRemaining() == 0)) {
                theState = State.SECTION_END;
            }
            // There is a question, and the page should go to the ready state.
            else if (getState().getQuestion() != null) {
                if (section != null) {
                    // Make this the actual question.
                    section.accessQuestion(getState().getQuestion());

                    // If there is a section time limit, or the candidate can skip around in the section,
                    // go straight to the question. Otherwise, go to the ready screen for this question.
                    if (section.maxDuration > 0 || (!section.forceQuestionResponse && !section.restrictNavigation)) {
                        // isContinuation is false, so a question with a scenario video opens at
                        // VIDEO_SCENARIO_INTRO.
                        theState = getInterviewStartState(ACTION_CONTINUE, false);
                    } else {
                        theState = State.READY;
                    }
                } else {
                    theState = State.READY;
                }
            } else {

                theState = getNextPostQuestionState();
            }

        return theState;
    }

    /**
     * Handles getting the previous question state.
     * @return The previous question state, if one exists.
     *         Otherwise, it returns a reset action.
     */
    protected State getPrevQuestionState() {
        State result;

        Section section = getState().getSection();
        // Restricted navigation has no previous question, so this path resets AppState and goes
        // back to GETTING_STARTED.
        boolean isRestricted = section == null || section.restrictNavigation || section.forceQuestionResponse;
        // If navigation within the section is allowed.
        if (!isRestricted) {
            // If the section's time limit has run out, go to the end of the section.
            if (section.maxDuration > 0 && section.getSecondsRemaining() == 0) {
                result = State.SECTION_END;
            } else {
                // If there is no question from the session.
                if (getState().getQuestion() == null) {
                    // Get the last question.
                    getState().setQuestion(section.questions[section.questions.length - 1]);
                } else {
                    // Get the current question position in the section.
                    int qIndex = Arrays.asList(section.questions).indexOf(getState().getQuestion());
                    // If the current question was not found in this section, reset.
                    if (qIndex == -1) {
                        // Go to the last question.
                        getState().setQuestion(section.questions[section.questions.length - 1]);
                        qIndex = section.questions.length;
                    }

                    // Decrement the current question index.
                    qIndex--;

                    // If the previous question exists.
                    if (qIndex >= 0) {
                        // Get the previous question.
                        getState().setQuestion(section.questions[qIndex]);
                    } else {
                        // Set the util session question to null to force it to be refreshed.
                        getState().setQuestion(null);
                    }
                }

                // If we actually have a previous question.
                if (getState().getQuestion() != null) {
                    // Get the previous steps.
                    result = getInterviewStartState(ACTION_CONTINUE, false);

                    // If we don't have a previous question.
                } else {
                    // Go to the section start.
                    result = State.SECTION_START;
                }
            }
        } else {
            result = resetAndGetNextState();
        }
        return result;
    }

    /**
     * This clears all of AppState, so every caller that takes this path starts over from
     * GETTING_STARTED.
     */
    protected State resetAndGetNextState() {
        getState().reset();
        return State.GETTING_STARTED;
    }



    /**
     * Live interviews go to the connection test instead of the interview ready screen.
     */
    public State getInterviewReadyState() {
        if (getState().getInterview().isLiveInterview()) {
            return State.LIVE_CONNECTION_TEST;
        } else {
            return State.INTERVIEW_READY;
        }
    }

    /**
     * Tips are offered only for live interviews or interviews that contain at least one video
     * question.
     */
    public boolean isTipsAvailable() {
        boolean isLiveInterview = getState().getInterview().isLiveInterview();
        boolean containsVideoQuestions = getState().getInterview().containsQuestionType(Question.Type.VIDEO);
        return isLiveInterview || containsVideoQuestions;
    }

    /**
     * Get the flow that contains the logic to get to the ready state.
     * This does not update the session question object until we know the flow is going to be followed.
     * @param transition
     * @param isContinuation True if the scenario flow handles the question update.
     * @return The state for the current question, or a reset action.
     */
    protected State getInterviewStartState(String transition, boolean isContinuation) {
        State result;

        // If we should continue to start of the interview loop.
        if (transition.equals(ACTION_CONTINUE)) {
            // Get the current question.
            Question question = getState().getQuestion();
            // If the question has a scenario, and we we're not already coming in from a scenario.
            if (question.video != null && !isContinuation) {
                // Go to the scenario.
                result = State.VIDEO_SCENARIO_INTRO;
            } else {

                switch (question.type) {
                    case VIDEO:
                        result = State.VIDEO_QUESTION;
                        break;
                    case AUDIO:
                        result = State.AUDIO_QUESTION;
                        break;
                    case ESSAY:
                    case SHORT_ANSWER:
                        result = State.ESSAY;
                        break;
                    case MULTIPLE_CHOICE:
                        result = State.MULTIPLE_CHOICE;
                        break;
                    case MULTIPLE_SELECTION:
                        result = State.MULTIPLE_SELECT;
                        break;
                    case RANKING:
                        result = State.RANKING;
                        break;
                    // CODEVUE and INVALID questions throw instead of resetting, so they stop the
                    // flow rather than silently returning to the start.
                    case CODEVUE:
                    case INVALID:
                        Log.e(TAG, "Invalid question: " + question.toJsonString());
                        throw new RuntimeException("Invalid question: " + question.toJsonString());
                    // Any other question type resets the interview.
                    default:
                        result = resetAndGetNextState();
                        break;
                }
            }
        }
        // Reset to the start of the interview.
        else {
            result = resetAndGetNextState();
        }

        return result;
    }


    /////////
    // Intent
    /////////

    protected Intent getIntentFromState(State state) {
        return getIntentFromState(this, state);
    }

    public static Intent getIntentFromState(Context thisContext, State state) {
        Intent result;

        // Just get the state to make sure things are properly initialized.
        AppState.getInstance(thisContext);

        switch (state) {
            case ERROR_DETAILS:
                result = new Intent(thisContext, ErrorActivity.class);
                break;
            case GETTING_STARTED:
                result = new Intent(thisContext, GettingStartedActivity.class);
                break;
            case DOWNLOAD:
                result = new Intent(thisContext, DownloadActivity.class);
                break;
            case QR_CODE_READER:
                result = new Intent(thisContext, QrCodeReaderActivity.class);
                break;
            case WELCOME:
                result = new Intent(thisContext, WelcomeActivity.class);
                // This flag is replaced by the setFlags call after the switch.
                result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case READY:
                result = new Intent(thisContext, ReadyActivity.class);
                break;
            case INTERVIEW_READY:
                result = new Intent(thisContext, InterviewReadyActivity.class);
                break;
            case INTERVIEW_TIPS:
                result = new Intent(thisContext, InterviewTipsActivity.class);
                break;
            case OPENING_VIDEO:
                result = new Intent(thisContext, IntroClosingVideoActivity.class);
                // The same activity plays both the opening and closing videos, and the isOpening
                // extra tells it which one to play.
                result.putExtra("isOpening", true);
                break;
            case SECTION_START:
                result = new Intent(thisContext, SectionStartActivity.class);
                break;
            case AUDIO_QUESTION:
                result = new Intent(thisContext, AudioQuestionActivity.class);
                break;
            case AUDIO_RETRY:
                result = new Intent(thisContext, AudioRetryActivity.class);
                break;
            case VIDEO_QUESTION:
                result = new Intent(thisContext, VideoQuestionActivity.class);
                break;
            case VIDEO_RETRY:
                result = new Intent(thisContext, VideoRetryActivity.class);
                break;
            case MULTIPLE_CHOICE:
                result = new Intent(thisContext, MultipleChoiceActivity.class);
                break;
            case MULTIPLE_SELECT:
                result = new Intent(thisContext, MultipleSelectionActivity.class);
                break;
            case ESSAY:
                result = new Intent(thisContext, EssayActivity.class);
                break;
            case RANKING:
                result = new Intent(thisContext, RankingActivity.class);
                break;
            case PRACTICE_AUDIO_PLAYBACK:
                result = new Intent(thisContext, PracticeAudioPlaybackActivity.class);
                break;
            case PRACTICE_VIDEO_PLAYBACK:
                result = new Intent(thisContext, PracticeVideoPlaybackActivity.class);
                break;
            case VIDEO_SCENARIO_INTRO:
                result = new Intent(thisContext, VideoScenarioIntroActivity.class);
                break;
            case VIDEO_SCENARIO:
                result = new Intent(thisContext, VideoScenarioActivity.class);
                break;
            case UPLOAD_STATUS:
                result = new Intent(thisContext, UploadStatusActivity.class);
                // The close_when_done extra is set only for this state.
                result.putExtra("close_when_done", true);
                break;
            case CLOSING_VIDEO:
                result = new Intent(thisContext, IntroClosingVideoActivity.class);
                result.putExtra("isOpening", false);
                break;
            case COMPLETE:
                result = new Intent(thisContext, CompleteActivity.class);
                break;
            case SECTION_END:
                result = new Intent(thisContext, SectionEndActivity.class);
                break;
            case DISPATCHER:
                result = new Intent(thisContext, ActivityDispatcher.class);
                break;
            case DOCUMENT_WARNING:
                result = new Intent(thisContext, DocumentWarningActivity.class);
                break;
            case OUT_OF_STORAGE:
                result = new Intent(thisContext, OutOfStorageActivity.class);
                break;
            case TERMS_AGREEMENT:
                result = new Intent(thisContext, TermsAgreementActivity.class);
                break;
            case LIVE_CONNECTION_TEST:
                result = new Intent(thisContext, TrackingLiveTestActivity.class);
                break;
            case LIVE_CONNECTION:
                result = new Intent(thisContext, TrackingLiveInterviewActivity.class);
                break;
            case VIDEO_QUALITY_SURVEY:
                result = new Intent(thisContext, VideoQualitySurveyActivity.class);
                break;
            default:
                // DISPATCHER and every other listed state have an intent, so this is reached only
                // if a state is added without its own case.
                throw new RuntimeException("No intent for the given activity.");
        }

        if(result != null) {
            Log.d(TAG, "Next state: " + result.toString());
        }

        // setFlags replaces any flags set in the switch rather than adding to them, so every
        // intent returned here carries exactly FLAG_ACTIVITY_CLEAR_TASK.
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return result;
    }

    public boolean transitionIfNeeded(Context context, AppState appState) {
        boolean result = false;

        // Null means the saved page's prerequisites are present and this activity may continue;
        // otherwise AppState has already been reset.
        State transitionTo = getTransitionState(context, appState);

        if(transitionTo != null) {
            Intent intent = getIntentFromState(transitionTo);
            context.startActivity(intent);
            // This finishes this activity, not the passed context, so callers should pass this
            // activity as the context.
            finish();

            result = true;
        }

        return result;
    }

    public State getTransitionState(Context context, AppState appState) {
        State result = null;

        State requiredState = appState.getCurrentPage();

        // The three checks are independent and any one missing prerequisite forces a reset; for
        // example, a saved page of READY with no question resets to GETTING_STARTED even when the
        // host, code and interview are present.
        boolean doReset = false;
        if(appState.getHost() == null || appState.getCode() == null) {
            if(activityRequiresCodeAndHost(requiredState)) {
                doReset = true;
            }
        }

        if(appState.getInterview() == null) {
            if(activityStateRequiresInterview(requiredState)) {
                doReset = true;
            }
        }

        if(appState.getQuestion() == null) {
            if(activityStateRequiresQuestion(requiredState)) {
                doReset = true;
            }
        }

        if(doReset) {
            appState.reset();
            result = State.GETTING_STARTED;
        }

        return result;
    }

    public void initWindowBackground() {
        AppState.getInstance(this).initWindowBackground(this);
    }

    /**
     * Only these three pages need both a host and a code; every other page passes this check even
     * when either is null.
     */
    public static boolean activityRequiresCodeAndHost(State requiredState) {
        boolean result = false;

        switch (requiredState) {
            case CLOSING_VIDEO:
            case OPENING_VIDEO:
            case DOWNLOAD: {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * DISPATCHER, GETTING_STARTED, QR_CODE_READER, DOWNLOAD and OUT_OF_STORAGE are not listed, so
     * they can open before an interview is loaded.
     */
    public static boolean activityStateRequiresInterview(State requiredState) {
        boolean result = false;

        switch (requiredState) {
            case AUDIO_QUESTION:
            case CLOSING_VIDEO:
            case OPENING_VIDEO:
            case COMPLETE:
            case ERROR_DETAILS:
            case WELCOME:
            case INTERVIEW_TIPS:
            case SECTION_START:
            case SECTION_END:
            case PRACTICE_AUDIO_PLAYBACK:
            case PRACTICE_VIDEO_PLAYBACK:
            case AUDIO_RETRY:
            case VIDEO_RETRY:
            case ESSAY:
            case MULTIPLE_CHOICE:
            case MULTIPLE_SELECT:
            case RANKING:
            case READY:
            case INTERVIEW_READY:
            case VIDEO_QUESTION:
            case UPLOAD_STATUS:
            case VIDEO_SCENARIO_INTRO:
            case VIDEO_SCENARIO:
            case DOCUMENT_WARNING:
            case TERMS_AGREEMENT:
            case LIVE_CONNECTION_TEST:
            case LIVE_CONNECTION:
            case VIDEO_QUALITY_SURVEY: {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Every page listed here is also listed as requiring an interview, so a missing interview
     * resets these pages even when a question is set.
     */
    public static boolean activityStateRequiresQuestion(State requiredState) {
        boolean result = false;

        switch (requiredState) {
            case AUDIO_QUESTION:
            case PRACTICE_AUDIO_PLAYBACK:
            case PRACTICE_VIDEO_PLAYBACK:
            case AUDIO_RETRY:
            case VIDEO_RETRY:
            case ESSAY:
            case MULTIPLE_CHOICE:
            case MULTIPLE_SELECT:
            case RANKING:
            case READY:
            case VIDEO_QUESTION:
            case VIDEO_SCENARIO_INTRO:
            case VIDEO_SCENARIO: {
                result = true;
                break;
            }
        }

        return result;
    }

}
