/*
 * Dialog that shows the phone number stored in its arguments; Yes starts ACTION_DIAL with a tel:
 * URI, and No only dismisses the dialog.
 */
package com.telvorio.api.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.telvorio.api.R;

/**
 * Asks before calling the given number. Yes opens the dialer with it (Utils.isCallable checks
 * for a dialer first).
 */
public class LiveInfoVerifyPhoneCallFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_PHONE_NUMBER = "phone_number";

    /**
     * The number must not be null, because onClick calls trim() on it.
     */
    public static LiveInfoVerifyPhoneCallFragment getInstance(String phoneNumber) {
        LiveInfoVerifyPhoneCallFragment frag = new LiveInfoVerifyPhoneCallFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        frag.setArguments(args);
        return frag;
    }

    private String getPhoneNumber() {
        return getArguments().getString(ARG_PHONE_NUMBER);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.call_support)
                .setMessage(getPhoneNumber())
                .setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.no, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            // The number is trimmed so that surrounding spaces stay out of the URI; ACTION_DIAL
            // fills in the number in the dialer without placing the call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getPhoneNumber().trim())));
        }
    }
}
