/*
 * Base client for the shared "logistics" document that coordinates which room an interview
 * candidate is in, built on ShareJsClient and its JavaScript bridge. Writes go out as JavaScript
 * strings through jsWrapper, and the bridge calls back into the @JavascriptInterface methods:
 * onOpenResponse creates and subscribes to the document, onGetDocument loads its fields, and
 * onChange passes each operation to handleOperation(). Each field change goes to an overridable
 * on...() hook that caches the value in MultiSessionState, which subclasses extend to notify the
 * UI. There are two handlers: handler feeds the subclass's handleMessage() for internal timing,
 * and activityHandler, which the UI can replace, receives the MSG_ constants.
 */
package com.telvorio.api.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MultiSessionClient extends ShareJsClient {
    public static final String LOBBY = "lobby";
    public static final String EXIT = "exit";

    /**
     * MSG_HEARTBEAT is sent on the internal handler; the other codes are sent to the activity
     * handler.
     */
    public static final int MSG_HEARTBEAT = 0;
    public static final int MSG_CANDIDATE_BUSY = 1;
    public static final int MSG_CAN_INVITE_CANDIDATE_LOBBY = 2;
    public static final int MSG_CAN_INVITE_CANDIDATE_ALONE = 3;
    public static final int MSG_WAITING_FOR_CANDIDATE = 4;
    public static final int MSG_CANDIDATE_EXIT_REQUESTED = 5;
    public static final int MSG_BEGIN_IF_READY = 6;

    final String interviewCode;
    /**
     * Room this client wants the candidate in; it also serves as the value written by the invite
     * methods, so setting it must come before an invite.
     */
    String activeRoom;
    MultiSessionState state = new MultiSessionState();

    Handler activityHandler = new Handler();
    /**
     * Forwards every message it receives to the overridable handleMessage(), so subclasses can
     * schedule work without defining their own Handler.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MultiSessionClient.this.handleMessage(msg);
        }
    };

    public MultiSessionClient(Context context, LiveInfo liveInfo, String interviewCode) {
        super(context);
        this.interviewCode = interviewCode;

        // In single-session mode the room is fixed to the first session's code; in multi-session
        // mode it stays null until a room is set or the document opens.
        if (!liveInfo.isMultiSession()) {
            activeRoom = ((Session) liveInfo.getAllSessions().get(0)).code;
        }
    }

    protected void handleMessage(Message msg) {

    }

    /**
     * Accessors
     */

    public boolean isCandidateInMyRoom() {
        // Null and empty count as equal, so with no candidate room and no active room this returns
        // true.
        return Utils.equalsWithNullsAsEmpty(state.currentCandidateRoom, activeRoom);
    }

    public boolean isCandidateWithoutARoom() {
        return state.currentCandidateRoom == null || "null".equalsIgnoreCase(state.currentCandidateRoom);
    }

    public String getCandidateRoom() {
        return state.currentCandidateRoom;
    }

    public Handler getActivityHandler() {
        return activityHandler;
    }

    public String getActiveRoom() {
        return activeRoom;
    }

    public boolean isMyRoomValid() {
        // Only the lobby is rejected by name, so EXIT counts as a valid room.
        return activeRoom != null && !activeRoom.isEmpty() && !MultiSessionClient.LOBBY.equals(activeRoom);
    }

    public void setActivityHandler(Handler activityHandler) {
        this.activityHandler = activityHandler;
    }

    /**
     * Operators
     */

    @Override
    public void disconnect() {
        super.disconnect();
        // Stops the heartbeat loop that subclasses start on the internal handler.
        handler.removeMessages(MultiSessionClient.MSG_HEARTBEAT);
    }

    public void setActiveRoom(String roomCode) {
        activeRoom = roomCode;
    }

    public void inviteCandidateToLeave() {
        setActiveRoom(MultiSessionClient.EXIT);
        inviteCandidateToRoom();
    }

    public void sendCandidateToLobby() {
        setActiveRoom(MultiSessionClient.LOBBY);
        inviteCandidateToRoom();
    }

    public void setCurrentCandidateRoom() {
        final String cmd = ".at('currentCandidateRoom')";
        final String fmt = ".set(%1$s)";
        // Writes activeRoom into the document's currentCandidateRoom field.
        jsWrapper.add(getDoc()).add(cmd).add(fmt, activeRoom).execute();
    }

    public void inviteCandidateToRoom() {
        final String cmd = ".at('requestedCandidateRoom')";
        final String fmt = ".set(%1$s)";
        jsWrapper.add(getDoc()).add(cmd).add(fmt, activeRoom).execute();
    }

    /**
     * Clears the candidate's room in the document only when one is set; addRaw is used for the
     * null value, whereas the other writes go through add.
     */
    protected void candidateTimeOut()  {
        if (state.currentCandidateRoom != null && !"null".equals(state.currentCandidateRoom)) {
            final String cmd =  ".at('currentCandidateRoom')";
            final String fmt = ".set(%1$s)";
            jsWrapper.add(getDoc()).add(cmd).addRaw(fmt, "null").execute();
        }
    }

    protected void notifyCandidateIsAbandoned() {
        final String cmd = ".at('isCandidateAbandoned')";
        final String fmt = ".set(%1$s)";
        jsWrapper.add(getDoc()).add(cmd).add(fmt, "true").execute();
    }

    /**
     * Implementation details
     */

    @Override
    protected String getDocumentName() {
        return "logistics:" + interviewCode;
    }

    @JavascriptInterface
    @Override
    public void onOpenResponse(String msg) {
        if (Log.isV) Log.v(getLogTag(), "onOpenResponse: " + msg);

        try {

            JSONObject data = new JSONObject();
            data.put("version", 1);
            data.put("currentCandidateRoom", null);
            data.put("requestedCandidateRoom", null);
            // Creates the document with version 1 only when it is still empty, then loads its
            // contents and subscribes to change events, and the bridge delivers these through
            // onGetDocument() and onChange().
            jsWrapper.add("if(!androidJS.doc.get()) { androidJS.doc.set(%1$s); }", data)
                    .add("fullDoc = androidJS.doc.get(); androidJS.onGetDocument(JSON.stringify(fullDoc));")
                    .add("androidJS.doc.on(\"change\", function(ops) { androidJS.onChange(JSON.stringify(ops)); });")
                    .execute();

            // Default to the lobby when no room has been chosen
            if (activeRoom == null) {
                activeRoom = MultiSessionClient.LOBBY;
            }
        } catch(Exception e) {
            // Any failure while building or sending the script aborts with an unchecked exception.
            throw new RuntimeException("Json creation exception (MSC1)");
        }
    }

    @JavascriptInterface
    public void onGetDocument(String msg) {
        if (Log.isV) Log.v(getLogTag(), "onGet: " + msg);

        try {
            JSONObject data = new JSONObject(msg);
            // A missing room field falls back to null; elsewhere the text "null" is also treated
            // as no room.
            state.currentCandidateRoom = data.optString("currentCandidateRoom", null);
            state.requestedCandidateRoom = data.optString("requestedCandidateRoom", null);
            state.isCandidateAbandoned = data.optBoolean("isCandidateAbandoned", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void onChange(String msg) {
        if (Log.isV) Log.v(getLogTag(), "onChange: " + msg);
        JSONArray data;
        try {
            data = new JSONArray(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Each operation is handled on its own, so a malformed entry is logged and skipped without
        // dropping the rest of the batch.
        for(int i=0; i<data.length(); i++) {
            try {
                handleOperation(data.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first path entry names the changed field, "oi" holds the new value, and "od" holds the
     * old value where one exists.
     */
    private void handleOperation(JSONObject operation) {
        try {
            JSONArray path = operation.getJSONArray("p");
            String pathEntry = path.optString(0);

            if (pathEntry.equals("currentCandidateRoom")) {
                onCurrentCandidateRoomChanged(operation.optString("oi"));
            } else if (pathEntry.equals("requestedCandidateRoom")) {
                onRequestedCandidateRoom(operation.optString("oi"));
            } else if (pathEntry.equals("candidateHeartBeat")) {
                long newValue = operation.optLong("oi");
                // When there is no old value, the Long.MIN_VALUE default makes the heartbeat count
                // as changed.
                long oldValue = operation.optLong("od", Long.MIN_VALUE);
                onCandidateHeartBeat(operation.optLong("oi"), newValue != oldValue);
            } else if (pathEntry.equals("isCandidateAbandoned")) {
                // getBoolean throws when "oi" is missing or not boolean, and the catch below then
                // skips the operation.
                onIsCandidateAbandoned(operation.getBoolean("oi"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onCurrentCandidateRoomChanged(String roomCode) {
        if (Log.isV) Log.v(getLogTag(), "onCurrentCandidateRoomChanged: " + roomCode);
        state.currentCandidateRoom = roomCode;
    }

    public void onRequestedCandidateRoom(String roomCode) {
        if (Log.isV) Log.v(getLogTag(), "onRequestedCandidateRoom: " + roomCode);
        state.requestedCandidateRoom = roomCode;
    }

    public void onCandidateHeartBeat(long newHeartbeat, boolean changed) {
        if (Log.isV) Log.v(getLogTag(), "onCandidateHeartBeat: " + newHeartbeat);
        state.candidateHeartBeat = newHeartbeat;
    }

    public void onIsCandidateAbandoned(boolean isCandidateAbandoned) {
        if (Log.isV) Log.v(getLogTag(), "onIsCandidateAbandoned: " + isCandidateAbandoned);
        state.isCandidateAbandoned = isCandidateAbandoned;
    }

    /**
     * Inner classes
     */

    protected static final class MultiSessionState {
        public String currentCandidateRoom;
        public String requestedCandidateRoom;
        public boolean isCandidateAbandoned;
        public long candidateHeartBeat;
    }
}
