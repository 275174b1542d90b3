/*
 * Shows a progress dialog and checks for a network connection in the background until one is
 * available. It then dismisses the dialog and calls back, unless the task was cancelled.
 */
package com.telvorio.candidate.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telvorio.api.utils.Utils;

public class WaitForNetworkAccessAsync extends AsyncTask<Void, Void, Void> {

    public static interface Callback {
        void onFinish();
    }

    private final Callback callback;
    private final ProgressDialog dialog;
    private final Context context;

    public WaitForNetworkAccessAsync(Context context, String message, Callback callback) {
        this.callback = callback;

        this.context = context;
        this.dialog = new ProgressDialog(context);
        this.dialog.setMessage(message);
        // The dialog appears as soon as the task is constructed, before execute is called.
        this.dialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Checks every 200 ms; cancelling the task ends the loop at the next check.
        while (!Utils.hasNetworkConnection(context) && !isCancelled()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        try {
            dialog.dismiss();
        } catch (Throwable t) {
            // Ignore failed dismiss
        }
    }

    @Override
    protected void onPostExecute(Void nothing) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // onCancelled covers the cancelled path; this check also stops the callback if
        // cancellation happened after the loop ended.
        if (!isCancelled() && callback != null) {
            callback.onFinish();
        }
    }
}
