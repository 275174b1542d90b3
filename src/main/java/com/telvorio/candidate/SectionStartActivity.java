/*
 * Shows the start screen for the current interview section: a title, a subtitle with the time rule
 * and question count, instructions, an optional image button and a Begin button. If there is no
 * current section, or a timed section that is already started has no seconds left, the screen
 * moves straight on with "continue". Pressing Begin on a section that has not started posts a
 * "section started" event in the background. Only after the server accepts it is the section
 * marked started and the flow moved on. While a started, timed section is shown, a one-second
 * timer rewrites the subtitle with the time remaining, and the timer runs only between onResume
 * and onPause.
 */
package com.telvorio.candidate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.DocumentViewerFragment;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.utils.Timer;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionStartActivity extends BaseActivity {

	/**
	 * Ticks into timerHandler, which redraws the subtitle; it is started in onResume and stopped
	 * in onPause.
	 */
	private Timer secondTimer;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.section_start);
		
		secondTimer =new Timer(timerHandler);

		Section[] sections = getState().getInterview().sections;
		Section section = getState().getSection();
		
		// With no current section there is nothing to describe, so the screen passes control on at
		// once and builds no views.
		if( section == null ) {
			transitionToNextState("continue");
			return;
		}
		else if( section.isStarted() && section.maxDuration>0 ) {
			// A started, timed section with zero seconds left would only show an expired clock, so
			// the screen is skipped. A section with maxDuration 0 never takes this path.
			if( 0 == section.getSecondsRemaining() )
			{
				transitionToNextState("continue");
				return;
			}
		}
		
		// Zero-based position used for the title; for example, the second of three sections gives
		// index 1 and shows "section 2 of 3".
		final int sectionNumber = Arrays.asList(sections).indexOf(section);
	    final int numQuestions = section.questions.length;
		String sectionTime = getString(com.telvorio.api.R.string.section_time_limit_x, Utils.formatTimeWithUnits(this ,section.maxDuration));
		// A maxDuration of 0 means the section has no overall limit, so the formatted duration is
		// replaced by the no-limit text.
		if( section.maxDuration == 0 )
			sectionTime = getString(com.telvorio.api.R.string.no_time_limit);
		// When any question carries its own timer, the section-level time line is dropped and the
		// subtitle shows only the question count.
		if (hasTimedQuestions()) {
			sectionTime = null;
		}
		
		String questionsAmt = getString(com.telvorio.api.R.string.questions_x, numQuestions);
		
	    final StringBuilder s = new StringBuilder();
	    if( sectionTime != null ) {
	    	s.append(sectionTime);
	    	s.append("<br>");
	    }
	    s.append(questionsAmt);
	    String subtitleText = s.toString();
		
	    TextView title = (TextView) findViewById(R.id.banner_name);
	    // With a single section the banner reads as plain instructions instead of "1 of 1".
	    if( sections.length > 1 )
	    	title.setText(getString(com.telvorio.api.R.string.section_x_of_y, sectionNumber+1, sections.length));
	    else
	    	title.setText(getString(com.telvorio.api.R.string.instructions));

	    TextView subtitle = (TextView) findViewById(R.id.subTitle);
	    subtitle.setText(Html.fromHtml(subtitleText));
	    // Once a timed section is running, the static time-limit line is replaced at once by the
	    // live time remaining, so the first frame already shows the countdown.
	    if( getState().getSection().maxDuration>0 && getState().getSection().isStarted() )
	    	updateSubTitle();
	    
		TextView instructions = (TextView) findViewById(R.id.lblInstructions);
		// Section-provided HTML wins; an empty or null value falls back to the generated
		// sentences.
		if( section.instructions != null && section.instructions.length() > 0 ) {
			instructions.setText(Html.fromHtml(section.instructions));
		} else {
			instructions.setText(Html.fromHtml(getSystemInstructions()));
		}

		// The image button stays hidden unless the section has an image, and the click opens it
		// through the document viewer.
		if( section.image != null ) {
			StyleableButton b = (StyleableButton) findViewById(R.id.btnViewImage);
			b.changeButtonStyle(true);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showImage();
				}
			});
		}
		
		// Begin either starts the section on the server or, if it already started, just continues.
		Button btnBegin = (Button) findViewById(R.id.btnBegin);
		btnBegin.setText(com.telvorio.api.R.string.begin);
		btnBegin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSection();
			}
		});
		
	}
	
	/**
	 * Builds the default instructions as sentences in a fixed order: question count, video
	 * attempts, timing, then navigation. Each later sentence starts with a space. The attempt
	 * count is read from questions[0] only, when the section has any questions.
	 */
	private String getSystemInstructions() {
		// Alias for the single-question attempts string, which is used both for a count and for
		// the unlimited case.
		final int SINGULAR_ME_ATTEMPTS = com.telvorio.api.R.string.sec_ins_video_response_one_question;
		
		Section section = getState().getSection();
		boolean hasTimeLimit = section.maxDuration > 0;
		boolean hasVideo = section.containsQuestionType(Question.Type.VIDEO);
		// An attempt count of -1 is treated below as unlimited; with no questions the count is 0
		// and the number branch would be used.
		int numAttempts = section.questions.length > 0 ? section.questions[0].getNumberOfAttemptsRemaining() : 0;

		StringBuilder builder = new StringBuilder();
		
		if (section.questions.length == 1) {
			builder.append(getString(com.telvorio.api.R.string.sec_ins_one_question));
		} else {
			builder.append(getString(com.telvorio.api.R.string.sec_ins_num_questions,(section.questions.length)));
		}

		// Build video response string for system instructions
		if (hasVideo) {
			builder.append(" ");
			// Exactly one attempt has its own wording, with a separate variant when the section
			// has one question.
			if (numAttempts == 1) {
				builder.append(getString((section.questions.length == 1) ?  com.telvorio.api.R.string.sec_ins_video_response_one_question_one_attempt : com.telvorio.api.R.string.sec_ins_video_response_one_attempt));
			} else if (numAttempts == -1) {
				// The attempt count is passed as a formatting argument: the "unlimited" text here,
				// and the number as a string in the branch below, for example "3".
				builder.append(getString((section.questions.length == 1) ? SINGULAR_ME_ATTEMPTS 
										: com.telvorio.api.R.string.sec_ins_video_response, (getString(com.telvorio.api.R.string.unlimited))));
			} else {
				builder.append(getString((section.questions.length == 1) ? SINGULAR_ME_ATTEMPTS 
						: com.telvorio.api.R.string.sec_ins_video_response, new Integer(numAttempts).toString()));
			}
		}

		// Build time limit string for system instructions
		if (hasTimeLimit) {
			// A section-wide limit takes precedence over per-question timers; the timer wording is
			// used only when the section itself is unlimited.
			builder.append(" ");
			builder.append(getString(com.telvorio.api.R.string.sec_ins_time_limit,Utils.formatTimeWithUnits(this ,section.maxDuration)));
		} else if (hasTimedQuestions()) {
			builder.append(" ");
			if(section.questions.length == 1) {
				builder.append(getString(com.telvorio.api.R.string.sec_ins_question_timers_one_question));
			} else {
				builder.append(getString(com.telvorio.api.R.string.sec_ins_question_timers));
			}
		} else {
			builder.append(" ");
			builder.append(getString(com.telvorio.api.R.string.sec_ins_no_time_limit));
		}

		// Build navigation restriction string for system instructions
		if (section.forceQuestionResponse) {
			// Forced responses take precedence over restricted navigation, and free navigation is
			// the fallback; each has a singular wording for one-question sections.
			builder.append(" ");
			if(section.questions.length == 1) {
				builder.append(getString(com.telvorio.api.R.string.sec_ins_force_response_one_question));
			} else {
				builder.append(getString(com.telvorio.api.R.string.sec_ins_force_response));
			}
		} else if (section.restrictNavigation) {
			builder.append(" ");
			if(section.questions.length == 1) {
				builder.append(getString((com.telvorio.api.R.string.sec_ins_no_nav_one_question)));
			} else {
				builder.append(getString((com.telvorio.api.R.string.sec_ins_no_nav)));
			}
		} else {
			builder.append(" ");
			if(section.questions.length == 1) {
				builder.append(getString((com.telvorio.api.R.string.sec_ins_can_nav_one_question)));
			} else {
				builder.append(getString((com.telvorio.api.R.string.sec_ins_can_nav)));
			}
		}
		
		return builder.toString();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The countdown is resumed only for a timed section that has already started; an unstarted
		// section keeps its static limit text.
		if( getState().getSection().maxDuration>0 && getState().getSection().isStarted() )
			secondTimer.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The timer is stopped whenever the screen leaves the foreground, so ticks never redraw a
		// paused activity.
		secondTimer.stop();
	}

	/**
	 * Rebuilds the subtitle from live state on each tick, formatting the remaining seconds as an
	 * int with Utils.formatTime.
	 */
	private void updateSubTitle() {
		String questionsAmt = getString(com.telvorio.api.R.string.questions_x, getState().getSection().questions.length);
		String sectionTime = getString(com.telvorio.api.R.string.time_remaining_, Utils.formatTime((int) getState().getSection().getSecondsRemaining(), true));
		
		final StringBuilder s = new StringBuilder();
	    if( sectionTime != null ) {
	    	s.append(sectionTime);
	    	s.append("<br>");
	    }
	    s.append(questionsAmt);
	    String subtitleText = s.toString();

	    TextView subtitle = (TextView) findViewById(R.id.subTitle);
	    subtitle.setText(Html.fromHtml(subtitleText));
	}
	
	/**
	 * Returns true as soon as one question has a positive maxDuration; a section with no questions
	 * yields false.
	 */
	private boolean hasTimedQuestions() {
		boolean hasTimed = false;
		Section section = getState().getSection();
		for (Question question: section.questions) {
			if (question.maxDuration > 0) {
				hasTimed = true;
				break;
			}
		}
		return hasTimed;
	}
	
	/**
	 * Each tick only refreshes the subtitle; the timing itself lives in Timer.
	 */
	private Timer.Callback timerHandler = new Timer.Callback() {
		
		@Override
		public void tick() {
			updateSubTitle();
		}
	};

	private void showImage() {
		DocumentViewerFragment.openSectionDocument(this, R.id.btnViewImage);
    }
	
	/**
	 * A section that has already started is re-entered without another server event; the current
	 * question is cleared so the next state is worked out from the beginning.
	 */
	private void startSection() {
		if (!getState().getSection().isStarted()) {
			new SectionStartTask().execute();
		} else {
			getState().setQuestion(null);
			transitionToNextState("continue");
		}
	}
	
	/**
	 * Posts the section-start event off the UI thread. The Begin button is hidden for the
	 * duration, so it cannot be pressed again while a request is in flight.
	 */
	private class SectionStartTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute() {
			findViewById(com.telvorio.api.R.id.progress_spinner).setVisibility(View.VISIBLE);
			findViewById(R.id.btnBegin).setVisibility(View.GONE);
		}

		/**
		 * Success requires a non-null response with a code below 400. Only then is the section
		 * started locally and the interview flagged dirty for persistence. A JSON build error or a
		 * failed request returns false.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
		        JSONObject json = new JSONObject();
		        json.put("event", "interview section started");
		        json.put("interviewSection", getState().getSection().id);
		        Log.v(TAG, "Message: "+json.toString());
		        JsonPostRequest request = new JsonPostRequest(Endpoints.interviewEvent(getState().getHost(), getState().getCode()),json);
		        TelvoRioApi.Response response = new ApiProvider().getInstance().executeRequest(SectionStartActivity.this, 
		        		request, getState().getCode(), new TelvoRioApi.BaseCallback() {
		    				@Override
		    				public void onError(int errorCode, String message, String reason) {
			        			runOnUiThread(new Runnable() {						
			    	                @Override
			    	                public void run() {
			    	                	new AlertDialog.Builder(SectionStartActivity.this)
			    	    	        		.setTitle(R.string.connection_error)
			    	    	        		.setMessage(com.telvorio.api.R.string.section_start_error)
			    	    	        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    	    	        			@Override
			    	    	        			public void onClick(DialogInterface dialog, int which) {
			    	    	        				dialog.dismiss();
			    	    	        			}
			    	    	        		}).show();
					        			getState().serverLog("Error starting section: ("+errorCode+") "+message+" - "+reason);
					        		}	        			
			    				});
		    				}
			        	});
		        
		        // On a non-null response with a code below 400, the local state is changed only
		        // after the server has accepted the event.
		        if (response != null && response.code < 400) {
		        	getState().getSection().start();
		        	getState().markInterviewDirty();
		        	return true;
		        }
		    } catch (JSONException e) {}
			// The error callback has already shown a dialog and written a server log on the UI
			// thread; returning false leaves the user on this screen.
			return false;
		}

		/**
		 * Restores Begin in every case, so after a failure the user can tap it again to retry.
		 */
		@Override
        protected void onPostExecute(Boolean result) {			
			findViewById(com.telvorio.api.R.id.progress_spinner).setVisibility(View.GONE);
			findViewById(R.id.btnBegin).setVisibility(View.VISIBLE);

			if (result) {
				getState().setQuestion(null);
				transitionToNextState("continue");
			}
		}		
	}
	
	@Override
	protected State getStateId() {
		return State.SECTION_START;
	}

	@Override
	protected State getNextState(String action) {
		// "continue" moves to the next question state; any other action resets the flow.
		if (action.equals("continue")) {
			return getNextQuestionState(false);
		}
		return resetAndGetNextState();
	}

}
