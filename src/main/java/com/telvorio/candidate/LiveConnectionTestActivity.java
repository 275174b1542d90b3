/*
 * Runs the candidate's live connection test on top of AbstractLiveTestActivity. Host, code, name
 * and audio or video mode come from the interview held in the AppState singleton. On a token
 * refresh it parses the server response into that interview, copies the new auth token into
 * testAuthToken and connects to the stream server. A MSG_CONNECTION_TEST_RESPONSE message with arg
 * 0 is posted at once on failure, or 30000 ms after a connect. Each exit starts a
 * StateMachineActivity intent and then finishes this activity.
 */
package com.telvorio.candidate;

import android.os.Bundle;

import com.telvorio.api.model.Interview;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.webrtc.AbstractLiveTestActivity;
import com.telvorio.api.webrtc.ErizoClient;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.ResumeNotificationService;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveConnectionTestActivity extends AbstractLiveTestActivity {
    /**
     * Looks up the shared AppState on every call, so each getter reads whatever interview is
     * stored at that moment.
     */
    public AppState getState() {
        return AppState.getInstance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppState.getInstance(this).initWindowBackground(this);
        // The theme comes from the stored interview, so the interview must already be in AppState
        // when this screen is created.
        CustomTheme.applyCustomTheme(this, getState().getInterview());
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: the resume notification is shown while the test is in the
        // background and hidden once it returns.
        ResumeNotificationService.showResumeInterviewNotification(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ResumeNotificationService.hideResumeInterviewNotification(this);
    }

    @Override
    protected String getHost() {
        return getState().getHost();
    }

    @Override
    protected String getCode() {
        return getState().getCode();
    }

    @Override
    protected String getAuthCode() {
        // The auth code is the same stored code that getCode returns.
        return getState().getCode();
    }

    @Override
    protected String getUserFullName() {
        // Dereferences the stored interview, so it assumes isInterviewValid holds.
        return getState().getInterview().candidate;
    }

    @Override
    protected boolean isInterviewValid() {
        return getState().getInterview() != null;
    }

    @Override
    protected boolean isCandidate() {
        return true;
    }

    @Override
    protected boolean isAudioOnly() {
        // Audio-only exactly when the interview has live video turned off.
        return !getState().getInterview().liveInterviewVideoEnabled;
    }

    @Override
    protected void onTokenRefresh(boolean success, String response) {
        if(success) {
            try {
                getState().getInterview().parseAllKeys(new JSONObject(response));
                // Copies the freshly parsed authToken into testAuthToken, so both fields hold the
                // same token after a successful refresh.
                getState().getInterview().testAuthToken = getState().getInterview().authToken;
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON stops here. Nothing connects and message 0 is posted to
                // erizoResponseHandler at once, as for a failed refresh.
                erizoResponseHandler.sendMessage(erizoResponseHandler
                        .obtainMessage(ErizoClient.MSG_CONNECTION_TEST_RESPONSE, 0, 0));
                return;
            }
            Interview interview = getState().getInterview();
            // Reads the server, token and TURN list only after the parse, so the connection uses
            // the refreshed values.
            connectToServer(interview.streamServer, interview.authToken, interview.turnServers);
            // Queued 30000 ms (30 s) after the connect call, with the same arg 0 that the failure
            // paths send immediately.
            erizoResponseHandler.sendMessageDelayed(erizoResponseHandler
                    .obtainMessage(ErizoClient.MSG_CONNECTION_TEST_RESPONSE, 0, 0), 30000);
        } else {
            erizoResponseHandler.sendMessage(erizoResponseHandler
                    .obtainMessage(ErizoClient.MSG_CONNECTION_TEST_RESPONSE, 0, 0));
        }
    }

    @Override
    protected void onInterviewTaken() {
        // Clears the stored state before returning to DISPATCHER, and finish removes this screen.
        getState().reset();
        startActivity(StateMachineActivity.getIntentFromState(this, StateMachineActivity.State.DISPATCHER));
        finish();
    }

    @Override
    protected void onEnterLobbyClicked() {
        StateMachineActivity.State nextState = StateMachineActivity.State.LIVE_CONNECTION;
        // The page is stored before the activity starts, so AppState already names LIVE_CONNECTION
        // when that screen opens.
        getState().setCurrentPage(nextState);
        startActivity(StateMachineActivity.getIntentFromState(this, nextState));
        finish();
    }

    @Override
    protected ErizoClient.ServerLogger getServerLogger() {
        // Reuses the live interview's logger, tagging server log events with the candidate's name.
        return new LiveInterviewActivity.TelvoRioApiServerLogger(this, getUserFullName());
    }
}
