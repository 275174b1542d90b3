/*
 * Dialog with a begin button that calls onBeginInterviewIgnoreNoCandidate on the host activity;
 * the cancel button has no listener, so it only dismisses the dialog.
 */
package com.telvorio.api.fragments.errors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;
import com.telvorio.api.webrtc.AbstractLiveActivity;

/**
 * Asked when an interviewer begins while the candidate has not connected. Begin starts the
 * interview without the candidate; cancel keeps waiting.
 */
public class LiveStartWithNoCandidateFragment extends DialogFragment
{
    public static final String TAG = "LiveStartWithNoCandidateFragment";

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.waiting_for_candidate)
                .setMessage(R.string.candidate_has_not_connected)
                .setPositiveButton(R.string.begin, new DialogInterface.OnClickListener() {
                    // Casts getActivity(), so the dialog must be shown from an
                    // AbstractLiveActivity; the AlertDialog dismisses itself once the button's
                    // listener has run.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AbstractLiveActivity) getActivity()).onBeginInterviewIgnoreNoCandidate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
