/*
 * Runs the candidate side of a live interview on top of AbstractLiveActivity. Host, code, room,
 * name, sessions and chat permission come from the interview in the AppState singleton, and every
 * grading feature is turned off. A token refresh parses the response into the interview and
 * connects, and a failure opens a LiveErrorFragment. Completion and the error-fragment callbacks
 * each store the next StateMachineActivity page, start it and finish. TelvoRioApiServerLogger
 * sends connection events to AppState.liveServerLog through a weakly held context.
 */
package com.telvorio.candidate;

import android.content.Context;
import android.widget.TextView;

import butterknife.Bind;

import com.telvorio.api.fragments.errors.LiveErrorFragment;
import com.telvorio.api.fragments.errors.LiveForcedOutErrorFragment;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Session;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.ViewUtils;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.ErizoClient;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.ResumeNotificationService;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveInterviewActivity extends AbstractLiveActivity
        implements LiveForcedOutErrorFragment.OnBootedOutComplete {
    // butterknife injected views
    @Bind(R.id.waiting_subtitle)
    TextView interviewDate;


    @Override
    protected void onPause() {
        super.onPause();
        // The resume notification shows while the interview is in the background and is hidden in
        // onResume.
        ResumeNotificationService.showResumeInterviewNotification(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ResumeNotificationService.hideResumeInterviewNotification(this);
    }

    public AppState getState() {
        return AppState.getInstance(this);
    }

    @Override
    protected String getHost() {
        return getState().getHost();
    }

    @Override
    protected String getCode() {
        // Null-safe, unlike getRoomCode, getUserFullName and isAudioOnly, which dereference the
        // interview directly.
        return getState().getInterview() != null ? getState().getInterview().code : null;
    }

    @Override
    protected String getRoomCode() {
        return getState().getInterview().liveInterviewRoomName;
    }

    @Override
    protected String getUserFullName() {
        return getState().getInterview().candidate;
    }

    @Override
    protected String getUsername() {
        // The candidate has no username, so null is passed to the base class.
        return null;
    }

    @Override
    protected Session[] getInitialSessions() {
        // Returns null when no interview is stored, otherwise the interview's own session array.
        return getState().getInterview() != null ? getState().getInterview().sessions : null;
    }

    @Override
    protected boolean isCandidate() {
        return true;
    }

    @Override
    protected boolean isInterviewValid() {
        return getState().getInterview() != null;
    }

    @Override
    protected boolean isAudioOnly() {
        return !getState().getInterview().liveInterviewVideoEnabled;
    }

    @Override
    protected boolean isChatAllowed() {
        return getState().getInterview().allowChat;
    }

    @Override
    public boolean isMaybeAllowed() {
        return false;   // Candidate cannot grade
    }

    @Override
    public boolean isRecommendationsAllowed() {
        return false;   // Candidate cannot grade
    }

    @Override
    public boolean isNotesAllowed() {
        return false;   // Candidate cannot grade
    }

    @Override
    public boolean isRatingsAllowed() {
        return false;   // Candidate cannot grade
    }

    @Override
    public int getGradingScale() {
        return 0;       // Candidate cannot grade
    }

    @Override
    protected ErizoClient.ServerLogger getServerLogger() {
        // The logger keeps the name read at creation time, not a live lookup.
        return new TelvoRioApiServerLogger(this, getUserFullName());
    }

    @Override
    protected void refreshOverlay(int mode) {
        super.refreshOverlay(mode);
        // Only MSG_ALL_INTERVIEWERS_LEFT adds behaviour here: the subtitle shows the formatted
        // liveInterviewStartTime inside the interview_is_scheduled string. Other modes get just
        // the base overlay.
        switch (mode) {
            case ErizoClient.MSG_ALL_INTERVIEWERS_LEFT:
                String interviewDateString = ViewUtils.makeDateTime(this, getState().getInterview().liveInterviewStartTime);
                interviewDate.setText(getString(com.telvorio.api.R.string.interview_is_scheduled, interviewDateString));
                break;
        }
    }

    @Override
    protected void onTokenRefresh(boolean success, String response) {
        // Once the activity is finishing, the refresh result is dropped, so no connect or error
        // dialog starts for a closing screen.
        if (isFinishing()) {
            if (Log.isV) {
                Log.v(TAG, "onTokenRefresh being ignored.  Activity is already finished.");
            }
        } else {
            if (success) {
                try {
                    getState().getInterview().parseAllKeys(new JSONObject(response));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is reported as a token failure, as a failed refresh is.
                    onWebRTCError(Constants.ERROR_AUTH_TOKEN_FAILURE);
                    return;
                }
                Interview interview = getState().getInterview();
                // streamServer, authToken and turnServers are read after the parse, so they
                // reflect the refreshed response.
                connectToServer(interview.streamServer, interview.authToken, interview.turnServers);
            } else {
                // Any failed refresh is reported as a token failure.
                onWebRTCError(Constants.ERROR_AUTH_TOKEN_FAILURE);
            }
        }
    }

    @Override
    protected void onWebRTCError(int errorCode) {
        // Uses getLiveInterview's code rather than getInterview's. The message ends with the
        // number itself, e.g. code 5 gives "Live interview WebRTC error: 5", and the dialog is
        // tagged frag_live_error.
        LiveErrorFragment.getInstance(errorCode, getState().getLiveInterview().code,
                "Live interview WebRTC error: " + errorCode)
                .show(getSupportFragmentManager(), "frag_live_error");
    }

    @Override
    protected void onInterviewComplete() {
        Interview interview = getState().getInterview();
        // The MOS survey takes priority, then the closing video, then COMPLETE. For example,
        // survey disabled and hasClosingVideo true leads to CLOSING_VIDEO.
        boolean isMosEnabled = interview.isMosSurveyEnabled(isCandidate());

        StateMachineActivity.State nextState;
        if(isMosEnabled) {
            nextState = StateMachineActivity.State.VIDEO_QUALITY_SURVEY;
        } else if (interview.hasClosingVideo) {
            nextState = StateMachineActivity.State.CLOSING_VIDEO;
        } else {
            nextState = StateMachineActivity.State.COMPLETE;
        }

        // The page is stored before the activity starts, so AppState names the new screen before
        // it opens.
        getState().setCurrentPage(nextState);
        startActivity(StateMachineActivity.getIntentFromState(this, nextState));
        finish();
    }

    @Override
    public void onBootedOut() {
        // Being forced out and exiting without the survey both return to GETTING_STARTED.
        StateMachineActivity.State nextState = StateMachineActivity.State.GETTING_STARTED;
        getState().setCurrentPage(nextState);
        startActivity(StateMachineActivity.getIntentFromState(this, nextState));
        finish();
    }

    @Override
    public void onRetryConnectionTest() {
        // A retry goes back through the connection test rather than reconnecting here.
        StateMachineActivity.State nextState = StateMachineActivity.State.LIVE_CONNECTION_TEST;
        getState().setCurrentPage(nextState);
        startActivity(StateMachineActivity.getIntentFromState(this, nextState));
        finish();
    }

    @Override
    public void onExitWithoutSurvey() {
        StateMachineActivity.State nextState = StateMachineActivity.State.GETTING_STARTED;
        getState().setCurrentPage(nextState);
        startActivity(StateMachineActivity.getIntentFromState(this, nextState));
        finish();
    }

    /**
     * Static, so it holds no hidden reference to the activity, and the context is only weakly
     * referenced, so a logger outliving the screen does not keep it in memory.
     */
    static public class TelvoRioApiServerLogger implements ErizoClient.ServerLogger {

        WeakReference<Context> weakContext;
        String fullUserName;

        public TelvoRioApiServerLogger(Context context, String fullUserName) {
            this.weakContext = new WeakReference<Context>(context);
            this.fullUserName = fullUserName;
        }

        @Override
        public void log(String eventName) {
            Context context = weakContext.get();
            // Once the context has been collected, the event is silently dropped.
            if (context != null) {
                AppState.getInstance(context).liveServerLog(fullUserName, eventName);
            }
        }
    }
}
