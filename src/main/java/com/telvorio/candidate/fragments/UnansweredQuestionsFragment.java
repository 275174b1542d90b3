package com.telvorio.candidate.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.SectionEndActivity;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;
import com.telvorio.candidate.generic.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Defines a fragment which shows the unanswered questions and lets you jump right to them.
 */
public class UnansweredQuestionsFragment extends BaseFragment {

    public static final String TAG = UnansweredQuestionsFragment.class.getSimpleName();

    public static final String FRAG_UNANSWERED_QUESTIONS = "FRAG_UNANSWERED_QUESTIONS";

    public static final String ARG_SHOW_SKIP_TO_END = "ARG_SHOW_SKIP_TO_END";

    /**
     * Searches for an instance of this fragment from the fragment manager
     */
    public static UnansweredQuestionsFragment findInstance(FragmentActivity act) {
        return (UnansweredQuestionsFragment)act.getSupportFragmentManager().findFragmentByTag(
                FRAG_UNANSWERED_QUESTIONS);
    }

    /**
     * Searches for an instance of this fragment, or creates a new one if required.
     */
    public static UnansweredQuestionsFragment initFragment(FragmentActivity act, View parent) {
        // An instance already registered under FRAG_UNANSWERED_QUESTIONS is reused instead of
        // creating a second one.
        UnansweredQuestionsFragment frag = findInstance(act);
        if (frag == null) {
            // We didn't find one, so create a new one.
            frag = new UnansweredQuestionsFragment();
        }
        return frag;
    }

    /**
     * Does the work to locate the fragment, or create a new one, and launch it.
     */
    public static void openFragment(FragmentActivity act, View parent) {
        UnansweredQuestionsFragment frag = initFragment(act, parent);
        // Added under the tag so findInstance() can locate it. Putting it on the back stack lets
        // Back remove it.
        act.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.skipped_frag, frag, UnansweredQuestionsFragment.FRAG_UNANSWERED_QUESTIONS)
                .addToBackStack(null)
                .commit();
    }

    private View root;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.unanswered_questions_frag, container, false);

        // Check which activity we were used from, to determine if we change the behavior
        boolean atSectionEnd = getActivity() instanceof SectionEndActivity;
        // Give details about the section
        Section section = getState().getSection();
        final ArrayList<String> skipped = new ArrayList<>();
        final ArrayList<Integer> qIndexes = new ArrayList<>();
        // Only questions before the furthest reached index are scanned. For example, furthest 3
        // scans indexes 0 to 2, labelled "1" to "3" through t + 1.
        int searchIndex = section.getFurthestQuestionIndex();

        for (int t = 0; t < searchIndex; t++) {
            Question q = section.questions[t];
            // A null or empty answer counts as unanswered.
            if (q.answer == null || q.answer.length() == 0) {
                skipped.add(getString(com.telvorio.api.R.string.question_x, t + 1));
                // qIndexes runs parallel to skipped, so grid positions map to section indexes. For
                // example, skipped questions 1 and 3 give [0, 2], and position 1 maps to index 2.
                qIndexes.add(t);
            }
        }

        final String[] values = skipped.toArray(new String[skipped.size()]);
        GridView grid = (GridView) root.findViewById(R.id.questionGridView);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(), R.layout.view_skipped_question, R.id.questionLabel, values);

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentActivity act = getActivity();
                // The host's skippedQShowing flag is cleared before each transition away from this
                // list.
                if (act instanceof NonRecordedActivity) {
                    ((NonRecordedActivity)act).skippedQShowing = false;
                }
                int qIndex = qIndexes.get(position);
                getState().setQuestion(getState().getSection().questions[qIndex]);
                // "Skip" will end here and go to the question screen
                transitionToNextState("skip");
            }
        });

        // Check whether to offer the "skip to end" button
        StyleableButton btnSkip = (StyleableButton) root.findViewById(R.id.skip_to_end_button);
        btnSkip.changeButtonStyle(true);
        // On the section end screen there is nothing to skip to, so the button is hidden.
        btnSkip.setVisibility(atSectionEnd ? View.GONE : View.VISIBLE);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FragmentActivity act = getActivity();
                if (act instanceof NonRecordedActivity) {
                    ((NonRecordedActivity)act).skippedQShowing = false;
                }
                getState().setQuestion(null);
                // Null means "skip to end"
                transitionToNextState("skip");
            }
        });
        // indexOf gives -1 when the current question is null or not in this section.
        int curQuestionIndex = Arrays.asList(getState().getSection().questions).indexOf(getState().getQuestion());

        // Hide the resume button when there is no other question to go back to
        boolean onCurrentQuestion = getState().getSection().getFurthestQuestionIndex() == curQuestionIndex;
        // At section end, when the furthest question is the last one, the resume button is hidden.
        if(atSectionEnd && (getState().getSection().getFurthestQuestionIndex()+1 == getState().getSection().questions.length)) {
            onCurrentQuestion = true;
        }
        // A furthest index equal to the question count points past the last question. Resume is
        // hidden, so questions[furthest] is never read out of range.
        if(getState().getSection().getFurthestQuestionIndex() == getState().getSection().questions.length) {
            onCurrentQuestion = true;
        }

        // Now add a button to go back to the furthest question
        StyleableButton btnResume = (StyleableButton) root.findViewById(R.id.back_to_question_button);
        btnResume.changeButtonStyle(true);
        btnResume.setVisibility(onCurrentQuestion? View.GONE : View.VISIBLE);
        // The label is one-based: furthest index 2 reads as question 3.
        btnResume.setText(getString(com.telvorio.api.R.string.back_to_question_x, getState().getSection().getFurthestQuestionIndex()+1));
        btnResume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FragmentActivity act = getActivity();
                if (act instanceof NonRecordedActivity) {
                    ((NonRecordedActivity)act).skippedQShowing = false;
                }
                getState().setQuestion(getState().getSection().questions[getState().getSection().getFurthestQuestionIndex()]);
                // "Skip" will end here and go to the question screen
                transitionToNextState("skip");
            }
        });

        return root;
    }

    public void close(FragmentActivity act) {
        // Removal is committed without adding to the back stack.
        act.getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

}
