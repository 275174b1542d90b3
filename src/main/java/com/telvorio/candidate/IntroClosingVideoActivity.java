/*
 * Plays either the opening or the closing video, chosen by a boolean intent extra, inside a
 * fragment kept under a fixed tag. That one flag controls the state id and the next state: after
 * the opening video the flow goes to tips or to the ready screen, and after the closing video it
 * completes. The back key is passed to the fragment found by its tag.
 */
package com.telvorio.candidate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.fragments.IntroVideoViewerFragment;
import com.telvorio.candidate.fragments.VideoViewerFragment;
import com.telvorio.candidate.generic.R;

public class IntroClosingVideoActivity extends BaseActivity {

    static final String TAG = IntroClosingVideoActivity.class.getSimpleName();

    /**
     * Frame root fragment tag.
     */
    private static final String VIDEO_VIEWER_FRAGMENT =
            "VideoViewerFragment";

    /**
     * Whether opening or closing video.
     */
    public static final String EXTRA_IS_OPENING = "isOpening";

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentPosition.
     */
    public static final String KEY_CURRENT_POSITION = "KEY_CURRENT_POSITION";

    /**
     * Current position.
     */
    int mCurrentPosition = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);

        Utils.keepScreenOn(this);

        setContentView(R.layout.frag_frame_no_style);

        // The fragment is created only on first launch, so a recreated activity keeps the fragment
        // the fragment manager restores instead of getting a second one.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager =
                    getSupportFragmentManager();

            FragmentTransaction transaction =
                    fragmentManager.beginTransaction();
            transaction.replace(R.id.frag_root,
                                IntroVideoViewerFragment.getInstance(
                                    isOpeningVideo()),
                                VIDEO_VIEWER_FRAGMENT);

            transaction.commit();
        }
    }

    /**
     * Parent back handler.
     */
    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the video fragment is told about the key
        // press if it is still registered under its tag.
        super.onBackPressed();

        Fragment frag =
                getSupportFragmentManager().findFragmentByTag(
                        VIDEO_VIEWER_FRAGMENT);

        if (frag instanceof VideoViewerFragment) {
            ((VideoViewerFragment) frag).onBackButtonPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(IntroClosingVideoActivity.KEY_CURRENT_POSITION,
                mCurrentPosition);
    }

    /**
     * Defaults to false, which means the closing video, when the intent or the extra is missing.
     */
    private boolean isOpeningVideo() {
        boolean result;
        Intent intent = getIntent();

        if (intent != null) {
            result = intent.getBooleanExtra(EXTRA_IS_OPENING, false);
        } else {
            // Something is weird.  Return a default value.
            result = false;
        }

        return result;
    }

    @Override
    protected State getNextState(final String pAction) {
        // On "continue", the opening video leads to tips when they are available and otherwise to
        // the ready screen; the closing video leads to COMPLETE. Any other action resets the flow.
        return pAction.equals("continue") ?
                (isOpeningVideo() ?
                        (isTipsAvailable() ? State.INTERVIEW_TIPS : getInterviewReadyState()) :
                        State.COMPLETE) :
                resetAndGetNextState();
    }

    @Override
    protected State getStateId() {
        // The same intent flag gives this one activity two state ids.
        return (isOpeningVideo()) ? State.OPENING_VIDEO : State.CLOSING_VIDEO;

    }
}
