/*
 * Manager side of the multi-session room protocol, adding to MultiSessionClient a heartbeat
 * watchdog and translations of shared-document changes into activity messages. After the document
 * opens, a MSG_HEARTBEAT loop runs every 5 s and marks the candidate as timed out when no
 * heartbeat or room change has arrived for over 10 s. Changes to the candidate's room or abandoned
 * flag are mapped to one of the MSG_ constants for the activity handler, and changing the active
 * room replays the current state so the UI is refreshed. requestSessions() chains two REST calls,
 * first the manager's own sessions and then the full schedule, and stores the results in LiveInfo
 * before calling the caller's callback.
 */
package com.telvorio.api.webrtc;

import android.content.Context;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.telvorio.api.TelvoRio;
import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Session;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ManagerMultiSessionClient extends MultiSessionClient {
    public static final String TAG = "ManagerMultiSessionClient";

    /**
     * Ids of the sessions returned for this manager, filled by MySessionCallback and read by
     * isMySession().
     */
    final Set<String> mySessions = new HashSet<String>();
    final String host;
    final LiveInfo liveInfo;
    TelvoRio.Live hv;

    /**
     * Wall-clock time in ms of the latest candidate heartbeat, room change or document open; 0
     * until the document has opened.
     */
    long lastHeartbeatAt = 0;

    public ManagerMultiSessionClient(Context context, LiveInfo liveInfo, String host, String interviewCode) {
        super(context, liveInfo, interviewCode);
        this.host = host;
        this.liveInfo = liveInfo;
        this.liveInfo.setLobbyName(context.getString(R.string.lobby));
        hv = TelvoRio.create(TelvoRio.Live.class, context, host);
    }

    public boolean isActiveSession(Session session) {
        return session.code.equals(activeRoom);
    }

    public Session getActiveSession(String roomCode) {
        return liveInfo.getSessionFromCode(roomCode);
    }

    public String getPositionId() {
        return liveInfo.position;
    }

    public String getInterviewId() {
        return liveInfo.interview;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void setActiveRoom(String roomCode) {
        super.setActiveRoom(roomCode);
        refreshRoomInvitation();
    }

    /**
     * Used to send heartbeat messages
     */
    @Override
    protected void handleMessage(Message msg) {
        // One pass of the heartbeat loop: with a 5 s period and a 10 s limit, a candidate who went
        // silent at t=0 is timed out on the first check after 10 s, normally around t=15 s, and
        // the loop keeps rescheduling itself until disconnect() removes the message.
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_HEARTBEAT:
                long msSinceLastBeat = System.currentTimeMillis()-lastHeartbeatAt;
                if (msSinceLastBeat > 10000) {
                    candidateTimeOut();
                }

                handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 5000);
                break;
        }
    }

    @Override
    @JavascriptInterface
    public void onOpenResponse(String msg) {
        super.onOpenResponse(msg);
        lastHeartbeatAt = System.currentTimeMillis();
        // Removing pending beats first keeps a single loop running when the document is reopened.
        handler.removeMessages(MSG_HEARTBEAT);
        handler.sendEmptyMessage(MSG_HEARTBEAT);
    }

    @Override
    public void onCandidateHeartBeat(long newHeartbeat, boolean changed) {
        super.onCandidateHeartBeat(newHeartbeat, changed);
        lastHeartbeatAt = System.currentTimeMillis();
    }

    public boolean isMySession(Session session) {
        return session != null && mySessions.contains(session.id);
    }

    /**
     * Replays the cached document state through the change handlers so the activity gets a message
     * that reflects the current active room; an abandoned candidate takes precedence over the room
     * value.
     */
    private void refreshRoomInvitation() {
        if (Log.isV) Log.v(TAG, "");
        if (state.isCandidateAbandoned) {
            onIsCandidateAbandoned(state.isCandidateAbandoned);
        }
        else {
            onCurrentCandidateRoomChanged(state.currentCandidateRoom);
        }
    }

    @Override
    @JavascriptInterface
    public void onGetDocument(String msg) {
        super.onGetDocument(msg);
        refreshRoomInvitation();
    }

    @Override
    public void onRequestedCandidateRoom(String roomCode) {
        super.onRequestedCandidateRoom(roomCode);
        // Only the exit request is forwarded to the activity here; other requested rooms are just
        // recorded by the base class.
        if (ManagerMultiSessionClient.EXIT.equals(roomCode)) {
            getActivityHandler().sendEmptyMessage(MSG_CANDIDATE_EXIT_REQUESTED);
        }
    }

    @Override
    public void onCurrentCandidateRoomChanged(String roomCode) {
        super.onCurrentCandidateRoomChanged(roomCode);
        if (liveInfo.isMultiSession()) {
            // A room change counts as proof that the candidate is alive, so the timeout clock
            // restarts and the next check is pushed 5 s out.
            lastHeartbeatAt = System.currentTimeMillis();
            handler.removeMessages(MSG_HEARTBEAT);
            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 5000);

            Message msg;

            final String lobby = ManagerMultiSessionClient.LOBBY;
            String roomName = liveInfo.getNameForSessionCode(roomCode);

            // Branches are tried in order: no room (null or the text "null"), then lobby while
            // this manager has a real room to invite into, then a room other than this manager's,
            // and otherwise the candidate is in this manager's room. For example, with activeRoom
            // "r2" a change to "r1" sends MSG_CANDIDATE_BUSY and a change to "r2" sends
            // MSG_BEGIN_IF_READY.
            if (roomCode == null || "null".equals(roomCode)) {
                msg = getActivityHandler().obtainMessage(MSG_WAITING_FOR_CANDIDATE, roomName);
                getActivityHandler().sendMessage(msg);
            } else if (lobby.equals(roomCode) && isMyRoomValid()) {
                msg = getActivityHandler().obtainMessage(MSG_CAN_INVITE_CANDIDATE_LOBBY, roomName);
                getActivityHandler().sendMessage(msg);
            } else if (!activeRoom.equals(roomCode)) {
                msg = getActivityHandler().obtainMessage(MSG_CANDIDATE_BUSY, roomName);
                getActivityHandler().sendMessage(msg);
            } else {
                msg = getActivityHandler().obtainMessage(MSG_BEGIN_IF_READY, roomName);
                getActivityHandler().sendMessage(msg);
            }
        }
    }

    @Override
    public void onIsCandidateAbandoned(boolean isCandidateAbandoned) {
        super.onIsCandidateAbandoned(isCandidateAbandoned);
        if (liveInfo.isMultiSession()) {
            // Orphaned means the candidate has no room; only a candidate who is still in a room
            // and has been abandoned can be invited.
            boolean isCandidateOrphaned = state.currentCandidateRoom == null || "null".equals(state.currentCandidateRoom);
            boolean isCandidateAlone = !isCandidateOrphaned && isCandidateAbandoned;
            if (isCandidateAlone) {
                String roomName = liveInfo.getNameForSessionCode(state.currentCandidateRoom);
                Message msg = getActivityHandler().obtainMessage(MSG_CAN_INVITE_CANDIDATE_ALONE, roomName);
                getActivityHandler().sendMessage(msg);
            }
            if (isCandidateAbandoned && isCandidateOrphaned && Log.isV) {
                Log.v(TAG, "Ignoring abandon message.  Candidate is not in a room.");
            }
        }
    }

    @Override
    public void setCurrentCandidateRoom() {
        // Managers only request rooms through inviteCandidateToRoom(); calling this always throws.
        throw new RuntimeException("Managers should not be setting candidate rooms.");
    }

    /**
     * Net
     */

    public void requestSessions(String position, final String interview, final Callback<List<Session>> callback) {
        // The interview value is matched case-insensitively through the filter, and the position
        // is passed as the first path argument.
        String filter = "[interview.code:iexact:" + interview + "]";
        hv.getMySessions(position, filter, new MySessionCallback(position, interview, callback));
    }

    private void requestSchedule(Callback<List<Session>> callback) {
        hv.getSchedule(liveInfo.position, liveInfo.interview, new AllSessionCallback(callback));
    }

    /**
     * Stores the full schedule in LiveInfo before passing it on; a failure is retried once with
     * the same callback instance, and only a second failure reaches the chained callback.
     */
    private class AllSessionCallback implements Callback<List<Session>> {
        final Callback<List<Session>> chainedCallback;
        boolean retried = false;

        public AllSessionCallback(Callback<List<Session>> callback) {
            this.chainedCallback = callback;
        }

        @Override
        public void success(List<Session> sessions, Response response) {
            if (Log.isV) Log.v(TAG, "Num sessions found: "+sessions.size());
            liveInfo.setSessions(sessions);

            if (chainedCallback != null) {
                chainedCallback.success(sessions, response);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (!retried) {
                retried = true;
                hv.getSchedule(liveInfo.position, liveInfo.interview, this);
                return;
            }

            if (chainedCallback != null) {
                chainedCallback.failure(error);
            }
        }
    }

    private class MySessionCallback implements Callback<List<Session>> {

        final Callback<List<Session>> chainedCallback;
        final String username;
        final String code;

        public MySessionCallback(String username, String code, Callback<List<Session>> callback) {
            this.chainedCallback = callback;
            this.username = username;
            this.code = code;
        }

        @Override
        public void success(List<Session> sessions, Response response) {
            if (Log.isV) Log.v(TAG, "Num my sessions found: "+sessions.size());

            if (sessions.size() == 0) {
                // Any successful response with an empty list throws instead of reaching the
                // chained callback.
                throw new RuntimeException("How are we in an interview without being invited to a session?");
            }

            Session singleSession = sessions.get(0);
            // The interview and position ids come from the first session and overwrite LiveInfo,
            // and requestSchedule() reads them from there, so they must be set before the schedule
            // is requested.
            liveInfo.interview = singleSession.interview.id;
            liveInfo.position = singleSession.interview.position.id;

            for (Session session: sessions) {
                mySessions.add(session.id);
            }

            requestSchedule(chainedCallback);
        }

        @Override
        public void failure(RetrofitError error) {
            if (Log.isE) Log.e(TAG, "failure: " + error.getMessage());

            if (chainedCallback != null) {
                chainedCallback.failure(error);
            }
        }
    }
}
