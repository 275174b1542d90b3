/*
 * Shows or removes an ongoing notification offering to resume an interview. The two static helpers
 * start this service with an action. A show request posts a runnable three seconds later, while a
 * hide request cancels any pending show before cancelling the notification, so a hide arriving
 * within that delay keeps it from appearing at all. The notification is built once and reused,
 * with only its timestamp refreshed.
 */
package com.telvorio.candidate.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.ActivityDispatcher;
import com.telvorio.candidate.utils.LocalConstants;

public class ResumeNotificationService extends Service {
	
	private static final String ACTION_SHOW_PAUSED_NOTIFICATION = "show_paused";
	private static final String ACTION_HIDE_PAUSED_NOTIFICATION = "hide_paused";
	
	private NotificationManager mNotificationManager = null;
	private Notification mResumeNotification = null;
	private Handler mShowHandler = null;
	
	public static void showResumeInterviewNotification(Context context) {
		Intent intent = new Intent(context, ResumeNotificationService.class);
		intent.setAction(ACTION_SHOW_PAUSED_NOTIFICATION);
		context.startService(intent);
	}
	
	public static void hideResumeInterviewNotification(Context context) {
		Intent intent = new Intent(context, ResumeNotificationService.class);
		intent.setAction(ACTION_HIDE_PAUSED_NOTIFICATION);
		context.startService(intent);
	}
	
	/**
	 * Tapping the notification opens ActivityDispatcher; because it is ongoing, the user cannot
	 * swipe it away.
	 */
	private static Notification createNotification(Context c) {
		Intent intent = new Intent(c, ActivityDispatcher.class);
		return new NotificationCompat.Builder(c)
			.setSmallIcon(com.telvorio.candidate.generic.R.drawable.notification_icon)
			.setContentTitle(c.getString(R.string.resumeInterviewNotificationTitle))
			.setContentText(c.getString(R.string.resumeInterviewNotificationMsg))
			.setTicker(c.getString(R.string.resumeInterviewNotificationTicker))
			.setContentIntent(PendingIntent.getActivity(c, 0x464, intent, 0))
			.setOngoing(true)
			.build();
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Created in onCreate, so posted runnables run on the main thread. removeCallbacks relies
		// on this single handler and the single showRunnable instance.
		mShowHandler = new Handler();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Log.isD)
			Log.d("ResumeNotificationService", "Action: " + intent.getAction());
		
		if (intent.getAction().equals(ACTION_HIDE_PAUSED_NOTIFICATION)) {
			// Remove any messages in queue
			mShowHandler.removeCallbacks(showRunnable);
			hideNotification();
		} else if (intent.getAction().equals(ACTION_SHOW_PAUSED_NOTIFICATION)) {
			// Repeated show requests each post the same runnable, and a single hide removes every
			// pending copy.
			mShowHandler.postDelayed(showRunnable, 3000);
		} else {
			// Any action other than the two above is rejected with an exception.
			throw new RuntimeException("Unsupported action");
		}
		// Not sticky: if the process is killed, the service is not recreated and a pending delayed
		// show is lost.
		return Service.START_NOT_STICKY;
	}
	
	private Runnable showRunnable = new Runnable() {
		public void run() {
			showNotification();
		}
	};
	
	protected void hideNotification() {
		mNotificationManager.cancel(LocalConstants.RESUME_NOTIFICATION_ID);
	}
	
	protected void showNotification() {
		if (mResumeNotification == null) {
			mResumeNotification = createNotification(this);
		}
		// Refreshing when on each show makes the notification carry the time of the latest show
		// rather than the first.
		mResumeNotification.when = System.currentTimeMillis();
		mNotificationManager.notify(LocalConstants.RESUME_NOTIFICATION_ID, mResumeNotification);
	}
}
