/*
 * Shows a warning built from the liveBadConnectionWarning strings during a live test and lets the
 * user either continue or contact support. onAttach requires an AbstractLiveTestActivity host, so
 * the Continue handler can cast it and call onConfirmEnterInterviewLobby. The Contact Support
 * button opens LiveContactSupportOptionsFragment and forwards this fragment's stored code and
 * reason, so the two dialogs share the same string arguments.
 */
package com.telvorio.api.fragments.errors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;
import com.telvorio.api.webrtc.AbstractLiveTestActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LiveWarningDialogFragment extends DialogFragment
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constants

    public static final String TAG = "LiveErrorFragment";
    private static final String ARG_CODE = "code";
    private static final String ARG_REASON = "reason";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Construction

    public static LiveWarningDialogFragment getInstance(String code, String reason)
    {
        LiveWarningDialogFragment frag = new LiveWarningDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        args.putString(ARG_REASON, reason);
        frag.setArguments(args);
        return frag;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Arguments

    public String getCode()
    {
        return getArguments().getString(ARG_CODE);
    }

    public String getReason()
    {
        return getArguments().getString(ARG_REASON);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Override: DialogFragment

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // We just want to verify that we're attached on the correct test activity.
        if(!(activity instanceof AbstractLiveTestActivity)) {
            // Throwing at attach time reveals a wrong host immediately, instead of as a
            // ClassCastException when Continue is pressed.
            throw new RuntimeException("Must connect to an AbstractLiveTestActivity.");
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Declared final so the Continue listener can capture it. That listener casts this
        // captured reference rather than calling getActivity again.
        final Activity activity = getActivity();
        // The message joins the second and third warning strings with two spaces. The first
        // warning string becomes the title.
        String errorMessage =   activity.getString(R.string.liveBadConnectionWarning2) + "  " +
        getActivity().getString(R.string.liveBadConnectionWarning3);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.liveBadConnectionWarning1)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ((AbstractLiveTestActivity)activity).onConfirmEnterInterviewLobby();
                    }
                })
                .setNegativeButton(R.string.contact_support, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The warning alert dismisses itself when the button is pressed, so the
                        // support options dialog takes its place in the same fragment manager.
                        LiveContactSupportOptionsFragment frag = LiveContactSupportOptionsFragment.getInstance(
                                getCode(),
                                getReason());
                        frag.show(getFragmentManager(), "frag_live_contact_support");
                    }
                })
                .setCancelable(false)
                .create();
    }
}
