/*
 * Shows interview tips as a fragment placed over the whole content area, and moves on to the
 * interview-ready state once the fragment reports that the interview should begin. The flags
 * passed to the fragment come from the interview in shared state.
 */
package com.telvorio.candidate;

import android.os.Bundle;

import com.telvorio.api.adapters.AdapterListener;
import com.telvorio.api.fragments.InterviewTipsFragment;
import com.telvorio.candidate.baseactivities.BaseActivity;

public class InterviewTipsActivity extends BaseActivity implements AdapterListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding it again would stack a duplicate.
        if( null == savedInstanceState ) {
            boolean isLive = getState().getInterview().isLiveInterview();
            boolean isPracticeAllowed = getState().getInterview().allowPractice();
            boolean isLiveVideoDisabled = !getState().getInterview().liveInterviewVideoEnabled;
            // This screen always opens the tips as a fresh start, never as a resume.
            boolean isResume = false;
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, InterviewTipsFragment.getInstance(isResume, isLive, isPracticeAllowed, isLiveVideoDisabled))
                    .commit();
        }
    }

    @Override
    protected State getNextState(String pAction) {
        // Reset on any unexpected action
        return (pAction.equals(InterviewTipsFragment.ACTION_BEGIN_INTERVIEW) ?
            getInterviewReadyState() :
            resetAndGetNextState());
    }

    @Override
    protected State getStateId() {
        return State.INTERVIEW_TIPS;
    }
}
