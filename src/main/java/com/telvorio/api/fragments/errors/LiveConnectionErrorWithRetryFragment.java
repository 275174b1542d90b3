/*
 * Shows a non-cancelable alert saying the live connection dropped for an unknown reason, with
 * Retry and Exit buttons. The host activity must implement OnConnectionErrorRetry, and onAttach
 * enforces this. onClick then casts the activity and passes the pressed button on to one of its
 * two callbacks.
 */
package com.telvorio.api.fragments.errors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;

public class LiveConnectionErrorWithRetryFragment extends DialogFragment implements DialogInterface.OnClickListener
{
    public static final String TAG = "LiveConnectionErrorWithRetryFragment";

    /**
     * The host activity supplies these callbacks. The dialog does nothing except call one of them.
     */
    public interface OnConnectionErrorRetry
    {
        void onRetryConnectionTest();
        void onExitWithoutSurvey();
    }

    public static LiveConnectionErrorWithRetryFragment getInstance()
    {
        LiveConnectionErrorWithRetryFragment frag = new LiveConnectionErrorWithRetryFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Failing when the fragment attaches means the unchecked casts in onClick succeed for
        // whatever activity this fragment is attached to.
        if(!(activity instanceof OnConnectionErrorRetry)) throw new RuntimeException("LiveConnectionErrorWithRetryFragment must attach to an activity that implements OnConnectionErrorRetry");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();

        String errorMessage = getString(R.string.live_disconnected_unknown_reason);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.connection_error)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.retry, this)
                .setNegativeButton(R.string.exit, this)
                .setCancelable(false)
                .create();
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Both buttons use this fragment as their listener, so the which value tells them apart.
        // No neutral button is set, so any other value falls through with no action.
        if (which == Dialog.BUTTON_POSITIVE) {
            ((OnConnectionErrorRetry)getActivity()).onRetryConnectionTest();
        } else if (which == Dialog.BUTTON_NEGATIVE) {
            ((OnConnectionErrorRetry)getActivity()).onExitWithoutSurvey();
        }
    }
}
