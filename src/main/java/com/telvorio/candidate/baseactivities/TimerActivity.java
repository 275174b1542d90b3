/*
 * Counts down a per-question response time once per second and shows it in a timer header, with an
 * optional overlay copy of that header, for abstract question screens whose subclasses supply the
 * seconds, expiry handling and section navigation. setContentView fills in section progress and a
 * skipped-questions link, then wraps the inline and overlay timer views in ProgressBarWrapper
 * objects. onResume reloads the seconds, starts the Timer and refreshes both wrappers; onPause
 * stops it. Each tick decrements currentSeconds, calls timerExpired on reaching zero, redraws,
 * then calls timerTick. Wrapper background alpha, elevation and visibility are set through
 * setBackgroundAlpha, which the sticky scroll view receives the wrappers for, and are kept across
 * instance-state saves.
 */
package com.telvorio.candidate.baseactivities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.utils.Timer;
import com.telvorio.candidate.widgets.StickyProgressScrollView;

import java.util.Arrays;

public abstract class TimerActivity extends QuestionActivity
{
    private final static String TAG = TimerActivity.class.getSimpleName();

    /**
     * Seconds left for the current question; Integer.MAX_VALUE means unlimited, and zero or less
     * hides the bar.
     */
    int currentSeconds;
    /**
     * Maximum of the progress bar, read from getTotalSeconds.
     */
    int totalSeconds;

    protected ProgressBarWrapper progressBarInline;
    /**
     * Null when the layout has no timer_overlay view, so every use checks it first.
     */
    protected ProgressBarWrapper progressBarOverlay;

    private Timer secondTimer;

    private Timer.Callback timerHandler = new Timer.Callback()
    {
        @Override
        public void tick()
        {
            handleTick();
        }
    };

    protected int getCurrentSeconds()
    {
        return currentSeconds;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The timer must exist before onResume calls startCountdownTimer.
        secondTimer = new Timer(timerHandler);
    }

    @Override
    public void setContentView(final int layoutResID)
    {
        super.setContentView(layoutResID);

        Question question = getState().getQuestion();
        final View timerOverlay = findViewById(R.id.timer_overlay);
        final View timerInline = findViewById(R.id.timer_inline);

        if (getState().getInterview().hasSections())
        {
            Section currentSection = getState().getSection();
            // indexOf gives -1 when the question is not in the section, which would display "0 of
            // N"; a question at index 2 of 5 shows "3 of 5".
            int currentIndex = Arrays.asList(currentSection.questions).indexOf(question);
            int totalQuestions = currentSection.questions.length;
            int unansweredQuestions = currentSection.getUnansweredQuestionCount();

            TextView questionProgress = (TextView) timerInline.findViewById(R.id.questionProgress);
            // fromHtml followed by toString drops any markup and keeps only the plain text.
            questionProgress.setText(Html.fromHtml(getString(com.telvorio.api.R.string.question_x_of_y, getString(com.telvorio.api.R.string.question), currentIndex + 1, totalQuestions)).toString());
            questionProgress.setVisibility(View.VISIBLE);

            TextView unansweredQuestionsButton = (TextView) timerInline.findViewById(R.id.unansweredQuestionsButton);
            // The link appears only when the section lets candidates move freely between
            // questions.
            if (!currentSection.forceQuestionResponse && !currentSection.restrictNavigation)
            {
                // Skipped questions lead back into the section (false); with none skipped and
                // every question reached, the link skips to the section end (true); otherwise the
                // button keeps its layout default.
                if (unansweredQuestions > 0)
                {
                    unansweredQuestionsButton.setVisibility(View.VISIBLE);
                    unansweredQuestionsButton.setText(getString(com.telvorio.api.R.string.x_skipped_questions, unansweredQuestions));
                    unansweredQuestionsButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View view)
                        {
                            sectionLinkPressed(false);
                        }
                    });
                }
                else if (currentSection.getFurthestQuestionIndex() == currentSection.questions.length)
                {
                    unansweredQuestionsButton.setVisibility(View.VISIBLE);
                    unansweredQuestionsButton.setText(com.telvorio.api.R.string.skip_to_section_end);
                    unansweredQuestionsButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View view)
                        {
                            sectionLinkPressed(true);
                        }
                    });
                }
            }

            // setup header with unansweredQuestions and questionProgress
            if (timerOverlay != null)
            {
                // The overlay header repeats the same progress text and link rules on its own
                // copies of the views.
                TextView unansweredQuestionsOverlay = (TextView) timerOverlay.findViewById(R.id.unansweredQuestionsButton);
                TextView questionProgressOverlay = (TextView) timerOverlay.findViewById(R.id.questionProgress);
                questionProgressOverlay.setText(Html.fromHtml(getString(com.telvorio.api.R.string.question_x_of_y, getString(com.telvorio.api.R.string.question), currentIndex + 1, totalQuestions)).toString());
                questionProgressOverlay.setVisibility(View.VISIBLE);

                if (!currentSection.forceQuestionResponse && !currentSection.restrictNavigation)
                {
                    if (unansweredQuestions > 0)
                    {
                        unansweredQuestionsOverlay.setVisibility(View.VISIBLE);
                        unansweredQuestionsOverlay.setText(getString(com.telvorio.api.R.string.x_skipped_questions, unansweredQuestions));
                        unansweredQuestionsOverlay.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(final View view)
                            {
                                sectionLinkPressed(false);
                            }
                        });
                    }
                    else if (currentSection.getFurthestQuestionIndex() == currentSection.questions.length)
                    {
                        unansweredQuestionsOverlay.setVisibility(View.VISIBLE);
                        unansweredQuestionsOverlay.setText(com.telvorio.api.R.string.skip_to_section_end);
                        unansweredQuestionsOverlay.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(final View view)
                            {
                                sectionLinkPressed(true);
                            }
                        });
                    }
                }
            }
        }

        // Seconds must be loaded before the wrappers are built, because their constructors read
        // currentSeconds and totalSeconds.
        updateSeconds();
        progressBarInline = new ProgressBarWrapper(timerInline, false);
        if (timerOverlay != null)
        {
            progressBarOverlay = new ProgressBarWrapper(timerOverlay, true);
        }
        updateCountdownUI();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Prefixes keep the two wrappers' keys apart in one Bundle; this assumes setContentView
        // has already run, since progressBarInline is otherwise null.
        progressBarInline.onSaveInstanceState("inline_", outState);
        if (progressBarOverlay != null) {
            progressBarOverlay.onSaveInstanceState("overlay_", outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after super so the wrappers exist, and replays the saved alpha, extra and
        // visibility flags through setBackgroundAlpha.
        progressBarInline.onRestoreInstanceState("inline_", savedInstanceState);
        if (progressBarOverlay != null) {
            progressBarOverlay.onRestoreInstanceState("overlay_", savedInstanceState);
        }
    }

    /**
     * Drives one timer header view: label, progress bar, underline, background alpha, elevation
     * and forced invisibility.
     */
    public class ProgressBarWrapper
    {
        private static final String SAVED_CURRENT_ALPHA = "progress_bar_wrapper_alpha";
        private static final String SAVED_CURRENT_EXTRA = "progress_bar_wrapper_extra";
        private static final String SAVED_IS_VISIBLE_AT_255 = "progress_bar_wrapper_visible_255";
        private static final String SAVED_IS_VISIBLE_OTHER_THAN_255 = "progress_bar_wrapper_visible_not_255";

        private boolean forceInvisible = false;
        private View timerBarRoot;
        private TextView timeRemaining;
        private ProgressBar timeRemainingBar;
        /**
         * RGB with a zero alpha byte; setBackgroundAlpha ORs the alpha into the top byte, so alpha
         * 128 gives 0x80E8E8E8.
         */
        private int baseColor = 0x00E8E8E8;
        /**
         * The -1 sentinels make the first setBackgroundAlpha call with a real value count as a
         * change.
         */
        private int lastBackgroundAlpha = -1;
        private float lastBackgroundExtra = -1;
        private boolean lastIsVisibleAt255;
        private boolean lastIsVisibleOtherThan255;
        private View underline;

        private View timeRemainingRoot;
        private float timerElevation;
        private float timerExtraHeight;

        public ProgressBarWrapper(View toplevelView, boolean isOverlay) {
            timeRemainingRoot = toplevelView;
            timerBarRoot = timeRemainingRoot.findViewById(R.id.timerLayout);

            timerElevation = getResources().getDimension(com.telvorio.api.R.dimen.progress_bar_timer_elevation);
            timerExtraHeight = getResources().getDimension(com.telvorio.api.R.dimen.progress_bar_timer_extra_height);

            timeRemaining = (TextView) toplevelView.findViewById(R.id.timeRemainingLabel);
            timeRemaining.setText(Utils.formatTime(TimerActivity.this, currentSeconds, com.telvorio.api.R.string.unlimited_time));

            timeRemainingBar = (ProgressBar) toplevelView.findViewById(R.id.elapsedTimeBar);
            timeRemainingBar.setMax(totalSeconds);
            // The bar starts full at totalSeconds; the first updateCountdownUI call then moves it
            // to currentSeconds.
            timeRemainingBar.setProgress(totalSeconds);
            // A bar built with 10 seconds or less left never passes through exactly 10 on the way
            // down. It therefore gets the short-time drawable here instead of in
            // updateCountdownUI.
            if (currentSeconds <= 10)
            {
                timeRemainingBar.setProgressDrawable(getResources().getDrawable(R.drawable.response_time_progress_10seconds_drawable));
            }
            setupUnderline(toplevelView, isOverlay);

            if (isOverlay) {
                // The overlay begins hidden until a setBackgroundAlpha call makes it visible.
                setForceInvisible(true);
            }
        }

        private void onSaveInstanceState(final String prefix, final Bundle savedInstanceState) {
            savedInstanceState.putInt(prefix + SAVED_CURRENT_ALPHA, lastBackgroundAlpha);
            savedInstanceState.putFloat(prefix + SAVED_CURRENT_EXTRA, lastBackgroundExtra);
            savedInstanceState.putBoolean(prefix + SAVED_IS_VISIBLE_AT_255, lastIsVisibleAt255);
            savedInstanceState.putBoolean(prefix + SAVED_IS_VISIBLE_OTHER_THAN_255, lastIsVisibleOtherThan255);
        }

        private void onRestoreInstanceState(final String prefix, final Bundle savedInstanceState) {
            final int alpha = savedInstanceState.getInt(prefix + SAVED_CURRENT_ALPHA);
            final float extra = savedInstanceState.getFloat(prefix + SAVED_CURRENT_EXTRA);
            boolean visibleAt255 = savedInstanceState.getBoolean(prefix + SAVED_IS_VISIBLE_AT_255);
            boolean visibleOtherThan255 = savedInstanceState.getBoolean(prefix + SAVED_IS_VISIBLE_OTHER_THAN_255);
            setBackgroundAlpha(alpha, extra, visibleAt255, visibleOtherThan255);
        }

        // No-op; shadows the activity's findViewById within this class.
        private void findViewById(final int timerLayout) {
        }

        /**
         * From Lollipop the elevation shadow replaces the underline, so it is gone; from Honeycomb
         * it is visible but transparent and later faded in with the background alpha; before that
         * only the overlay shows it.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void setupUnderline(final View toplevelView, final boolean isOverlay) {
            underline = toplevelView.findViewById(R.id.progress_overlay_underline);
            boolean isHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
            boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            if (isLollipop) {
                underline.setVisibility(View.GONE);
            } else if (isHoneycomb) {
                underline.setVisibility(View.VISIBLE);
                underline.setAlpha(0f);
            } else {
                underline.setVisibility(isOverlay ? View.VISIBLE : View.GONE);
            }
        }

        public View getRoot() {
            return timeRemainingRoot;
        }

        /**
         * INVISIBLE keeps the header's layout space, and the view is redrawn at once.
         */
        public void setForceInvisible(boolean forceInvisible) {
            this.forceInvisible = forceInvisible;
            updateCountdownUI();
        }

        public float getMaxExtraHeight() {
            return timerExtraHeight;
        }

        public float getMaxTimerElevation() {
            return timerElevation;
        }

        /**
         * Leaves the header visible whether or not the alpha is 255.
         */
        public void setBackgroundAlpha(final int alpha, final float extra) {
            setBackgroundAlpha(alpha, extra, true, true);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void setBackgroundAlpha(final int alpha, final float extra, final boolean isVisibleAt255, final boolean isVisibleOtherThan255) {
            boolean isNewAlpha = lastBackgroundAlpha != alpha;
            boolean isNewExtra = lastBackgroundExtra != extra;
            boolean isHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
            boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            if (isNewAlpha) {
                getRoot().setBackgroundColor(baseColor | (alpha << 24));
                if (isHoneycomb && !isLollipop) {
                    final float alphaPercent = ((float) alpha) / 255f;
                    underline.setAlpha(alphaPercent);
                }
                if (alpha == 255) {
                    setForceInvisible(!isVisibleAt255);
                } else {
                    setForceInvisible(!isVisibleOtherThan255);
                }
            }
            if (isNewExtra)
            {
                if (isLollipop) {
                    float elevPercent = Math.min(1, extra / timerExtraHeight);
                    getRoot().setElevation(timerElevation * elevPercent);
                }
            }
            // Stored even when unchanged so onSaveInstanceState records the latest values.
            lastBackgroundAlpha = alpha;
            lastBackgroundExtra = extra;
            lastIsVisibleAt255 = isVisibleAt255;
            lastIsVisibleOtherThan255 = isVisibleOtherThan255;
        }

        protected void setTimerTitleText(String title)
        {
            TextView timerTitle = (TextView) timeRemainingRoot.findViewById(R.id.essayResponseTime);
            timerTitle.setText(title);
        }

        /**
         * Forced invisibility hides the whole header, while a used-up or unlimited time hides only
         * the bar; the label is refreshed in every case.
         */
        protected void updateCountdownUI()
        {
            boolean unlimitedResponse = currentSeconds == Integer.MAX_VALUE;
            boolean hideTimer = currentSeconds <= 0 || unlimitedResponse;
            timeRemainingRoot.setVisibility(forceInvisible ? View.INVISIBLE : View.VISIBLE);
            timerBarRoot.setVisibility(hideTimer ? View.GONE : View.VISIBLE);
            timeRemaining.setText(Utils.formatTime(TimerActivity.this, currentSeconds, com.telvorio.api.R.string.unlimited_time));

            timeRemainingBar.setProgress(currentSeconds);
            // The short-time drawable is swapped in exactly once, when the countdown reaches 10.
            if (currentSeconds == 10)
            {
                timeRemainingBar.setProgressDrawable(getResources().getDrawable(R.drawable.response_time_progress_10seconds_drawable));
            }
        }
    }

    /**
     * Receives false from the skipped-questions link and true from the skip-to-section-end link.
     */
    protected abstract void sectionLinkPressed(boolean moveToNextSection);

    @Override
    protected void onResume()
    {
        super.onResume();
        // Seconds are reloaded on every resume, so the remaining time after a pause comes from the
        // subclass rather than from this field.
        updateSeconds();
        startCountdownTimer();
        updateCountdownUI();
        updateOverlayVisibility();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        stopCountdownTimer();
    }

    private void updateSeconds()
    {
        currentSeconds = getStartingSeconds();
        totalSeconds = getTotalSeconds();
    }

    protected abstract int getStartingSeconds();
    protected abstract int getTotalSeconds();

    protected void startCountdownTimer()
    {
        Log.d(TAG, "Starting countdown timer");
        secondTimer.start();
    }

    protected void stopCountdownTimer()
    {
        Log.d(TAG, "Stopping countdown timer");
        secondTimer.stop();
    }

    protected abstract void timerExpired();
    protected abstract void timerTick();

    /**
     * Unlimited or exhausted time is not decremented, so timerExpired fires once, on the step from
     * 1 to 0; the redraw and timerTick still run on every tick, even after expiry.
     */
    private void handleTick()
    {
        if (currentSeconds > 0 && currentSeconds != Integer.MAX_VALUE)
        {
            currentSeconds--;
            if (currentSeconds == 0)
            {
                timerExpired();
            }
        }
        updateCountdownUI();
        timerTick();
    }

    /**
     * Activity-level refresh used by ticks and resume; the wrappers' own method of the same name
     * redraws one header each.
     */
    private void updateCountdownUI()
    {
        progressBarInline.updateCountdownUI();
        if (progressBarOverlay != null) {
            progressBarOverlay.updateCountdownUI();
        }
    }

    /**
     * When the content fits without scrolling, both headers get alpha 0: the inline one stays
     * visible because it is visible below 255, and the overlay is hidden because it is only
     * visible at 255.
     */
    private void updateOverlayVisibility() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollView);
        if (scrollView != null)
        {
            boolean scrollable = canScroll(scrollView);
            if (!scrollable) {
                progressBarInline.setBackgroundAlpha(0, 0, false, true);
                if (progressBarOverlay != null) {
                    progressBarOverlay.setBackgroundAlpha(0, 0, true, false);
                }
            }
        }
    }

    /**
     * Sets the same title on the inline header and, when present, the overlay.
     */
    protected void setTimerTitleText(String title)
    {
        progressBarInline.setTimerTitleText(title);

        if (progressBarOverlay != null) {
            progressBarOverlay.setTimerTitleText(title);
        }
    }

    protected void setupStickyScrollView()
    {
        // The cast requires any view with this id to be a StickyProgressScrollView.
        StickyProgressScrollView scrollView = (StickyProgressScrollView) findViewById(R.id.ScrollView);
        if (scrollView != null)
        {
            float stickyAtY = getResources().getDimension(com.telvorio.api.R.dimen.timer_response_slop);
            // Hands both wrappers to the scroll view, with the slop dimension as the scroll
            // position at which the header sticks.
            scrollView.setStickyView(progressBarInline, progressBarOverlay, stickyAtY);
        }
    }

    /**
     * Scrollable means the first child plus vertical padding is taller than the view; with height
     * 800, padding 16 and 16 and child 780, 812 exceeds 800, so the result is true. Before layout
     * all heights are 0 and the result is false.
     */
    protected boolean canScroll(ScrollView scrollView)
    {
        View child = scrollView.getChildAt(0);
        if (child != null)
        {
            int childHeight = child.getHeight();
            return scrollView.getHeight() < scrollView.getPaddingTop() + childHeight + scrollView.getPaddingBottom();
        }

        return false;
    }
}
