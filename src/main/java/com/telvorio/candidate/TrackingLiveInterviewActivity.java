/*
 * Holds the live-connection state in the state machine: after validation it launches
 * LiveInterviewActivity and finishes itself, so it does not stay in the back stack.
 */
package com.telvorio.candidate;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.telvorio.candidate.baseactivities.StateMachineActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class TrackingLiveInterviewActivity extends StateMachineActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!onValidateActivity())
            return;

        Intent liveInterviewActivity = new Intent(this, LiveInterviewActivity.class);
        startActivity(liveInterviewActivity);
        finish();
    }

    @Override
    protected State getStateId() {
        return State.LIVE_CONNECTION;
    }

    /**
     * Control leaves through the launched activity, so there is no following state.
     */
    @Override
    protected State getNextState(String action) {
        // no state to launch
        return null;
    }

}
