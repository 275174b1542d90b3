/*
 * Shows a non-cancelable alert that explains why the app needs permissions and offers a single
 * retry button. The activity must be a FragmentActivity that either checks permissions itself or
 * provides a checker. On retry, that checker supplies the permissions and the request code passed
 * to ActivityCompat.requestPermissions, so the result goes to the activity's own permission
 * callback.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.R;
import com.telvorio.api.utils.Utils;

/**
 * An alert dialog for notifying the user about permission request rationales.
 * <p/>
 */
public class PermissionReasoningFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_REASON_STRING_ID = "reason_string_id";

    public static PermissionReasoningFragment getInstance(int rationaleResId) {
        PermissionReasoningFragment frag = new PermissionReasoningFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REASON_STRING_ID, rationaleResId);
        frag.setArguments(args);
        return frag;
    }

    public PermissionReasoningFragment() {
        // cannot be canceled at all.
        setCancelable(false);
    }

    /**
     * Falls back to the video reason text when no resource id was passed.
     */
    public int getReasonStringId() {
        return getArguments().getInt(ARG_REASON_STRING_ID, R.string.permissions_reason_msg_video);
    }

    /**
     * An activity that is itself a checker takes precedence; otherwise the provider cast relies on
     * the onAttach check having passed.
     */
    public Utils.PermissionsChecker getPermissionsChecker(Activity activity) {
        return activity instanceof Utils.PermissionsChecker
                ? (Utils.PermissionsChecker) activity
                : ((Utils.PermissionsCheckerProvider) activity).getPermissionsChecker();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Utils.PermissionsChecker) && !(activity instanceof Utils.PermissionsCheckerProvider)) {
            throw new RuntimeException("This dialog is only valid with question types.");
        }
        if (!(activity instanceof FragmentActivity)) {
            throw new RuntimeException("This is only intended to be used with the AppCompat version of Fragments.");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The app's label is passed as the format argument of the reason string.
        final int stringId = getActivity().getApplicationInfo().labelRes;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permissions_reason_title)
                .setMessage(getString(getReasonStringId(), getString(stringId)))
                .setPositiveButton(R.string.retry, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final Activity activity = getActivity();
            // The click can arrive after the fragment has detached, in which case no request is
            // made.
            if (activity != null) {
                Utils.PermissionsChecker checker = getPermissionsChecker(activity);
                ActivityCompat.requestPermissions(activity, checker.getRequiredPermissions(), checker.getRequestCode());
            }
        }
    }
}
