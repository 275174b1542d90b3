/*
 * Screen for answering a question in text: it shows the question and a section or question
 * counter, runs a countdown, and submits the answer when the user confirms, navigates or time runs
 * out. submitAnswer is the single path to answerQuestion; the subclass supplies the answer text,
 * index and validation through the abstract hooks. onPause saves the draft, index,
 * skipped-questions panel state and start time to shared preferences, and onResume restores them.
 * getStartingSeconds persists the first start time, so a recreated screen keeps counting from
 * where it was instead of restarting the timer.
 */
package com.telvorio.candidate.baseactivities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.fragments.SubmitAnswerConfirmation;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.widgets.StickyProgressScrollView;

import java.util.Arrays;

public abstract class NonRecordedActivity extends TimerActivity {

    private static final String TAG = RecordedQuestionActivity.class.getSimpleName();

    private static final String KEY_UNFINAL_ANSWER = "unfinal-answer";
    private static final String KEY_CURRENT_INDEX = "current-index";
    /**
     * Wall-clock start of the question in milliseconds, read from or stored to preferences in
     * getStartingSeconds.
     */
    long mQuestionStartTime;
    private static final String KEY_QUESTION_START_TIME = "RecordedQuestionActivity.questionStartTime";

    /**
     * Once true, resubmission is blocked unless the section allows free navigation, and onPause
     * stops saving the draft.
     */
    private boolean mAnswerSubmitted = false;
    private static final String KEY_IS_SKIPPED_Q_DIALOG_SHOWING = "SkippedQuestionsDialogShowing";

    boolean showSkipDialog = false;
    /**
     * Persisted in onPause and read back in onResume to reshow the skipped-questions panel.
     */
    public boolean skippedQShowing = false;
    /**
     * Never assigned here; a subclass must set it before showOverlayText or hideOverlayText runs.
     */
    protected TextView mOverlayText;

    /**
     * setContentView needs the state built by super.onCreate, and the document viewer is then
     * started with the full time budget.
     */
    public void onCreate(Bundle state, int resId) {
        super.onCreate(state);

        setContentView(resId);

        initDocument(0, getTotalSeconds());
    }

    protected void submitAnswerWithConfirmDialog() {
        String answer = getCurrentAnswer();

        // The skip dialog is flagged only for an empty answer inside a section that does not force
        // a response.
        if (answer == null || answer.length() == 0) {
            if (getState().getInterview().hasSections() && !getState().getSection().forceQuestionResponse) {
                showSkipDialog = true;
            } else {
                showSkipDialog = false;
            }
        } else {
            showSkipDialog = false;
        }


        // don't show confirm submit dialog if allowed to navigate and answer is not empty
        if (getState().getInterview().hasSections() &&
                !getState().getSection().forceQuestionResponse &&
                !getState().getSection().restrictNavigation &&
                getCurrentAnswer().length() != 0) {
            // With free navigation and a non-empty answer the confirmation is bypassed and the
            // answer goes straight out.
            submitAnswer("continue");
        } else {
            new SubmitAnswerConfirmation().show(getSupportFragmentManager(), "frag_answer_confirm");
        }

    }

    public boolean useSkipDialog() {
        return showSkipDialog;
    }

    public void confirmSubmitAnswer() {
        submitAnswer("continue");
    }

    // API 16 required for Html.escapeHtml
    @TargetApi(16)
    protected void submitAnswer(String nextAction) {
        // Repeat submissions are dropped unless the interview has sections and the current one
        // neither forces a response nor restricts navigation, since only then can the user move
        // back and forth.
        if (mAnswerSubmitted && (!getState().getInterview().hasSections() ||
                getState().getSection().forceQuestionResponse ||
                getState().getSection().restrictNavigation)) {
            return;
        }

        String answer = getCurrentAnswer();

        // Zero or fewer seconds left counts as a timeout, which validateAnswer can treat
        // leniently.
        boolean wasTimedOut = getCurrentSeconds() <= 0;
        // A one-element array lets validateAnswer replace the answer text in place; a false result
        // aborts the submission.
        String[] answerStringArray = {answer};

        if (validateAnswer(answerStringArray, wasTimedOut)) {
            answer = answerStringArray[0];
        } else {
            return;
        }

        if (sanitizeHtml()) {
            // On API 16 and up markup is escaped; older devices instead parse the HTML and keep
            // its plain text.
            answer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    ? Html.escapeHtml(answer)
                    : Html.fromHtml(answer).toString();
        }

        getState().logQuestionFinished();

        // Set before answerQuestion so any submission triggered during the transition hits the
        // guard above.
        mAnswerSubmitted = true;
        answerQuestion(answer, nextAction);
    }

    /**
     * @return true to escape HTML out of question responses before posting
     */
    protected boolean sanitizeHtml() {
        return false;
    }

    protected boolean isAnswerSubmitted() {
        return mAnswerSubmitted;
    }

    protected abstract boolean validateAnswer(String[] answer, boolean wasTimedOut);

    protected abstract String getCurrentAnswer();

    protected abstract void setCurrentAnswer(String answer);

    protected abstract int getCurrentIndex();

    protected abstract void setCurrentIndex(int answer);

    protected abstract void hideSkippedQuestions();

    protected abstract void showSkippedQuestions();

    @Override
    protected void onDocumentClicked(String docPath) {
        onOpenDocument(docPath, true, 0, getCurrentSeconds());
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = getState().getPrefs().edit();

        // Passing null to putString removes the key, so after submission onResume falls back to
        // the question's stored answer.
        String currentAnswer = isAnswerSubmitted() ? null : getCurrentAnswer();

        editor.putBoolean(KEY_IS_SKIPPED_Q_DIALOG_SHOWING, skippedQShowing);
        editor.putString(KEY_UNFINAL_ANSWER, currentAnswer);
        editor.putInt(KEY_CURRENT_INDEX, isAnswerSubmitted() ? 0 : getCurrentIndex());

        // Dropping the start time means the next question's timer starts fresh.
        if (isAnswerSubmitted() || getState().getInterview() == null) {
            editor.remove(KEY_QUESTION_START_TIME);
        }

        editor.apply();

        hideSkippedQuestions();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences pref = getState().getPrefs();

        // Any saved draft wins over the answer already stored on the question.
        setCurrentAnswer(pref.getString(KEY_UNFINAL_ANSWER, getState().getQuestion().answer));
        setCurrentIndex(pref.getInt(KEY_CURRENT_INDEX, 0));
        if (pref.getBoolean(KEY_IS_SKIPPED_Q_DIALOG_SHOWING, false)) {
            skippedQShowing = true;
            showSkippedQuestions();
        }
        getState().logQuestionStarted();

        // The scroll view is optional in the layout, hence the null check.
        StickyProgressScrollView sv = (StickyProgressScrollView) findViewById(R.id.ScrollView);
        if (sv != null) {
            sv.flashScrollIndicators();
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // The submit button is required in every layout; it goes through the confirmation path.
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitAnswerWithConfirmDialog();
            }
        });

        if (progressBarOverlay != null) {
            // clear skipped questions list from original question bar view
            View timerView = findViewById(R.id.timer_inline);
            View overlayedView = timerView.findViewById(R.id.skipped_frag);

            if (overlayedView != null) {
                ViewGroup parent = (ViewGroup) overlayedView.getParent();
                parent.removeView(overlayedView);
            }
        }

        Question question = getState().getQuestion();
        TextView lblTitle = (TextView) findViewById(R.id.banner_name);
        if (getState().getInterview().hasSections()) {
            Section currentSection = getState().getSection();
            // indexOf uses the array position, so the third of five sections gives curIndex 2 and
            // the label is formatted with 3 and 5.
            int curIndex = Arrays.asList(getState().getInterview().sections).indexOf(currentSection);
            int maxIndex = getState().getInterview().sections.length;
            String labelComplete = getString(com.telvorio.api.R.string.section_x_of_y, curIndex + 1, maxIndex);
            lblTitle.setText(labelComplete);

            // The back button appears only when the section lets the user move freely; it submits
            // with the "previous" action.
            if (!currentSection.forceQuestionResponse && !currentSection.restrictNavigation) {
                StyleableButton btnPrev = (StyleableButton) findViewById(R.id.btnPrev);
                btnPrev.changeButtonStyle(true);
                btnPrev.setVisibility(View.VISIBLE);
                btnPrev.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        submitAnswer("previous");
                    }
                });
            }
            Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
            btnSubmit.setText(com.telvorio.api.R.string.next);
        } else {
            // Plus one turns the interview's question index into the number shown to the user.
            int curIndex = getState().getInterview().getQuestionIndex(question) + 1;
            int maxIndex = getState().getInterview().questions.length;

            boolean isPractice = question != null && question.isPractice;
            boolean isSample = getState().getInterview().isSample;
            // Practice takes priority over sample, and sample over a regular question label.
            String questionRenderType = isPractice ? getString(com.telvorio.api.R.string.practice_question) : isSample ? getString(com.telvorio.api.R.string.sample_question) : getString(com.telvorio.api.R.string.question);

            String labelComplete = getString(com.telvorio.api.R.string.question_x_of_y, questionRenderType, curIndex, maxIndex);
            // The formatted label is parsed as HTML, so markup in the string resource is rendered.
            lblTitle.setText(Html.fromHtml(labelComplete));
        }
        String strQuestion = question.text;
        TextView lblQuestion = (TextView) findViewById(R.id.lblQuestion);
        lblQuestion.setText(strQuestion);

        setTimerTitleText(getString(com.telvorio.api.R.string.essayResponseTime));
    }

    @Override
    protected void sectionLinkPressed(boolean end) {
        // The current answer is sent first, so moving away keeps what was typed.
        submitAnswer("skip");
        if (end) {
            // Clearing the question before the transition tells the next state there is no current
            // question left.
            getState().setQuestion(null);
            transitionToNextState("skip");
        } else {
            // Otherwise the link toggles the skipped-questions panel, keeping skippedQShowing in
            // step for onPause.
            UnansweredQuestionsFragment skippedFrag = UnansweredQuestionsFragment.findInstance(this);
            if (skippedFrag != null && skippedFrag.isVisible()) {
                skippedQShowing = false;
                hideSkippedQuestions();
            } else {
                skippedQShowing = true;
                showSkippedQuestions();
            }
        }
    }

    @Override
    protected int getTotalSeconds() {
        int maxSeconds;
        // A section limit above zero overrides the question's own limit.
        if (getState().getSection() != null && getState().getSection().maxDuration > 0) {
            maxSeconds = getState().getSection().maxDuration;
        } else {
            maxSeconds = getState().getQuestion().getMaxDuration();
        }

        return maxSeconds;
    }

    @Override
    protected int getStartingSeconds() {
        int secondsRemaining;

        SharedPreferences pref = getState().getPrefs();

        // The first call stores the current time; later calls, such as after recreation, reuse it
        // so elapsed time carries over.
        mQuestionStartTime = pref.getLong(KEY_QUESTION_START_TIME, System.currentTimeMillis());
        pref.edit().putLong(KEY_QUESTION_START_TIME, mQuestionStartTime).apply();

        // Integer.MAX_VALUE marks unlimited time and is passed through unchanged.
        if (getTotalSeconds() == Integer.MAX_VALUE) {
            secondsRemaining = getTotalSeconds(); // unlimited time
        } else if (getState().getSection() != null && getState().getSection().maxDuration > 0) {
            // use the hard-timer we're using for the section
            secondsRemaining = Math.max((int) getState().getSection().getSecondsRemaining(), 1);
        } else {
            // A 300-second question started 120 seconds ago gives elapsed 120 and 180 seconds
            // left; the floor of 1 keeps an overdue question from starting at zero.
            int elapsed = (int) (System.currentTimeMillis() - mQuestionStartTime) / 1000;

            secondsRemaining = Math.max(getTotalSeconds() - elapsed, 1);
        }

        return secondsRemaining;
    }

    @Override
    protected void timerTick() {
        // Keeps the open document viewer's clock in step with the countdown.
        updateDocumentViewerTime(0, getCurrentSeconds());
    }

    @Override
    protected void timerExpired() {
        // Time running out submits whatever is in the field, with wasTimedOut true.
        submitAnswer("continue");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void showOverlayText() {
        boolean hasLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        Animator anim = null;
        if (hasLollipop) {
            // The reveal is centred horizontally on the view and vertically on half the question
            // group height, growing from 0 to twice the larger side so the whole view is covered.
            int cx = (mOverlayText.getRight() - mOverlayText.getLeft()) / 2;
            int cy = (int) (getResources().getDimension(com.telvorio.api.R.dimen.vue_question_group_height) / 2);
            int finalRadius = Math.max(mOverlayText.getWidth(), mOverlayText.getHeight());
            anim = ViewAnimationUtils.createCircularReveal(mOverlayText, cx, cy, 0, finalRadius * 2);
        }
        // Made visible before the animation starts so the reveal has something to draw.
        mOverlayText.setVisibility(View.VISIBLE);
        if (anim != null) {
            anim.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void hideOverlayText() {
        boolean hasLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (hasLollipop) {
            int cx = (mOverlayText.getRight() - mOverlayText.getLeft()) / 2;
            int cy = (int) (getResources().getDimension(com.telvorio.api.R.dimen.vue_question_group_height) / 2);
            int initialRadius = mOverlayText.getWidth();
            Animator anim = ViewAnimationUtils.createCircularReveal(mOverlayText, cx, cy, initialRadius, 0);
            // Visibility changes only when the shrink ends, so the collapse stays visible; before
            // Lollipop it hides at once.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mOverlayText.setVisibility(View.INVISIBLE);
                }
            });
            anim.start();
        } else {
            mOverlayText.setVisibility(View.INVISIBLE);
        }
    }

    protected CharSequence getQuestionTextWithPrefix(String title, int number) {
        // Number 2 gives a bold "C." followed by a space and the title.
        Spanned questionNumber = android.text.Html.fromHtml("<b>" + getPrefix(number) + ".</b>");
        Spanned questionTitle = new SpannedString(" " + title);
        return TextUtils.concat(questionNumber, questionTitle);
    }

    // zero-based index to letters: 0 -> A, 25 -> Z, 26 -> AA
    protected String getPrefix(int number) {
        String prefix = "";
        // For 27: 27 % 26 is 1, giving B, then number becomes 0, giving A, then -1 ends the loop,
        // so the result is "AB"; the minus one makes the higher digits start at A rather than B.
        do {
            char letter = (char) (number % 26 + (int) 'A');
            prefix = letter + prefix;
            number = number / 26 - 1;
        }
        while (number >= 0);
        return prefix;
    }

    @Override
    public String[] getRequiredPermissions() {
        // No runtime permissions are requested, so the granted callback has nothing to do and the
        // reason string id is 0.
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
