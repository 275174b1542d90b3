/*
 * Shows a contact-support dialog whose custom view holds two tappable text fields, one to call
 * support and one to email it. onCreateDialog inflates the view, fills in the support number and
 * address, and registers this fragment as the click listener for both fields. onClick dispatches
 * on the view id and reports each tap through ApiState.serverLog before acting. A call opens a
 * phone-call confirmation dialog or, without a dialer, a toast; an email hands the stored code and
 * reason to LiveInfoVerifyEmailFragment.emailSupport.
 */
package com.telvorio.api.fragments.errors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.fragments.LiveInfoVerifyEmailFragment;
import com.telvorio.api.fragments.LiveInfoVerifyPhoneCallFragment;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.Utils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LiveContactSupportOptionsFragment  extends DialogFragment implements View.OnClickListener
{
    public static final String TAG = "LiveErrorFragment";
    private static final String ARG_CODE = "code";
    private static final String ARG_REASON = "reason";

    /**
     * The code and reason live in the arguments Bundle so they survive the fragment being
     * recreated. getCode and getReason read them back.
     */
    public static LiveContactSupportOptionsFragment getInstance(String code, String reason)
    {
        LiveContactSupportOptionsFragment frag = new LiveContactSupportOptionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        args.putString(ARG_REASON, reason);
        frag.setArguments(args);
        return frag;
    }

    public String getCode()
    {
        return getArguments().getString(ARG_CODE);
    }

    public String getReason()
    {
        return getArguments().getString(ARG_REASON);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        // Inflated with no parent because the AlertDialog receives the view through setView and
        // attaches it itself.
        View root = activity.getLayoutInflater().inflate(R.layout.view_call_or_email_support, null, false);
        TextView btnCall = (TextView) root.findViewById(R.id.call);
        btnCall.setOnClickListener(this);
        // The same number is shown here and also checked and passed in onClick, so a change must
        // be made in every place. The support address is likewise repeated in both methods.
        btnCall.setText("18005550199");
        TextView btnEmail = (TextView) root.findViewById(R.id.email);
        btnEmail.setOnClickListener(this);
        btnEmail.setText("support@vendor.example");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(root)
                .setTitle(R.string.contact_support)
                .setNegativeButton(R.string.close, null)
                .setCancelable(false)
                .create();
        return dialog;

    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.call) {
            if (Utils.isCallable(getActivity(), "18005550199")) {
                ApiState.getInstance().serverLog(v.getContext(), "Call support clicked");
                // Tapping a view inside the custom layout does not dismiss this dialog, so the
                // confirmation fragment opens on top of it in the same fragment manager.
                LiveInfoVerifyPhoneCallFragment.getInstance("18005550199").show(getFragmentManager(), "live_info_verify_phone_call_frag");
            } else {
                ApiState.getInstance().serverLog(v.getContext(), "Call support clicked (no dialer found)");
                Utils.showNoCallableAppToast(getActivity());
            }
        } else if (id == R.id.email) {
            ApiState.getInstance().serverLog(v.getContext(), "Email support clicked");
            LiveInfoVerifyEmailFragment.emailSupport(getActivity(), "support@vendor.example", getCode(), getReason());
        }
    }

}
