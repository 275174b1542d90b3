/*
 * Builds a non-cancelable connection-error alert for a live interview, with the message chosen
 * from an int error code. It offers three ways out: leave, email support or call support.
 * getInstance packs the code, interview code and reason into the arguments, and the getters read
 * them back when the dialog is built or a button is pressed. Leaving hands control to the host
 * activity through LiveForcedOutErrorFragment.OnBootedOutComplete. The support buttons reuse
 * LiveInfoVerifyEmailFragment and LiveInfoVerifyPhoneCallFragment.
 */
package com.telvorio.api.fragments.errors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;
import com.telvorio.api.fragments.LiveInfoVerifyEmailFragment;
import com.telvorio.api.fragments.LiveInfoVerifyPhoneCallFragment;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.Utils;

public class LiveErrorFragment extends DialogFragment
{
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constants

    public static final String TAG = "LiveErrorFragment";
    /**
     * EXTRA_ERROR_CODE holds an int, while the other two keys hold strings.
     */
    public static final String EXTRA_ERROR_CODE = "code";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_INTERVIEW_CODE = "interviewCode";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Construction

    public static LiveErrorFragment getInstance(int code, String interviewCode, String reason)
    {
        LiveErrorFragment frag = new LiveErrorFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_ERROR_CODE, code);
        args.putString(EXTRA_INTERVIEW_CODE, interviewCode);
        args.putString(EXTRA_REASON, reason);
        frag.setArguments(args);

        return frag;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Arguments

    public int getCode()
    {
        // getInt yields 0 when the key is missing, so a fragment built without getInstance reports
        // code 0.
        return getArguments().getInt(EXTRA_ERROR_CODE);
    }

    public String getInterviewCode()
    {
        return getArguments().getString(EXTRA_INTERVIEW_CODE);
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
        // Only the camera-setup and auth-token codes get specific text. Any other value gets the
        // generic unknown-reason message.
        switch(getCode()) {
            case Constants.ERROR_CAMERA_SETUP:
                errorMessage = getString(R.string.videoCameraErrorCannotSetUp);
                break;
            case Constants.ERROR_AUTH_TOKEN_FAILURE:
                errorMessage = getString(R.string.connection_failure);
                break;
            default:
                errorMessage = getString(R.string.unknown_reason);
                break;
        }
        // Two line breaks follow the chosen message, so it ends with a blank line above the
        // buttons.
        errorMessage += "\n\n";

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.connection_error)
                .setMessage(errorMessage)
                .setNegativeButton(R.string.leave_interview, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host activity is cast to the forced-out callback, so this dialog
                        // shares its leave path with LiveForcedOutErrorFragment. The null check
                        // skips the call once the fragment is detached and getActivity returns
                        // null.
                        LiveForcedOutErrorFragment.OnBootedOutComplete listener = (LiveForcedOutErrorFragment.OnBootedOutComplete)getActivity();
                        if (listener != null) listener.onBootedOut();
                    }
                })
                .setNeutralButton(R.string.email_support, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The interview code, not the numeric error code, is passed to
                        // emailSupport along with the reason.
                        LiveInfoVerifyEmailFragment.emailSupport(
                                getActivity(),
                                "support@vendor.example",
                                getInterviewCode(),
                                getReason());
                        // finishAffinity closes this activity together with the activities below
                        // it in the task that share its affinity, right after the email request is
                        // handed off.
                        ActivityCompat.finishAffinity(getActivity());
                    }
                })
                .setPositiveButton(R.string.call_support, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When a dialer is found, the confirmation fragment is shown through this
                        // fragment's manager. The alert itself has already been dismissed by the
                        // button press.
                        if (Utils.isCallable(getActivity(), "18005550199")) {
                            LiveInfoVerifyPhoneCallFragment.getInstance("18005550199").show(getFragmentManager(), "live_info_verify_phone_call_frag");
                        } else {
                            Utils.showNoCallableAppToast(getActivity());
                            // The app closes straight after the toast is posted. With a dialer it
                            // stays open, so the confirmation dialog can be answered.
                            ActivityCompat.finishAffinity(getActivity());
                        }
                    }
                })
                .setCancelable(false)
                .create();
    }
}
