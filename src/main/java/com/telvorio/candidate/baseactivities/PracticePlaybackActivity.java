/*
 * Plays back a recorded answer and lets the user accept it, record again, or continue setup.
 * onResume finds the answer file and hands its path to the subclass's resumePlayback; onPause
 * calls pausePlayback before the base pause runs. Each button maps to an action string, and
 * getNextState maps that action to the next state, resetting the flow for any other action.
 */
package com.telvorio.candidate.baseactivities;

import android.support.annotation.Nullable;

import butterknife.OnClick;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.services.UploadService;

import java.io.File;

public abstract class PracticePlaybackActivity extends BaseActivity {

    // Logging
    private static final String TAG = PracticePlaybackActivity.class.getSimpleName();

    public static final String EXTRA_MEDIA_PATH = "mediaPath";
    public static final String ACTION_REPEAT_PRACTICE = "repeatPractice";
    public static final String ACTION_NEXT_QUESTION = "nextQuestion";
    public static final String ACTION_CONTINUE_SETUP = "continueSetup";
    public static final String ACTION_BEGIN_INTERVIEW = "beginInterview";


    protected abstract void pausePlayback();

    protected abstract void resumePlayback(String path);

    @Nullable
    @OnClick(R.id.btnContinueSetup)
    public void continueSetup(){
        transitionToNextState(ACTION_CONTINUE_SETUP);
    }

    @Nullable
    @OnClick(R.id.btnSubmit)
    public void submitAnswer(){
        // With no current question the click does nothing.
        if(getState().getQuestion() != null) {
            // The answer is queued for upload through UploadService before moving to the next
            // question.
            getState().getQuestion().upload(this, UploadService.class);
            transitionToNextState(ACTION_NEXT_QUESTION);
        }
    }

    @Nullable
    @OnClick(R.id.btnReRecord)
    protected void reRecordAnswer(){
        if(getState().getQuestion() != null) {
            // Recording again deletes the answer files and clears the stored name; a practice
            // question repeats, otherwise the flow moves to the next question.
            getState().getQuestion().removeFiles(PracticePlaybackActivity.this);
            getState().getQuestion().answer = null;
            transitionToNextState(getState().getQuestion().isPractice ? ACTION_REPEAT_PRACTICE : ACTION_NEXT_QUESTION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(getState().getQuestion() != null) {
            File videoFile = getState().getQuestion().getAnswerFile(this);

            // Without an answer file nothing plays; otherwise its existence, path and size are
            // logged before playback resumes.
            if (videoFile != null) {
                Log.d(TAG, "File exists: " + videoFile.exists());
                Log.d(TAG, "File path: " + getFilePath());
                Log.d(TAG, "File length: " + Utils.formatBytes(videoFile.length()));

                resumePlayback(videoFile.toString());
            }
        }
    }

    @Override
    protected void onPause() {
        // Playback stops before the base pause marks the screen not running and shows the resume
        // notification.
        pausePlayback();
        super.onPause();
    }

    /**
     * @return the full path of the answer file; only the file name is stored in the
     * 		Answer object so the path is rebuilt from the files directory
     */
    private String getFilePath() {
        String fileName = getState().getQuestion().answer;
        // An answer of "clip.mp4" resolves to clip.mp4 inside the app's files directory.
        File file = new File(getFilesDir(), fileName);
        return file.getAbsolutePath();
    }

    @Override
    protected State getNextState(String action) {
        if (action.equals(ACTION_BEGIN_INTERVIEW)) {
            return State.WELCOME;
        }
        if (action.equals(ACTION_CONTINUE_SETUP)) {
            return State.INTERVIEW_READY;
        }
        if (action.equals(ACTION_REPEAT_PRACTICE)) {
            return getNextQuestionState(true);
        }
        if(action.equals(ACTION_NEXT_QUESTION)){
            return getNextQuestionState(false);
        }
        // Any action not listed above resets the flow and takes its next state.
        return resetAndGetNextState();
    }
}
