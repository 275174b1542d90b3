/*
 * Shows a non-cancelable alert explaining why the live connection was forced closed, with the text
 * chosen from an int code that getInstance stores. The single OK button casts the host activity to
 * OnBootedOutComplete and calls onBootedOut. LiveErrorFragment's leave button uses the same
 * callback, so the activity decides what happens next.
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

public class LiveForcedOutErrorFragment extends DialogFragment
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constants

    public static final String TAG = "LiveForcedOutErrorFragment";
    public static final String EXTRA_ERROR_CODE = "code";
    public static final String EXTRA_REASON = "reason";

    /**
     * These codes have their own messages and are matched in the switch in onCreateDialog. Adding
     * a code needs both a constant here and a case there.
     */
    public static final int ERROR_MAX_CONNECTIONS_EXCEEDED = 4;
    public static final int ERROR_LOGGED_IN_ELSEWHERE = 6;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Construction

    public static LiveForcedOutErrorFragment getInstance(int code, String reason)
    {
        LiveForcedOutErrorFragment frag = new LiveForcedOutErrorFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_ERROR_CODE, code);
        args.putString(EXTRA_REASON, reason);
        frag.setArguments(args);

        // Force this to be unclosable.
        frag.setCancelable(false);

        return frag;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Arguments

    public int getCode()
    {
        // A missing key reads as 0, which no case matches, so such a fragment shows the
        // unknown-reason text.
        return getArguments().getInt(EXTRA_ERROR_CODE);
    }

    public String getReason()
    {
        return getArguments().getString(EXTRA_REASON);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Override: DialogFragment

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();

        String errorMessage;
        // For example, code 6 selects the logged-in-elsewhere text and code 4 the connection-limit
        // text. A code such as 5 falls to default and shows unknown_reason.
        switch(getCode()) {
            case ERROR_MAX_CONNECTIONS_EXCEEDED:
                errorMessage = getString(R.string.max_connection_exceeded);
                break;
            case ERROR_LOGGED_IN_ELSEWHERE:
                errorMessage = getString(R.string.live_another_location);
                break;
            default:
                errorMessage = getString(R.string.unknown_reason);
                break;
        }

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.connection_error)
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast requires the host to implement OnBootedOutComplete. getActivity
                        // returns null once the fragment is detached, and the check then skips the
                        // callback.
                        OnBootedOutComplete listener = (OnBootedOutComplete)getActivity();
                        if (listener != null) listener.onBootedOut();
                    }
                })
                .setCancelable(false)
                .create();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks

    public interface OnBootedOutComplete
    {
        /**
         * Implemented by the host activity. It is called when the user acknowledges this dialog or
         * leaves from LiveErrorFragment.
         */
        void onBootedOut();
    }
}
