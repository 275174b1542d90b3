/*
 * Common base for the candidate fragments: it retains each instance across activity recreation,
 * reads the shared AppState through the attached activity, and forwards named actions to a
 * StateMachineActivity host. Both helpers throw a RuntimeException when called while detached or,
 * for transitions, when the host is some other activity.
 */
package com.telvorio.candidate.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.AppState;

public class BaseFragment extends Fragment {

    public interface OnCloseRequest {
        public void onCloseRequest(Fragment fragment);
    }

    public BaseFragment() {
        setRetainInstance(true);
    }

    protected AppState getState() {
        Activity act = getActivity();
        if (act == null) {
            throw new RuntimeException("Fragment must be attached to get app state.");
        }
        return AppState.getInstance(act);
    }

    /**
     * Tells the attached state machine activity to move on with the given action.
     */
    public void transitionToNextState(String action) {
        Activity act = getActivity();
        if (act == null || !(act instanceof StateMachineActivity)) {
            throw new RuntimeException("Fragment must be attached to get app state.");
        }
        ((StateMachineActivity) act).transitionToNextState(action);
    }

}
