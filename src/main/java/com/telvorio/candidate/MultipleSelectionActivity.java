/*
 * Shows a multi-answer question as one CheckBox per option, each with a view id equal to its
 * option index. The answer is a comma-terminated list of checked indexes, such as "0,2,", and
 * restoring parses the same format back into checks. When a response is forced, validation
 * enforces the question's minSelections unless isReadyForNext. The skipped-questions panel works
 * through the same fade view and fragment as the single-choice screen.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.telvorio.api.logging.Log;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;
import com.telvorio.candidate.generic.R;

import java.util.ArrayList;
import java.util.List;

public class MultipleSelectionActivity extends NonRecordedActivity {

    private static final String TAG = MultipleSelectionActivity.class.getSimpleName();

    /**
     * Filled in option order in onCreate; it stays null if the activity fails validation or the
     * options are null.
     */
    private List<CheckBox> checkboxes;


    @Override
    protected String getCurrentAnswer() {
        // Checkboxes 0 and 2 checked give "0,2,", and none checked gives "".
        StringBuilder builder = new StringBuilder();
        for (CheckBox checkbox : checkboxes) {
            if (checkbox.isChecked()) {
                int index = checkbox.getId();
                builder.append(String.valueOf(index));
                builder.append(',');
            }
        }
        return builder.toString();
    }

    @Override
    protected void setCurrentAnswer(String response) {
        if (response != null) {
            // split drops trailing empty strings, so "0,2," becomes ["0","2"], while "" becomes
            // [""], which the empty check skips.
            String []selectedIds = response.split(",");
            for(CheckBox checkbox : checkboxes) {
                for(String id : selectedIds) {
                    if(!id.equals("")) {
                        try {
                            if(checkbox.getId() == Integer.parseInt(id)) {
                                checkbox.setChecked(true);
                                // Stops comparing ids for this checkbox once it matches.
                                break;
                            }
                        } catch (NumberFormatException  e) {
                            Log.e(TAG, "Error parsing response for Multiple Selection Question", e);
                            // A non-numeric entry stops the restore, and checkboxes already
                            // checked stay checked.
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void showSkippedQuestions() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollView);

        if (null != scrollView) {
            if (scrollView.getScrollY() <= getResources().getDimension(com.telvorio.api.R.dimen.timer_response_slop)) {
                scrollView.smoothScrollTo(0, (int) getResources().getDimension(com.telvorio.api.R.dimen
                        .timer_response_slop) + 1);
            }
        }

        progressBarOverlay.setBackgroundAlpha(255, progressBarOverlay.getMaxExtraHeight(), true, false);
        findViewById(R.id.fade_view).setVisibility(View.VISIBLE);
        findViewById(R.id.fade_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                skippedQShowing = false;
                hideSkippedQuestions();
                return false;
            }
        });

        UnansweredQuestionsFragment.openFragment(this, findViewById(R.id.skipped_frag));
    }

    @Override
    protected void hideSkippedQuestions() {
        UnansweredQuestionsFragment fragment = UnansweredQuestionsFragment.findInstance(this);
        if (fragment != null) {
            fragment.close(this);
            findViewById(R.id.fade_view).setVisibility(View.GONE);
            findViewById(R.id.fade_view).setOnTouchListener(null);

            ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollView);
            if (null != scrollView) {
                if (!canScroll(scrollView)) {
                    progressBarOverlay.setBackgroundAlpha(0, 0, true, false);
                } else {
                    scrollView.scrollBy(0, 1);
                }
            }
        }
    }


    @Override
    protected boolean validateAnswer(String[] response, boolean isReadyForNext){
        String toastMessage = null;
        if (isReadyForNext) {
            // Moving on regardless skips every count check.
            return true;
        } else if (!getState().getInterview().hasSections() || getState().getSection().forceQuestionResponse) {
            // get the number of selected answers
            int selectedAnswerCount = 0;
            for (CheckBox checkbox : checkboxes) {
                if(checkbox.isChecked()){
                    selectedAnswerCount++;
                }
            }

            int minSelections = getState().getQuestion().minSelections;
            // With minSelections 0 or 1, none selected shows the no-answer message. With
            // minSelections 3 and 2 selected, the not-enough message is formatted with 3.
            if (selectedAnswerCount == 0 && minSelections <= 1){
                toastMessage = getString(com.telvorio.api.R.string.multipleSelectionActivityNoText);
            } else if (selectedAnswerCount < minSelections) {
                toastMessage = String.format(getString(com.telvorio.api.R.string.multipleSelectionActivityNotEnoughAnswers),
                        getState().getQuestion().minSelections);
            }
        }

        if (toastMessage != null) {
            // A new toast is built for each failed attempt.
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (onValidateActivity()) {
            super.onCreate(savedInstanceState, R.layout.multiple_select);

            // Inflate a checkbox to the list for each option of the question
            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutCheckboxes);

            String[] options = getState().getQuestion().options;

            if (options != null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                // Capacity is sized to the option count, since one checkbox is added per option.
                checkboxes = new ArrayList<CheckBox>(options.length);
                for (int i = 0; i < options.length; i++) {
                    View frame = layoutInflater.inflate(R.layout.view_selection_button, layout, false);

                    // Get and setup the checkbox
                    CheckBox checkBox = (CheckBox) frame.findViewById(R.id.check_box);
                    checkBox.setText(getQuestionTextWithPrefix(options[i], i));
                    // The index as view id is what getCurrentAnswer writes out and
                    // setCurrentAnswer matches.
                    checkBox.setId(i);
                    checkboxes.add(checkBox);

                    // The ripple goes on the whole inflated frame, not just the checkbox.
                    CustomTheme.applyRippleThemeColor(frame, getState().getInterview().brand.primaryColor);

                    // Add the inflated checkbox to the list
                    layout.addView(frame);
                }
            } else {
                Log.e(TAG, "Options were null.  Your download must be corrupt...");
            }
            setupStickyScrollView();
        } else {
            // On failed validation no layout is set and checkboxes stays null.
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
        return StateMachineActivity.State.MULTIPLE_SELECT;
    }


}
