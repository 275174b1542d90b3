/*
 * Turns status codes from a result receiver into a single download notification. Callers set an
 * intent, title and text for the in-progress, success and failure cases through the chained
 * setters, then may call showNow(). Each onReceiveResult call records the code and bundle and
 * posts the matching case. Every post uses one notification ID, so each replaces the last until
 * cancelNotification removes it.
 */
package com.telvorio.candidate.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioResultReceiver;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.services.DownloadService;
import com.telvorio.candidate.utils.LocalConstants;

public class NotificationReceiver implements TelvoRioResultReceiver.Receiver {

    final Context context;

    public NotificationReceiver(Context context) {
        this.context = context;
    }

    /**
     * Bundles the intent opened on tap with the title and text shown for one outcome.
     */
    private static class Triplet {
        Intent intent;
        String title;
        String text;

        public Triplet(Intent intent, String title, String text) {
            this.intent = intent;
            this.title = title;
            this.text = text;
        }
    }
    private static NotificationReceiver instance = null;

    /**
     * Last values handed to onReceiveResult; zero and null until the first call.
     */
    int resultCode;
    Bundle resultData;

    public int getResultCode() {
        return resultCode;
    }

    public Bundle getResultData() {
        return resultData;
    }

    private Triplet inProgress;
    private Triplet success;
    private Triplet failure;

    private static final String TAG = NotificationReceiver.class.getSimpleName();

    public NotificationReceiver setInProgressIntent(Intent intent, String title, String text) {
        this.inProgress = new Triplet(intent, title, text);
        return this;
    }

    public NotificationReceiver setSuccessIntent(Intent intent, String title, String text) {
        this.success = new Triplet(intent, title, text);
        return this;
    }

    public NotificationReceiver setFailureIntent(Intent intent, String title, String text) {
        this.failure = new Triplet(intent, title, text);
        return this;
    }

    /**
     * Requires setInProgressIntent first, because showNotification reads the in-progress intent;
     * it posts that content with the waiting status and no bundle.
     */
    public NotificationReceiver showNow() {
        showNotification(inProgress, false, DownloadService.STATUS_WAITING_FOR_NETWORK, null);
        return this;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.v(TAG, "onReceiveResult: " + resultCode);
        this.resultCode = resultCode;
        this.resultData = resultData;

        // Waiting and running share the in-progress content. Any other code only logs an error and
        // leaves the current notification in place.
        switch (resultCode) {
            case DownloadService.STATUS_WAITING_FOR_NETWORK:
            case DownloadService.STATUS_RUNNING:
                showNotification(inProgress, false, resultCode, resultData);
                break;
            case DownloadService.STATUS_FINISHED:
                showNotification(success, false, resultCode, resultData);
                break;
            case DownloadService.STATUS_ERROR:
                showNotification(failure, false, resultCode, resultData);
                break;
            default:
                Log.e(TAG, "Received unexpected message: " + resultCode);
                break;
        }
    }

    private void showNotification(Triplet t, boolean ongoing, int resultCode, Bundle resultData) {
        // Extras go onto the stored Intent itself, so keys from an earlier bundle stay on it
        // unless a later bundle overwrites them.
        if (resultData != null) {
            t.intent.putExtras(resultData);
        }
        t.intent.putExtra("result_code", resultCode);

        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras with this intent's, so a tap carries the latest result.
        Notification notification = new NotificationCompat.Builder(this.context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(t.title)
                .setContentText(t.text)
                .setOngoing(ongoing)
                .setContentIntent(PendingIntent.getActivity(this.context, 1125, t.intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();

        final NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(LocalConstants.DOWNLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Static, so no instance is needed; it cancels the same fixed ID that every post uses.
     */
    public static void cancelNotification(Context context) {
        final NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(LocalConstants.DOWNLOAD_NOTIFICATION_ID);
    }
}
