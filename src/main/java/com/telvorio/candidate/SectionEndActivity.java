/*
 * Shows the end-of-section screen: a title, a subtitle with time left and answered count,
 * instructions, a submit or continue button, and a second button that either returns to the
 * previous question or toggles the skipped-questions fragment. For timed sections a Timer
 * refreshes the subtitle every tick while the activity is resumed and switches the screen to its
 * expired state once time reaches zero. Submitting goes straight to confirmSubmitAnswer when
 * review is restricted, and otherwise shows SubmitSectionConfirmation first. confirmSubmitAnswer
 * finishes the section only when no completed answers wait for upload, then sends "continue",
 * which getNextState routes to the upload screen or the next section.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvorio.api.model.Section;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.SubmitSectionConfirmation;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.utils.Timer;

import java.util.Arrays;

public class SectionEndActivity extends BaseActivity {

    /**
     * Computed once in onCreate and reused by every subtitle refresh, so it does not change while
     * the screen is shown.
     */
    int questionsAnswered;
    /**
     * Stays null when nothing was skipped; hideSkippedQuestions restores the button text only when
     * it is set.
     */
    String unansweredQuestionText;

    /**
     * Created in onCreate, started in onResume only for timed sections, stopped in onPause.
     */
    private Timer secondTimer;

    private Timer.Callback timerHandler = new Timer.Callback() {
        public void tick() {
            updateSubtitle();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_end);

        secondTimer = new Timer(timerHandler);

        Section[] sections = getState().getInterview().sections;
        Section section = getState().getSection();

        // definitely set them all as complete.
        section.setFurthestQuestionIndex(section.questions.length);

        // With 10 questions of which 3 are unanswered, questionsAnswered is 7.
        int numSkipped = section.getUnansweredQuestionCount();
        questionsAnswered = section.questions.length - numSkipped;

        // Zero-based position; the title shows index+1 only when the interview has more than one
        // section.
        int index = Arrays.asList(sections).indexOf(section);

        TextView title = (TextView) findViewById(R.id.banner_name);

        if (sections.length > 1) {
            title.setText(getString(com.telvorio.api.R.string.end_of_section_x, (index + 1)));
        } else {
            title.setText(getString(com.telvorio.api.R.string.end_of_questions));
        }

        updateSubtitle();

        updateInstructions(section);

        Button btnBegin = (Button) findViewById(R.id.btnBegin);
        // A maxDuration of 0 marks an untimed section, so remaining time matters only when a limit
        // exists; restricted or timed-out sections get Continue instead of Submit answers.
        if (section.forceQuestionResponse || section.restrictNavigation || (section.maxDuration != 0 && section.getSecondsRemaining() <= 0)) {
            btnBegin.setText(getString(R.string.continue_));
        } else {
            btnBegin.setText(getString(com.telvorio.api.R.string.submit_answers));
        }
        btnBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSubmitAnswers();
            }
        });

        StyleableButton btnQuestion = (StyleableButton) findViewById(R.id.unansweredQuestionsButton);
        btnQuestion.changeButtonStyle(true);

        // With nothing skipped the button steps back to the previous question; otherwise it shows
        // the skipped count and toggles the fragment based on whether it is currently visible.
        if (numSkipped == 0) {
            btnQuestion.setText(com.telvorio.api.R.string.previous);
            btnQuestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transitionToNextState("previous");
                }
            });
        } else {
            unansweredQuestionText = getString(com.telvorio.api.R.string.x_skipped_questions, numSkipped);
            btnQuestion.setText(unansweredQuestionText);
            btnQuestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UnansweredQuestionsFragment fragment = UnansweredQuestionsFragment.findInstance(SectionEndActivity.this);
                    if (fragment != null && fragment.isVisible()) {
                        hideSkippedQuestions();
                    } else {
                        showSkippedQuestions();
                    }
                }
            });
        }
    }

    private void updateSubtitle() {
        Section section = getState().getSection();
        if (null != section) {
            TextView subtitle = (TextView) findViewById(R.id.subTitle);

            StringBuilder builder = new StringBuilder();
            boolean reviewRestricted = section.forceQuestionResponse || section.restrictNavigation;

            // Recomputed on each tick, so the time-out branch below can hide the button even when
            // review is allowed.
            findViewById(R.id.unansweredQuestionsButton).setVisibility(reviewRestricted ? View.GONE : View.VISIBLE);

            // The time line is shown only for timed sections that still allow review; at exactly
            // zero seconds the instructions, button visibility and button label switch to the
            // expired state.
            if (section.maxDuration > 0 && !reviewRestricted) {
                builder.append(getString(com.telvorio.api.R.string.time_remaining_, Utils.formatTime(this, (int) section.getSecondsRemaining(), 0)));
                builder.append("<br>");

                // time ran out: no more reviewing, only continuing
                if (section.getSecondsRemaining() == 0) {
                    updateInstructions(getState().getSection());
                    findViewById(R.id.unansweredQuestionsButton).setVisibility(View.GONE);
                    ((Button)findViewById(R.id.btnBegin)).setText(getString(R.string.continue_));
                }
            }

            // The answered count comes from onCreate, e.g. 7 of 10.
            builder.append(getString(com.telvorio.api.R.string.questions_complete_, questionsAnswered, section.questions.length));
            subtitle.setText(Html.fromHtml(builder.toString()));
        }
    }

    /**
     * Restricted sections always say answers were submitted, prefixed by the time-expired notice
     * once a timed section reaches zero; unrestricted sections say the same only after timing out,
     * and otherwise show review help.
     */
    private void updateInstructions(Section section) {
        TextView instructions = (TextView)findViewById(R.id.lblEndSectionInstructions);
        if (section.restrictNavigation) {
            StringBuilder sb = new StringBuilder();
            if (section.getSecondsRemaining() == 0 && section.maxDuration > 0) {
                sb.append(getString(com.telvorio.api.R.string.time_expired));
                sb.append("\n\n");
            }
            sb.append(getString(com.telvorio.api.R.string.section_answers_submitted));

            instructions.setText(sb.toString());
        } else if (section.getSecondsRemaining() == 0 && section.maxDuration > 0) {
            String text = getString(com.telvorio.api.R.string.time_expired) + "\n\n" + getString(com.telvorio.api.R.string.section_answers_submitted);
            instructions.setText(text);
        } else {
            instructions.setText(com.telvorio.api.R.string.section_review_help);
        }
    }

    private void showSkippedQuestions() {
        // The fragment is placed in the skipped_frag container while the instructions are hidden,
        // and the button becomes the way back to them.
        UnansweredQuestionsFragment.openFragment(this, findViewById(R.id.skipped_frag));
        findViewById(R.id.lblEndSectionInstructions).setVisibility(View.GONE);

        Button btnQuestion = (Button) findViewById(R.id.unansweredQuestionsButton);
        btnQuestion.setText(getString(com.telvorio.api.R.string.view_instructions));
    }

    private void hideSkippedQuestions() {
        // Also called from onPause, so the fragment is closed and the instructions restored
        // whenever the activity pauses.
        UnansweredQuestionsFragment frag = UnansweredQuestionsFragment.findInstance(this);

        if (null != frag) {
            frag.close(this);
        }

        findViewById(R.id.lblEndSectionInstructions).setVisibility(View.VISIBLE);
        if (unansweredQuestionText != null) {
            Button btnQuestion = (Button) findViewById(R.id.unansweredQuestionsButton);
            btnQuestion.setText(unansweredQuestionText);
        }
    }

    private void confirmSubmitAnswers() {
        // Restricted sections skip the confirmation dialog and submit directly.
        if (getState().getSection().forceQuestionResponse || getState().getSection().restrictNavigation) {
            confirmSubmitAnswer();
        } else {
            SubmitSectionConfirmation frag = new SubmitSectionConfirmation();
            frag.show(getSupportFragmentManager(), "frag_answer_confirm");
        }
    }

    public void confirmSubmitAnswer() {
        finishSection();

        transitionToNextState("continue");
    }

    private void finishSection() {
        // When completed answers still need uploading, the section is left unfinished and the
        // "continue" transition sends the user to UPLOAD_STATUS instead.
        if (!getState().getSection().hasCompleteQuestionsNotUploaded()) {
            getState().getSection().finish(this);
            getState().markInterviewDirty();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // timed sections refresh the remaining time every tick
        if (getState().getSection().maxDuration > 0) {
            secondTimer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopped on every pause, including for untimed sections where it was never started.
        secondTimer.stop();

        hideSkippedQuestions();
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.SECTION_END;
    }

    @Override
    protected StateMachineActivity.State getNextState(String action) {
        StateMachineActivity.State next;
        // "skip" restarts through the interview start state, "previous" goes back one question,
        // and any unrecognised action resets the state.
        if (action.equals("continue")) {
            // Questions that are complete but not uploaded get uploaded first
            if (getState().getSection().hasCompleteQuestionsNotUploaded()) {
                next = StateMachineActivity.State.UPLOAD_STATUS;
            } else {
                next = getNextSectionState(false);
            }
        } else if (action.equals("skip")) {
            next = getInterviewStartState("continue", false);
        } else if (action.equals("previous")) {
            next = getPrevQuestionState();
        } else {
            next = resetAndGetNextState();
        }
        return next;
    }
}
