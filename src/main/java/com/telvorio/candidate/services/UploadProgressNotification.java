/*
 * Drives a single upload notification that each state replaces in place. The public methods pick a
 * State, and the State switch selects the title, ticker, message and the activity to open. The
 * resource-id overload turns ids into strings, and the last overload builds an ongoing
 * notification posted under UPLOAD_NOTIFICATION_ID, keeping the built one in a static field.
 * COMPLETE instead cancels that id, removing whatever was shown.
 */
package com.telvorio.candidate.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.telvorio.api.R;
import com.telvorio.candidate.UploadErrorActivity;
import com.telvorio.candidate.UploadStatusActivity;

public class UploadProgressNotification {

	private static final int UPLOAD_NOTIFICATION_ID = 1123;

	private static Notification mNotification = null;
	
	private enum State {
		COMPLETE,
		PROGRESS,
		WAITING_TO_RETRY,
		WAITING_FOR_NETWORK,
		ERROR
	};
	
	private static void update(Context context, State state, int completed, String msg) {
		
		// Only PROGRESS passes completed onward; the other states pass null so no bar is drawn,
		// and COMPLETE ignores the value.
		switch (state) {
			case WAITING_FOR_NETWORK: {
				update(context,
						R.string.uploadProgressNotificationTitle,
						R.string.uploadProgressNotificationTicker,
						R.string.uploadProgressNotificationWaitingMsg,
						null,
						UploadStatusActivity.class);
			}
			break;
			
			case WAITING_TO_RETRY: {
				update(context,
						R.string.uploadProgressNotificationTitle,
						R.string.uploadProgressNotificationTicker,
						R.string.waitingToRetryLater,
						null,
						UploadStatusActivity.class);
			}
			break;

			case PROGRESS: {
				update(context,
					context.getString(R.string.uploadProgressNotificationTitle),
					context.getString(R.string.uploadProgressNotificationTicker),
					msg,
					completed,
					UploadStatusActivity.class);
			}
			break;
			
			// The error title also serves as the ticker, and tapping opens the error activity
			// rather than the status one.
			case ERROR: {
				update(context,
					R.string.uploadProgressNotificationErrorTitle,
					R.string.uploadProgressNotificationErrorTitle,
					R.string.uploadProgressNotificationErrorMsg,
					null,
					UploadErrorActivity.class);
			}
			break;
			
			case COMPLETE: {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(UPLOAD_NOTIFICATION_ID);
			}
			break;

		}
		
	}
	
	private static void update(Context context, int titleId, int tickerResId, int msgResId, Integer completed, Class<?> c) {
		String msg = context.getString(msgResId);
		String title = context.getString(titleId);
		String ticker = context.getString(tickerResId);
		update(context, title, ticker, msg, completed, c);
	}
	
	private static void update(Context context, String title, String ticker, String msg, Integer completed, Class<?> c) {
		Intent intent = new Intent(context, c); 
		
		// Every tap intent carries the "view_detached" action, whichever activity it opens.
		intent.setAction("view_detached");
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(context);
		b.setSmallIcon(com.telvorio.candidate.generic.R.drawable.notification_icon)
			.setTicker(ticker)
			.setContentText(msg)
			.setContentTitle(title)
			.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
			.setOngoing(true);
		// The bar's maximum is 100, so completed reads as a percentage; 40 fills two fifths of it.
		if (completed != null)
			b.setProgress(100, completed, false);
		
		mNotification = b.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(UPLOAD_NOTIFICATION_ID, mNotification);
	}

	public static void progressUpdate(Context context, int completed, int uploadIndex, int attempts, int maxAttempts) {
		
		String msg = null;
		// A negative completed leaves the message text null.
		if (completed >= 0) {
			// A retry uses the longer format with four arguments: upload 2 at 40 percent on
			// attempt 3 of 5 passes 2, 40, 3, 5. The first attempt passes only the index and the
			// percentage.
			if (attempts > 1) {
				final String toFormat = context.getString(R.string.uploadProgressNotificationMsgWithAttempt);
				msg = String.format(toFormat, uploadIndex, completed, attempts, maxAttempts);
			} else {
				final String toFormat = context.getString(R.string.uploadProgressNotificationMsg);
				msg = String.format(toFormat, uploadIndex, completed);
			}
		}
		
		update(context, State.PROGRESS, completed, msg);
	}
	
	public static void showWaitingForNetwork(Context context) {
		update(context, State.WAITING_FOR_NETWORK, 0, null);
	}

	public static void showWaitingToRetry(Context context) {
		update(context, State.WAITING_TO_RETRY, 0, null);
	}

	public static void uploadComplete(Context context) {
		update(context, State.COMPLETE, 100, null);
	}
	
	public static void uploadError(Context context) {
		update(context, State.ERROR, 0, null);
	}
}
