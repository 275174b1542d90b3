/*
 * Shows the intro screen before a video question or scenario, choosing the layout, banner and
 * button text by whether the question's video is a scenario. When the interview has sections with
 * a positive time limit, it shows the question's place in its section and runs the section
 * countdown through the TimerActivity hooks. Otherwise the timer limits fall back to
 * Integer.MAX_VALUE. The begin button, timer expiry and section links all call
 * transitionToNextState, and getNextState maps each action to the scenario, the next question, the
 * interview start or the section end.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.telvorio.api.model.Question;
import com.telvorio.api.model.Video;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.baseactivities.TimerActivity;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;
import com.telvorio.candidate.generic.R;

import java.util.Arrays;

public class VideoScenarioIntroActivity extends TimerActivity {

    /**
     * getNextState maps this action to VIDEO_SCENARIO.
     */
    protected static String ACTION_WATCH_SCENARIO = "watch_scenario";
    long mQuestionStartTime;


    protected void beginScenario() {
        transitionToNextState(ACTION_WATCH_SCENARIO);
    }


    @Override
    protected void onDocumentClicked(String documentId) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
        } else {
            super.onCreate(savedInstanceState);

            Question question = getState().getQuestion();
            // This one flag drives the layout, banner title and button label below.
            boolean isScenario = (question.video.type == Video.Type.SCENARIO);

            setContentView(isScenario ? R.layout.video_scenario_intro : R.layout.video_question_intro);

            TextView bannerName = (TextView) findViewById(R.id.banner_name);
            bannerName.setText(isScenario ? com.telvorio.api.R.string.scenarioIntroTitle : com.telvorio.api.R.string.vidQuestionIntroTitle);

            TextView scenarioTextView = (TextView) findViewById(R.id.videoScenarioMessage);
            // The message view may be absent from the chosen layout, so it is null-checked.
            if (scenarioTextView != null) {
                scenarioTextView.setText(getState().getQuestion().text);
            }

            View timerInline = findViewById(R.id.timer_inline);
            // Timer and progress appear only when the interview has sections and the section's
            // maxDuration is positive; getTotalSeconds and getStartingSeconds apply the same test.
            if (getState().getInterview().hasSections() && getState().getSection().maxDuration > 0) {
                timerInline.setVisibility(View.VISIBLE);

                // indexOf compares the section's questions with equals. The third of five
                // questions shows 3 of 5; if the question isn't found, indexOf gives -1 and the
                // text shows 0.
                int indexOfQuestion = Arrays.asList(getState().getSection().questions).indexOf(question);
                int totalQuestions = getState().getSection().questions.length;
                TextView questionProgress = (TextView) findViewById(R.id.questionProgress);

                // fromHtml parses markup in the formatted resource, and toString keeps only the
                // plain text.
                questionProgress.setText(Html.fromHtml(getString(com.telvorio.api.R.string.question_x_of_y, getString(com.telvorio.api.R.string.question), (indexOfQuestion + 1), totalQuestions))
                        .toString());

            } else {
                timerInline.setVisibility(View.GONE);
            }

            TextView btnBegin = (TextView) findViewById(R.id.btnBegin);

            btnBegin.setText(isScenario ? com.telvorio.api.R.string.btnWatchScenario : com.telvorio.api.R.string.vidQuestionPlay);

            btnBegin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    beginScenario();
                }
            });

        }
    }

    /**
     * From the description, the current question is cleared and "skip" is sent, which getNextState
     * turns into SECTION_END because the question is now null. Otherwise the unanswered-questions
     * fragment is opened if it is absent or hidden, and closed if it is showing.
     */
    protected void sectionLinkPressed(boolean inDescription) {
        if (inDescription) {
            getState().setQuestion(null);
            transitionToNextState("skip");
        } else {
            UnansweredQuestionsFragment fragment = UnansweredQuestionsFragment.findInstance(this);

            if (fragment == null || !fragment.isVisible()) {
                UnansweredQuestionsFragment.openFragment(this, findViewById(R.id.skipped_frag));
            } else {
                fragment.close(this);
            }

        }
    }

    @Override
    protected int getTotalSeconds() {
        // Integer.MAX_VALUE is returned when there is no timed section, so the timer has no
        // practical limit.
        return getState().getInterview().hasSections() && getState().getSection().maxDuration > 0 ? getState().getSection().maxDuration : Integer.MAX_VALUE;
    }

    @Override
    protected int getStartingSeconds() {
        // Starts from the section's remaining seconds, cast to int, so a section already under way
        // continues rather than restarting at maxDuration.
        return getState().getInterview().hasSections() && getState().getSection().maxDuration > 0 ? (int) getState().getSection().getSecondsRemaining() : Integer.MAX_VALUE;
    }

    @Override
    protected void timerTick() {

    }

    @Override
    protected void timerExpired() {
        // When the section time runs out, the intro moves on with "continue", which leads to the
        // next question's state.
        transitionToNextState("continue");
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.VIDEO_SCENARIO_INTRO;
    }

    @Override
    protected StateMachineActivity.State getNextState(String action) {
        // Actions not matched here fall through to resetAndGetNextState.
        if (action.equals(ACTION_WATCH_SCENARIO)) {
            return StateMachineActivity.State.VIDEO_SCENARIO;
        } else if (action.equals("continue")) {
            return getNextQuestionState(false);
        } else if (action.equals("skip")) {
            // "skip" with a question still set goes to the interview start state; once
            // sectionLinkPressed has cleared the question, it goes to SECTION_END.
            return getState().getQuestion() != null ? getInterviewStartState("continue", false) : StateMachineActivity.State.SECTION_END;
        }

        return resetAndGetNextState();
    }

    @Override
    public String[] getRequiredPermissions() {
        // No permissions are needed, so onPermissionsGranted has nothing to do and the reason
        // string id is 0.
        return new String[0];
    }

    @Override
    public void onPermissionsGranted() {

    }

    @Override
    public int getReasonStringId() {
        return 0;
    }


}
