/*
 * A confirmation dialog: the fragment listens to its own Yes button and passes that choice to the
 * hosting SectionEndActivity's confirmSubmitAnswer, while No only closes the dialog.
 */
package com.telvorio.candidate.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;
import com.telvorio.candidate.SectionEndActivity;

/**
 * Confirms with the user that they are done with the section before its answers are submitted.
 */
public class SubmitSectionConfirmation extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * The cast requires the fragment to be shown from a SectionEndActivity; any other host throws
     * ClassCastException here.
     */
    public SectionEndActivity getSectionEndActivity() {
        return (SectionEndActivity) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No has a null listener, so it dismisses without calling back.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.submit_title)
                .setMessage(R.string.submit_message)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    public void onClick(DialogInterface dialogInterface, int type) {
        // Only the positive button submits.
        if (type == Dialog.BUTTON_POSITIVE) {
            getSectionEndActivity().confirmSubmitAnswer();
        }
    }
}
