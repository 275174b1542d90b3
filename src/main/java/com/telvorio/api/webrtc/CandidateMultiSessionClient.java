/*
 * Candidate side of a multi-session client. After a session opens without error it runs a
 * heartbeat loop on the handler, where each MSG_HEARTBEAT writes an incremented counter to the
 * document's candidateHeartBeat field through JavaScript and reschedules itself 5 seconds later. A
 * room request moves the candidate only when it is in the lobby or has no room, or when sent to
 * the lobby or told to exit; it then asks the hosting activity to join. Inviting to rooms and
 * timeout handling throw.
 */
package com.telvorio.api.webrtc;

import android.content.Context;
import android.os.Message;
import android.webkit.JavascriptInterface;

public class CandidateMultiSessionClient extends MultiSessionClient {

    public static final String TAG = "CandidateMultiSessionClient";
    /**
     * Pre-incremented before each send, so the first heartbeat writes 1.
     */
    long heartbeat = 0;

    public CandidateMultiSessionClient(Context context, LiveInfo liveInfo, String interviewCode) {
        super(context, liveInfo, interviewCode);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case MSG_HEARTBEAT:
            heartbeat();
            // resend every 5 seconds
            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 5000);
            break;
        }
    }

    /**
     * call JavaScript to do a heartbeat.
     */
    private void heartbeat() {
        String at = ".at('candidateHeartBeat')";
        String set = ".set(%1$s)";
        // For the third beat this builds the document expression followed by
        // ".at('candidateHeartBeat').set(3)".
        jsWrapper.add(getDoc()).add(at).addRaw(set, String.valueOf(++heartbeat)).execute();
    }

    @Override
    @JavascriptInterface
    public void onOpenResponse(String error) {
        super.onOpenResponse(error);
        setCurrentCandidateRoom();

        // This gets the heartbeat going
        handler.removeMessages(MSG_HEARTBEAT);
        if (error == null || error.isEmpty()) {
            handler.sendEmptyMessage(MSG_HEARTBEAT);
        }
    }

    /**
     * a websockets message telling us what room we should be in.
     */
    @Override
    public void onRequestedCandidateRoom(String requestedRoom) {
        super.onRequestedCandidateRoom(requestedRoom);
        boolean inLobby = activeRoom == null || "lobby".equals(activeRoom);
        boolean requestLobby = "lobby".equals(requestedRoom);
        boolean requestExit = "exit".equals(requestedRoom);

        // switch rooms if we're in the lobby or unknown, or if asked to go to the lobby or exit
        if (inLobby || requestLobby || requestExit) {
            activeRoom = state.requestedCandidateRoom;
            // The web view's context must be an AbstractLiveActivity, or this cast throws
            // ClassCastException.
            AbstractLiveActivity activity = (AbstractLiveActivity) webView.getContext();
            activity.joinActiveRoom();
        }
    }

    @Override
    public void inviteCandidateToRoom() {
        throw new RuntimeException("Candidate should not be inviting themselves to rooms");
    }

    @Override
    protected void candidateTimeOut() {
        throw new RuntimeException("Candidate doesn't know if it timed out.");
    }
}
