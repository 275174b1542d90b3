/*
 * Asks the user to confirm finishing or skipping an answer before the host acts on it. The host
 * must be a NonRecordedActivity: onAttach enforces this, and onCreateDialog asks it whether to
 * word the dialog as a skip or a submit. Only the positive button calls back its
 * confirmSubmitAnswer.
 */
package com.telvorio.candidate.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;

/**
 * The task of confirming with the user that they are done with their answer
 */
public class SubmitAnswerConfirmation extends DialogFragment implements DialogInterface.OnClickListener {

    public NonRecordedActivity getNonRecordedActivity() {
        return (NonRecordedActivity) getActivity();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking at attach time means the cast in getNonRecordedActivity cannot fail while
        // attached.
        if (!(activity instanceof NonRecordedActivity)) {
            throw new RuntimeException("Must be used by a NonRecordedActivity");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean skip = getNonRecordedActivity().useSkipDialog();
        return new AlertDialog.Builder(getActivity())
                .setTitle(skip ? R.string.skip_title : R.string.submit_title)
                .setMessage(skip ? R.string.skip_message : R.string.submit_message)
                .setPositiveButton(android.R.string.yes, this)
                .setNegativeButton(android.R.string.no, null)
                .create();

    }

    public void onClick(DialogInterface dialogInterface, int type) {
        // The negative button has a null listener and only dismisses the dialog, so the positive
        // button is the only case handled here.
        if (type == Dialog.BUTTON_POSITIVE) {
            getNonRecordedActivity().confirmSubmitAnswer();
        }
    }
}
