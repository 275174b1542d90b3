/*
 * Shows the video scenario through a viewer fragment with the screen kept on. The fragment is
 * added under a fixed tag, back presses find it by that tag and pass the event on to it, and after
 * the scenario the flow moves to the interview start state.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.VideoScenarioViewerFragment;
import com.telvorio.candidate.fragments.VideoViewerFragment;
import com.telvorio.candidate.generic.R;

/**
 * Shows the video scenario in a fragment, keeping the screen on.
 */
public class VideoScenarioActivity extends BaseActivity {


    /*
     * Fragment tag name
     */
    private static final String VIDEO_VIEWER_FRAGMENT = "VideoViewerFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If validation fails, only the base onCreate runs, and no flag, layout or fragment is
        // set.
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
        } else {
            super.onCreate(savedInstanceState);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.frag_frame_no_style);

            // On recreation the fragment manager restores the existing fragment, so a new one is
            // added only when there is no saved state.
            if (savedInstanceState == null) {
                // set up the fragment
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment fragment = new VideoScenarioViewerFragment();
                ft.replace(R.id.frag_root, fragment, VIDEO_VIEWER_FRAGMENT);
                ft.commit();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // The base handler runs first and the fragment is told afterward; the instanceof check
        // also skips a missing (null) fragment.
        super.onBackPressed();

        // pass the back button event on to fragments that registered for it
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(VIDEO_VIEWER_FRAGMENT);
        if (fragment instanceof VideoViewerFragment) {
            ((VideoViewerFragment) fragment).onBackButtonPressed();
        }
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.VIDEO_SCENARIO;
    }

    @Override
    protected StateMachineActivity.State getNextState(String action) {
        // Every action leads to the interview start state, whatever the action string.
        return getInterviewStartState(action, true);
    }

}
