/*
 * Shows the progress of uploads, driven by messages from UploadService. On resume the activity
 * binds to the service and redraws its views from the shared state. After that, the service's
 * messages update the progress bar, the status text, the remaining-question count and a retry
 * countdown. When the queue empties and no complete question is left un-uploaded, the activity
 * either moves straight on or shows a Continue button, depending on EXTRA_CLOSE_WHEN_DONE. Opening
 * it with ACTION_VIEW_DETACHED leaves Back enabled and disables notifications.
 */
package com.telvorio.candidate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.ServiceActivity;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.services.StatusCodes;
import com.telvorio.candidate.services.UploadService;

public class UploadStatusActivity extends ServiceActivity implements View.OnClickListener
{
	public static final String ACTION_VIEW_DETACHED = "view_detached";
	public static final String ACTION_CONTINUE = "continue";
	public static final String EXTRA_CLOSE_WHEN_DONE = "close_when_done";

	private static final String TAG = UploadStatusActivity.class.getSimpleName();

	int remainingQuestions = 0;

	/**
	 * countdownSeconds holds the next value to display. The runnable reposts itself through
	 * decrementRetryTimer once a second until that value reaches zero.
	 */
	Handler countdownHandler = new Handler();
	int countdownSeconds = 0;
	Runnable countdownRunnable = new Runnable()
	{
		@Override
		public void run ()
		{
			decrementRetryTimer();
		}
	};

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		// When validation fails, only the base onCreate runs, so no layout or listeners are set
		// up.
		if(onValidateActivity())
		{
			super.onCreate (savedInstanceState);

			setContentView (R.layout.upload);

			ProgressBar progressBar = (ProgressBar)findViewById (R.id.progressUpload);
			Utils.disableHardwareAcceleration (progressBar);

			if (isDetachedFromStateMachine ())
			{
				Log.d (TAG, "Running in detached state");
				setDisableBack (false);
				setDisableNotifications (true);
			}

			findViewById(R.id.uploadStatusBtnViewDetails).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick (View v)
				{
					Intent intent = new Intent(UploadStatusActivity.this, UploadErrorActivity.class);
					startActivity (intent);
				}
			});
			findViewById(R.id.uploadStatusBtnRetryNow).setOnClickListener (new View.OnClickListener()
			{
				@Override
				public void onClick (View v)
				{
					// The local countdown is cleared before the service's request thread is
					// interrupted, so the screen stops showing the wait the user chose to skip.
					stopRetryTimer ();
					UploadService.getRequestThread ().interrupt ();
				}
			});
			// Continue stays hidden until onFullyUploaded reveals it.
			findViewById (R.id.uploadStatusBtnContinue).setVisibility (View.GONE);
		}
		else
		{
			super.onCreate(savedInstanceState);
		}
	}

	@Override
	public void onResume ()
	{
		super.onResume ();

		if (!bindToService (UploadService.class) && Log.isD)
			Log.d (TAG, "Could not connect to service");

		// Redrawing from the shared state makes the screen correct before any new message arrives
		// from the service.
		setUploadProgress (getState().getUploadPercent ());
		onUploadStatusChanged (getState().getUploadStatus ());

		Interview interview = getState ().getInterview ();
		if (interview != null)
		{
			// If nothing is left to upload on resume, the activity finishes here instead of
			// waiting for MSG_QUEUE_EMPTY.
			if (!interview.hasCompleteQuestionsNotUploaded ())
				onQueueEmpty ();
		}
	}

	@Override
	protected void onPause ()
	{
		super.onPause ();
		stopRetryTimer ();
	}

	@Override
	protected boolean isDetachedFromStateMachine ()
	{
		Intent intent = getIntent ();
		// Only an intent whose action equals ACTION_VIEW_DETACHED counts as detached; a null
		// intent or a null action gives false.
		return (intent != null && intent.getAction () != null ? intent.getAction ().equals (ACTION_VIEW_DETACHED) : false);
	}

	public void setUploadProgress (int percent)
	{
		ProgressBar progress = (ProgressBar)findViewById (R.id.progressUpload);
		progress.setProgress (percent);
	}

	@Override
	protected void onMessageReceived (Message msg)
	{
		switch (msg.what)
		{
			case UploadService.MSG_UPLOAD_STATUS:
				// Any new status ends the running countdown; WAITING_TO_RETRY starts a fresh one
				// from the current retry time. arg1 carries the ordinal of the status.
				stopRetryTimer ();
				onUploadStatusChanged (StatusCodes.UploadStatus.values ()[msg.arg1]);
				break;
			case UploadService.MSG_UPLOAD_PROGRESS:
				Log.d (TAG, "Received upload progress message: " + msg.arg1);
				setUploadProgress (msg.arg1);
				break;
			case UploadService.MSG_QUEUE_EMPTY:
				// onResume may have found the queue empty and moved on already.
				if (!isFinishing ())
					onQueueEmpty ();
				break;
			case UploadService.MSG_QUESTIONS_REMAINING:
				Log.d (TAG, "Received questions remaining message: " + msg.arg1);
				remainingQuestions = msg.arg1;
				TextView txtRemainingQuestions = (TextView)findViewById (R.id.uploadStatusRemainingQuestions);
				// Zero hides the line entirely; any other count, for example 3, is formatted into
				// the string resource.
				if (remainingQuestions == 0)
				{
					txtRemainingQuestions.setText ("");
					txtRemainingQuestions.setVisibility (View.GONE);
				}
				else {
					String message = String.format(getString(com.telvorio.api.R.string.uploadProgressNotificationRemaningQuestions), remainingQuestions);
					txtRemainingQuestions.setText (message);
					txtRemainingQuestions.setVisibility (View.VISIBLE);
				}
				break;
			default:
				Log.e (TAG, "Unhandled message: " + msg.what);
		}
	}

	private void startRetryTimer (long backoffAmt)
	{
		// A backoff of 4500 ms gives 4 seconds. A negative backoff, meaning the retry time has
		// already passed, is clamped to 0.
		countdownSeconds = Math.max (0, (int)(backoffAmt / 1000));
		findViewById (R.id.uploadStatusBtnRetryNow).setVisibility (View.VISIBLE);
		// post rather than postDelayed, so the first value is shown immediately.
		countdownHandler.post (countdownRunnable);
		setUploadProgress (0);
	}

	private void decrementRetryTimer()
	{
		TextView txtStatus = (TextView)findViewById(R.id.uploadStatus);
		txtStatus.setText (String.format ("Retrying in %1$s", Utils.formatTime (countdownSeconds, false)));
		// Starting from 4, the screen shows 4, 3, 2, 1 and 0, then stops reposting with the
		// counter left at -1.
		if (countdownSeconds-- != 0)
			countdownHandler.postDelayed (countdownRunnable, 1000);
	}

	private void stopRetryTimer ()
	{
		countdownSeconds = 0;
		findViewById (R.id.uploadStatusBtnRetryNow).setVisibility (View.GONE);
		countdownHandler.removeCallbacks (countdownRunnable);
	}

	private void onQueueEmpty ()
	{
		if (Log.isV)
			Log.d (TAG, "onQueueEmpty");

		boolean isUploaded = false;
		Interview interview = getState ().getInterview ();
		// An empty queue that still has complete questions not uploaded is reported as ERROR
		// rather than success.
		if (!interview.hasCompleteQuestionsNotUploaded ())
			isUploaded = true;

		if (isUploaded)
			onFullyUploaded ();
		else
			onUploadStatusChanged (StatusCodes.UploadStatus.ERROR);
	}

	private void onFullyUploaded()
	{
		if (Log.isD)
			Log.d (TAG, "onFullyUploaded");

		// RESULT_OK is set on both paths, whether the activity closes itself or waits for
		// Continue.
		setResult (RESULT_OK);

		if (getIntent ().getBooleanExtra (EXTRA_CLOSE_WHEN_DONE, false))
		{
			// A current section is finished and the interview marked dirty before transitioning,
			// so the next state sees the section as done.
			if (getState ().getInterview ().hasSections () && getState ().getSection () != null)
			{
				getState ().getSection ().finish (this);
				getState ().markInterviewDirty ();
			}
			transitionToNextState (ACTION_CONTINUE);
		}
		else
		{
			View continueBtn = findViewById (R.id.uploadStatusBtnContinue);
			continueBtn.setVisibility (View.VISIBLE);
			continueBtn.setOnClickListener (this);
		}
	}

	private void onUploadStatusChanged (StatusCodes.UploadStatus status)
	{
		if (Log.isD)
			Log.d (TAG, "Received status message: " + status.toString ());

		TextView txtStatus = (TextView)findViewById(R.id.uploadStatus);
		boolean showErrorDetailsButton = false;

		switch (status)
		{
			case COMPLETE:
				Interview interview = getState().getInterview();

				boolean isUploadedForNow = false;
				// COMPLETE refers to one question, so the text stays on "uploading" while others
				// remain.
				if (interview != null)
					isUploadedForNow = !interview.hasCompleteQuestionsNotUploaded();

				txtStatus.setText (isUploadedForNow ? getString (com.telvorio.api.R.string.uploadComplete) : getString (com.telvorio.api.R.string.lblUploading));
				break;
			case UPLOADING_QUESTION:
				txtStatus.setText (getString (com.telvorio.api.R.string.lblUploading));
				break;
			case WAITING_TO_RETRY:
				// Remaining backoff is the shared next-retry time minus now. The status text for
				// this case is written by the countdown rather than here.
				long backoffLeft = getState().getNextUploadRetry() - System.currentTimeMillis();
				startRetryTimer (backoffLeft);
				break;
			case WAITING_FOR_NETWORK:
				txtStatus.setText (getString (com.telvorio.api.R.string.waitingForNetwork));
				break;
			case ERROR:
				txtStatus.setText (getString (com.telvorio.api.R.string.uploadProgressNotificationErrorUpload));
				showErrorDetailsButton = true;
				break;
            case NONE:
                // NONE moves on at once instead of waiting for uploads.
                transitionToNextState (UploadStatusActivity.ACTION_CONTINUE);
				txtStatus.setText (getString (com.telvorio.api.R.string.waitingForNetwork));
				break;
		}

		Button btnShowDetails = (Button)findViewById(R.id.uploadStatusBtnViewDetails);
		btnShowDetails.setVisibility(showErrorDetailsButton ? View.VISIBLE : View.GONE);
	}

	@Override
	protected State getNextState (String action)
	{
		// A pending question always leads to READY, whatever the action. Otherwise ACTION_CONTINUE
		// goes to the next section's state, and any other action yields null.
		return getState ().getQuestion () != null ? State.READY : (action.equals (ACTION_CONTINUE) ? getNextSectionState (false) : null);
	}

	@Override
	protected State getStateId ()
	{
		return State.UPLOAD_STATUS;
	}

	@Override
	public void onClick (View view)
	{
		switch(view.getId())
		{
			case R.id.uploadStatusBtnContinue:
				transitionToNextState (ACTION_CONTINUE);
				break;
		}
	}
}
