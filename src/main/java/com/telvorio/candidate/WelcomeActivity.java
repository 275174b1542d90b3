/*
 * Shows the welcome screen for an interview, clearing pending notifications and handing view setup
 * to WelcomeActivityAdapter, which reports user choices back through AdapterListener. getNextState
 * turns "accept_terms" into the first step that applies. Any other action drops the interview and
 * returns to the getting-started state.
 */
package com.telvorio.candidate;

import android.os.Bundle;

import com.telvorio.api.adapters.AdapterListener;
import com.telvorio.api.adapters.WelcomeActivityAdapter;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.network.NotificationReceiver;

public class WelcomeActivity extends BaseActivity implements AdapterListener {

    WelcomeActivityAdapter welcomeActivityAdapter = new WelcomeActivityAdapter(this, this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If validation fails, only the base onCreate runs, and the adapter isn't set up.
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
        } else {
            super.onCreate(savedInstanceState);
            // Clear out any notifications
            NotificationReceiver.cancelNotification(this);

            // Let the adapter set up the welcome screen
            welcomeActivityAdapter.onCreate(savedInstanceState, getState().getInterview(), true, "");
        }
    }

    @Override
    protected StateMachineActivity.State getNextState(String action) {
        StateMachineActivity.State nextState;

        // The order of checks decides the step: required unaccepted terms come first, then the
        // opening video, then tips, then the ready state. So an interview with all terms accepted
        // and an opening video goes to OPENING_VIDEO even if tips exist.
        if (action.equals("accept_terms")) {
            if (getState().getInterview().isExplicitTermsRequired() && !getState().getInterview().isAllTermsAccepted()) {
                // Explicit terms agreement required (must be addressed)
                nextState = StateMachineActivity.State.TERMS_AGREEMENT;
            } else if (getState().getInterview().hasOpeningVideo) {
                nextState = StateMachineActivity.State.OPENING_VIDEO;
            } else if (isTipsAvailable()) {
                nextState = StateMachineActivity.State.INTERVIEW_TIPS;
            } else {
                nextState = getInterviewReadyState();
            }
        } else {
            // Unset the interview and take the user back to the start.
            getState().setInterview(null);
            // The downloaded flag is cleared along with the interview, so the state no longer
            // reports a downloaded interview.
            getState().setInterviewIsDownloaded(false);
            nextState = StateMachineActivity.State.GETTING_STARTED;
        }

        return nextState;
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.WELCOME;
    }
}
