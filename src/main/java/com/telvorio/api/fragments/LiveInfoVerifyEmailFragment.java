package com.telvorio.api.fragments;

import android.app.Activity;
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
 * Asks before opening an e-mail to the given address. Yes opens the e-mail app with the subject
 * and topic filled in.
 */
public class LiveInfoVerifyEmailFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_MAIL_TO = "mail_to";
    private static final String ARG_SUBJECT = "subject";
    private static final String ARG_TOPIC = "topic";

    public static LiveInfoVerifyEmailFragment getInstance(String mailTo, String subject, String topic) {
        LiveInfoVerifyEmailFragment frag = new LiveInfoVerifyEmailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MAIL_TO, mailTo);
        args.putString(ARG_SUBJECT, subject);
        args.putString(ARG_TOPIC, topic);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Opens an e-mail to support about the interview with this code; the reason, if any, is the
     * body.
     */
    public static void emailSupport(Activity activity, String mailTo, String code, String reason) {
        sendEmail(activity, mailTo, code, reason);
    }

    /**
     * SENDTO with a mailto URI limits the chooser to apps that handle e-mail.
     */
    static void sendEmail(Activity activity, String mailTo, String subject, String body) {
        String uri = "mailto:" + mailTo + "?subject=" + Uri.encode(subject != null ? subject : "")
                + "&body=" + Uri.encode(body != null ? body : "");
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(uri));
        activity.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.email_support)
                .setMessage(getArguments().getString(ARG_MAIL_TO))
                .setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.no, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            Bundle args = getArguments();
            sendEmail(getActivity(), args.getString(ARG_MAIL_TO), args.getString(ARG_SUBJECT), args.getString(ARG_TOPIC));
        }
    }
}
