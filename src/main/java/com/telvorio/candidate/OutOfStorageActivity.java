/*
 * Shows the out-of-storage screen with its title and one exit button. The button triggers the
 * "back" transition, whose next state clears the stored interview and its downloaded flag and
 * returns to GETTING_STARTED.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.generic.R;

public class OutOfStorageActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
        } else {
            super.onCreate(savedInstanceState);
            // Layout and listener are set only when validation passes; otherwise just the base
            // onCreate runs.
            setContentView(R.layout.out_of_memory);

            ((TextView) findViewById(R.id.banner_name)).setText(com.telvorio.api.R.string.out_of_memory_title);

            findViewById(R.id.btnExitInterview).setOnClickListener(this);
        }
    }

    @Override
    protected StateMachineActivity.State getNextState(String exitMethod) {
        // Both the interview and the downloaded flag are cleared, so GETTING_STARTED begins with
        // no interview held.
        getState().setInterview(null);
        getState().setInterviewIsDownloaded(false);
        return StateMachineActivity.State.GETTING_STARTED;
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.OUT_OF_STORAGE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnExitInterview:
                transitionToNextState("back");
                break;
        }
    }
}
