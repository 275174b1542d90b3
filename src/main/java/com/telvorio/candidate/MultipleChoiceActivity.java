/*
 * Shows a single-answer question as one RadioButton per option, each with a view id equal to its
 * option index. The answer is the option string at the checked index, and restoring checks the
 * option whose text matches. Validation requires a non-empty answer when the interview has no
 * sections or the section forces a response, unless isReadyForNext. Tapping the checked option
 * clears it. The skipped-questions panel is opened over a fade view and closed by touching that
 * view.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;

/**
 * Displays list of multiple choice options and allows to select one of them.
 */
public class MultipleChoiceActivity extends NonRecordedActivity {

    private static final String TAG = MultipleChoiceActivity.class.getSimpleName();

    /**
     * Its children carry ids 0..n-1, which getCurrentAnswer and setCurrentAnswer use as option
     * indexes.
     */
    private RadioGroup mRadioButtons;

    /**
     * Created on the first invalid attempt and reused after that; onPause cancels it.
     */
    private Toast mToast = null;

    @Override
    protected boolean validateAnswer(String[] response, boolean isReadyForNext) {
        boolean isValid = true;
        // if force response is true per section setting
        if (!getState().getInterview().hasSections() || getState().getSection().forceQuestionResponse) {
            // Reads as (non-null and non-empty) or isReadyForNext. For example, an answer of ""
            // with isReadyForNext false is invalid and shows the toast, and response needs at
            // least one element.
            isValid = response[0] != null && !response[0].isEmpty() || isReadyForNext;
            if (!isValid) {
                if (mToast == null) {
                    mToast = Toast.makeText(this, getString(R.string
                            .multipleChoiceActivityNoText), Toast.LENGTH_LONG);
                }
                mToast.show();
            }
        }
        return isValid;
    }

    @Override
    protected String getCurrentAnswer() {
        String[] options = getState().getQuestion() != null ? getState().getQuestion().options : null;
        int optLen = options != null ? options.length : 0;
        // RadioGroup returns -1 when nothing is checked, which fails the range check, so the
        // method returns "".
        int id = mRadioButtons.getCheckedRadioButtonId();

        if (id >= 0 && id < optLen) {
            return options[id];
        }

        // An empty string stands for no selection, and validateAnswer treats it as missing.
        return "";
    }

    @Override
    protected void setCurrentAnswer(String answer) {
        String[] options = getState().getQuestion().options;
        // Every matching option is checked in turn, and since a RadioGroup keeps one check, the
        // last one wins. Options ["A","B","A"] with answer "A" leave index 2 checked.
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(answer)) {
                mRadioButtons.check(i);
            }
        }
    }

    @Override
    protected void showSkippedQuestions() {
        ScrollView scrollView = (ScrollView) findViewById(com.telvorio.candidate.generic.R.id.ScrollView);

        if (null != scrollView) {
            // Scrolls only when the view sits within the slop distance of the top, moving it one
            // pixel past that distance.
            if (scrollView.getScrollY() <= getResources().getDimension(R.dimen.timer_response_slop)) {
                scrollView.smoothScrollTo(0, (int) getResources().getDimension(R.dimen
                        .timer_response_slop) + 1);
            }
        }

        // The progress overlay is made fully opaque at its maximum extra height while the panel is
        // open.
        progressBarOverlay.setBackgroundAlpha(255, progressBarOverlay.getMaxExtraHeight(), true, false);
        findViewById(com.telvorio.candidate.generic.R.id.fade_view).setVisibility(View.VISIBLE);
        findViewById(com.telvorio.candidate.generic.R.id.fade_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                skippedQShowing = false;
                hideSkippedQuestions();
                // Returning false lets the touch continue to other handlers after the panel is
                // closed.
                return false;
            }
        });

        UnansweredQuestionsFragment.openFragment(this, findViewById(com.telvorio.candidate.generic.R.id.skipped_frag));
    }

    @Override
    protected void hideSkippedQuestions() {
        UnansweredQuestionsFragment fragment = UnansweredQuestionsFragment.findInstance(this);
        // Does nothing when no panel fragment is found, so calling it twice is harmless.
        if (fragment != null) {
            fragment.close(this);
            findViewById(com.telvorio.candidate.generic.R.id.fade_view).setVisibility(View.GONE);
            findViewById(com.telvorio.candidate.generic.R.id.fade_view).setOnTouchListener(null);

            ScrollView scrollView = (ScrollView) findViewById(com.telvorio.candidate.generic.R.id.ScrollView);
            if (null != scrollView) {
                // When the content can't scroll, the overlay background is reset directly;
                // otherwise the view is nudged by one pixel instead.
                if (!canScroll(scrollView)) {
                    progressBarOverlay.setBackgroundAlpha(0, 0, true, false);
                } else {
                    scrollView.scrollBy(0, 1);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mToast != null) {
            mToast.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When validation fails, only the plain base onCreate runs, so no layout is set and
        // mRadioButtons stays null.
        if (onValidateActivity()) {
            super.onCreate(savedInstanceState, com.telvorio.candidate.generic.R.layout.multiple_choice);

            //Collect all radio buttons into a radiogroup so only one can be selected at time
            mRadioButtons = (RadioGroup) findViewById(R.id.radioGroup);

            String[] options = getState().getQuestion().options;
            if (options != null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                for (int i = 0; i < options.length; i++) {
                    final RadioButton radioButton = (RadioButton) layoutInflater.inflate
                            (com.telvorio.candidate.generic.R.layout.view_radio_button, mRadioButtons, false);
                    radioButton.setText(getQuestionTextWithPrefix(options[i], i));
                    // The index doubles as the view id, tying each button to options[i].
                    radioButton.setId(i);
                    // Tapping an already checked option clears the selection
                    final boolean wasChecked[] = {false};
                    radioButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            wasChecked[0] = radioButton.isChecked();
                            return false;
                        }
                    });
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(wasChecked[0]){
                                mRadioButtons.clearCheck();
                            }
                        }
                    });

                    // The ripple is tinted with the interview's brand primary colour.
                    CustomTheme.applyRippleThemeColor(radioButton, getState().getInterview().brand.primaryColor);

                    // Inserting at position i keeps the on-screen order equal to the option order.
                    mRadioButtons.addView(radioButton, i);
                }
            } else {
                Log.e(TAG, "Options were null.  Is something wrong with the interview?");
            }
            // Sticky scrolling is set up after the buttons are added, so it sees the full content.
            setupStickyScrollView();
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void setCurrentIndex(int index) {
        // do nothing
    }

    @Override
    protected int getCurrentIndex() {
        return 0; // do nothing
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.MULTIPLE_CHOICE;
    }
}
