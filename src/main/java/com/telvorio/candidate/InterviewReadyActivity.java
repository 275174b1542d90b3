/*
 * Builds the screen shown before an interview starts and sends the candidate either into the
 * interview or into a practice question. initLayout reads the interview in shared state and fills
 * the banner, subtitle and retry notice. It also records isPractice and isSample. getNextState
 * later uses that isPractice value when the begin button fires "continue". The practice button
 * appears only for non-sample interviews that contain audio or video questions. Both buttons
 * change style depending on whether the practice question has already been seen.
 */
package com.telvorio.candidate;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.AnalyticsEvent;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.generic.R;

/**
 * Shows a summary of the interview and lets the candidate begin it or try a practice question.
 */
public class InterviewReadyActivity extends ReadyActivity {

    private static final String TAG = InterviewReadyActivity.class.getSimpleName();

    public static final String ACTION_BEGIN_PRACTICE = "begin_practice";

    /**
     * Both flags are filled by initLayout and stay false until it runs; getNextState reads
     * isPractice afterwards.
     */
    boolean isPractice = false, isSample = false;

    /**
     * The analytics type comes from isLiveInterview. The "continue" action is matched
     * case-insensitively in getNextState.
     */
    @Override
    protected void beginQuestion() {
        // Log this event
        Analytics.logEvent(new AnalyticsEvent("Interview Started")
                .addProperty("type", getState().getInterview().isLiveInterview() ? "Live" : "OnDemand"));

        // Move on to the next state
        transitionToNextState("continue");
    }

    @Override
    protected void initLayout() {
        final Section[] sections = getState().getInterview().sections;

        final Question[] questions = getState().getInterview().questions;
        final boolean isAudioVideo;
        // Only the first question decides whether the whole interview counts as practice. An empty
        // question array counts as not practice, which also avoids indexing into it.
        isPractice = questions.length > 0 ? questions[0].isPractice : false;
        isSample = getState().getInterview().isSample;
        boolean hasSeenPracticeQuestion = getState().getInterview().getHasSeenPracticeQuestion();

        if (getState().getInterview().containsQuestionType(Question.Type.VIDEO) ||
                getState().getInterview().containsQuestionType(Question.Type.AUDIO)) {
            isAudioVideo = true;
        } else {
            isAudioVideo = false;
        }

        final int totalQuestions = getState().getInterview().questionCount();
        // A null sections array counts as zero sections, which getSubTitleString treats like a
        // single section.
        final int totalSections = sections == null ? 0 : sections.length;

        // Practice is only offered for real interviews with audio or video questions
        final boolean showPracticeButton = !isSample && isAudioVideo;

        StyleableButton btnBegin = (StyleableButton) findViewById(R.id.btnBegin);
        btnBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                beginQuestion();
            }
        });

        btnBegin.setText(com.telvorio.api.R.string.im_ready);

        // The begin button gets the alternate style only while the practice option is both offered
        // and not yet seen. Once the practice question has been seen, the practice button takes
        // that style instead.
        btnBegin.changeButtonStyle(!hasSeenPracticeQuestion && showPracticeButton);

        StyleableButton btnPracticeQuestion = (StyleableButton) findViewById(R.id.btnPracticeQuestion);
        btnPracticeQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                beginPracticeQuestion();
            }
        });
        btnPracticeQuestion.changeButtonStyle(hasSeenPracticeQuestion);

        // Set visibility of button
        btnPracticeQuestion.setVisibility(showPracticeButton ? View.VISIBLE : View.GONE);

        TextView bannerText = (TextView) findViewById(R.id.banner_name);
        TextView readyText = (TextView) findViewById(R.id.lblReady);
        TextView retriesText = (TextView) findViewById(R.id.lblRegardingRetries);
        TextView subTitleText = (TextView) findViewById(R.id.subTitle);

        String interviewName;
        // Practice wins over sample when both flags are set, so a practice interview is always
        // labelled as practice.
        if(isPractice) {
            interviewName = getString(com.telvorio.api.R.string.practice_interview);
        } else if(isSample) {
            interviewName = getString(com.telvorio.api.R.string.sample_interview);
        } else {
            interviewName = getString(com.telvorio.api.R.string.interview);
        }

        bannerText.setText(com.telvorio.api.R.string.are_you_ready_);
        subTitleText.setText(getSubTitleString(interviewName, totalQuestions, totalSections));
        retriesText.setText(getMainContent(interviewName));
        readyText.setText(getString(com.telvorio.api.R.string.tap_the_button_below_to_begin));

    }

    @Override
    protected State getNextState(String pAction) {
        // Reset on any unexpected action
        return pAction.equalsIgnoreCase("continue") ?
                getNextSectionState(isPractice) :
                pAction.equals(ACTION_BEGIN_PRACTICE) ?
                    getNextQuestionState(true) :
                    resetAndGetNextState();
    }

    /**
     * The retry notice appears only when the interview has audio or video questions; otherwise the
     * result is an empty Spanned. The chosen string is formatted with 0 and the retry allowance,
     * so for example an allowance of 3 fills the multiple-retries text with 0 and 3.
     */
    protected Spanned getMainContent(String interviewType) {
        Spanned mainContent;
        if (getState().getInterview().containsQuestionType(Question.Type.VIDEO) ||
                getState().getInterview().containsQuestionType(Question.Type.AUDIO) ) {
            int retries = getState().getInterview().retryAllowance;

            mainContent = Html.fromHtml(getString(
                getRetryInformation(retries),
                0,
                retries));
        } else {
            mainContent =  Html.fromHtml("");
        }
        return mainContent;
    }

    /**
     * Maps the retry allowance to a notice string: -1 means unlimited, 0 and 1 have their own
     * texts, and any other value, such as 3, uses the multiple-retries text.
     */
    private int getRetryInformation(int retries) {
        int result;
        switch(retries) {
        case -1:
            // Unlimited retries
            result = com.telvorio.api.R.string.vue_retry_notice_unlimited;
            break;
        case 0:
            result = com.telvorio.api.R.string.vue_retry_notice_0;
            break;
        case 1:
            result = com.telvorio.api.R.string.vue_retry_notice_1;
            break;
        default:
            result = com.telvorio.api.R.string.vue_retry_notice_multiple;
        }
        return result;
    }


    protected void beginPracticeQuestion() {
        // Launch practice for current question.
        transitionToNextState(ACTION_BEGIN_PRACTICE);
    }

    protected String getSubTitleString(String interviewName, int totalQuestions, int totalSections) {
        String subtitle = "";
        // The section count is shown only when there are two or more sections. For example, 5
        // questions in 2 sections use the questions-and-sections string, while 1 or 0 sections
        // give the questions-only form.
        if(totalSections > 1) {
            String sectionStr = getString(com.telvorio.api.R.string.x_sections, totalSections);
            subtitle = getString(com.telvorio.api.R.string.this_interview_contains_x_questions_y_sections, interviewName,
                    totalQuestions, sectionStr);
        } else {
            subtitle = getString(com.telvorio.api.R.string.this_interview_contains_x_questions, interviewName, totalQuestions);
        }
        return subtitle;
    }

    @Override
    protected State getStateId() {
        return State.INTERVIEW_READY;
    }

}
