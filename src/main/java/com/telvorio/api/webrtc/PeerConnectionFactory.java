/*
 * Keeps the list of live peer connections and the single native WebRTC factory, and decides which
 * connection's video is shown as the active view. createPeerConnection posts a
 * UiThreadPeerConnectionCreator to the JavaScript wrapper's handler and blocks until its run
 * method has built the connection, created the native factory if it was missing and added the
 * connection to the shared synchronized list. makeActive, onStreamAdded, removePeerConnection and
 * the delayed loudest-speaker message choose the active video, and a pinned connection stops the
 * automatic switches. dispose tears down every connection and then the native factory.
 */
package com.telvorio.api.webrtc;

import android.webkit.JavascriptInterface;

import com.telvorio.api.logging.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;

public class PeerConnectionFactory {
    public static final String TAG = "PeerConnectionFactory";

    final ErizoClient erizoClient;
    /**
     * Connections are added on the handler thread in UiThreadPeerConnectionCreator.run while other
     * methods read the list, hence the synchronized wrapper; loops that may run alongside a
     * removal walk a copy instead.
     */
    List<PeerConnection> peerConnections = Collections.synchronizedList(new ArrayList<PeerConnection>());
    /**
     * Created lazily by the first UiThreadPeerConnectionCreator.run and nulled by dispose, so it
     * is null before the first connection and after disposal.
     */
    org.webrtc.PeerConnectionFactory peerConnectionFactory;
    /**
     * While non-null, checkLoudestPeer and onStreamAdded leave the active view alone; it is
     * cleared by activating the same connection again or by removing it.
     */
    PeerConnection pinnedPeerConnection = null;
    /**
     * Remembered so that the delayed message is posted only when the loudest peer changes, not on
     * every check.
     */
    PeerConnection lastLoudestPeer = null;

    public PeerConnectionFactory(ErizoClient erizoClient) {
        this.erizoClient = erizoClient;
    }

    public org.webrtc.PeerConnectionFactory getFactory() {
        return peerConnectionFactory;
    }

    public PeerConnection findPeerConnectionFromInfo(WebRTCUserInfo userInfo) {
        // Matches by reference, not equals, so only the exact WebRTCUserInfo object a connection
        // holds will find it; returns null when nothing matches.
        for(PeerConnection pc : new ArrayList<PeerConnection>(peerConnections)) {
            if (pc.getUserInfo() == userInfo) {
                return pc;
            }
        }
        return null;
    }

    public void onPause() {
        for(PeerConnection pc : peerConnections) {
            pc.onPause();
        }
    }

    public void onResume() {
        for(PeerConnection pc : peerConnections) {
            pc.onResume();
        }
    }

    public void dispose() {
        // Each dispose removes its connection from the list, so a copy is walked.
        for(PeerConnection pc : new ArrayList<PeerConnection>(peerConnections)) {
            pc.dispose();
        }
        peerConnections.clear();
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
    }

    /**
     * True only for a connection that is neither a candidate stream nor the local one, i.e.
     * another remote participant.
     */
    public boolean hasOtherParticipants() {
        for(PeerConnection peerConnection : peerConnections) {
            if (!peerConnection.getUserInfo().isCandidate() &&
                    !peerConnection.isLocal) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCandidateStream() {
        for(PeerConnection peerConnection : peerConnections) {
            if (peerConnection.getUserInfo().isCandidate()) {
                return true;
            }
        }
        return false;
    }

    public void toggleLocalMute() {
        for(PeerConnection peerConnection : peerConnections) {
            if (peerConnection.isLocal) {
                peerConnection.toggleMute();
            }
        }
    }

    /**
     * Boxed so that null can mean there is no local connection; only the first local connection
     * found is asked.
     */
    public Boolean isLocalMuted() {
        for(PeerConnection peerConnection : peerConnections) {
            if (peerConnection.isLocal) {
                return peerConnection.isMuted();
            }
        }
        return null;
    }

    public void setLocalVideoMute(boolean setMute) {
        for(PeerConnection peerConnection : peerConnections) {
            if (peerConnection.isLocal) {
                peerConnection.setVideoMute(setMute);
            }
        }
    }

    public void toggleLocalVideoMute() {
        for (PeerConnection peerConnection : peerConnections) {
            if (peerConnection.isLocal) {
                peerConnection.toggleVideoMute();
            }
        }
    }

    public Boolean isLocalVideoMuted() {
        for(PeerConnection peerConnection : peerConnections) {
            if (peerConnection.isLocal) {
                return peerConnection.isVideoMuted();
            }
        }
        return null;
    }

    public boolean isPinned() {
        return pinnedPeerConnection != null;
    }

    /**
     * Only the first local connection is asked; with no local connection the result is false.
     */
    public boolean isLocalActive() {
        for(PeerConnection peerConnection : peerConnections) {
            if (peerConnection.isLocal) {
                return peerConnection.isActiveVideo();
            }
        }
        return false;
    }

    public boolean isSomeoneActive() {
        for(PeerConnection peerConnection : peerConnections) {
            if (peerConnection.isActiveVideo()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A new stream takes over the active view only while the local preview holds it and nothing is
     * pinned, so remote video replaces the self view but never overrides a pin.
     */
    public void onStreamAdded(PeerConnection peerConnection) {
        if (isLocalActive() && !isPinned()) {
            makeActive(peerConnection, false);
        }
    }

    /**
     * Scans remote connections for the highest audio level; ties keep the earlier one and levels
     * of 0 or below never win. Example: levels 300 and 1500 select the second peer.
     */
    public void checkLoudestPeer() {
        PeerConnection loudestPeer = null;
        int loudestAmount = 0;
        for(PeerConnection peerConnection : new ArrayList<PeerConnection>(peerConnections)) {
            if (!peerConnection.isLocal()) {
                int audioAmount = peerConnection.getAudioLevel();
                if (audioAmount > loudestAmount) {
                    loudestPeer = peerConnection;
                    loudestAmount = audioAmount;
                }
            }
        }
        // A peak of 1000 or less, or any pin, leaves everything unchanged; e.g. a loudest level of
        // 800 posts nothing and does not update lastLoudestPeer.
        if (loudestAmount > 1000 && pinnedPeerConnection == null) {
            boolean isDifferentPeer = lastLoudestPeer != loudestPeer;
            lastLoudestPeer = loudestPeer;
            if (isDifferentPeer) {
                // Dropping any pending message first restarts the 1000 ms delay, so a peer that is
                // overtaken before the delay ends never reaches the handler.
                erizoClient.getHandler().removeMessages(ErizoClient.MSG_LOUDEST_PEER_FOUND);
                erizoClient.getHandler().sendMessageDelayed(erizoClient.getHandler().obtainMessage(ErizoClient.MSG_LOUDEST_PEER_FOUND, loudestPeer), 1000);
            }
        }
    }

    public void refreshActiveRenderer() {
        for(PeerConnection peerConnection : peerConnections) {
            if (peerConnection.isActiveVideo()) {
                peerConnection.refreshActiveRenderer();
            }
        }
    }

    /**
     * Keeps the last connection whose renderer id matches; if none matches it only logs an error.
     */
    public void makeActive(int rendererId, boolean pin) {
        PeerConnection peerConnectionToMakeActive = null;
        for(PeerConnection peerConnection : peerConnections) {
            if (peerConnection.getRendererId() == rendererId) {
                peerConnectionToMakeActive = peerConnection;
            }
        }
        if (peerConnectionToMakeActive != null) {
            makeActive(peerConnectionToMakeActive, pin);
        } else {
            Log.e(TAG, "Cannot activate stream.  Not peer connection available.");
        }
    }

    /**
     * Unless this unpins, the first connection currently showing active video is handed to the
     * target so it can take over from it (null when none is active). If the target is already
     * active the handover is skipped, but it can still be pinned.
     */
    public void makeActive(PeerConnection peerConnection, boolean pin) {
        if (pinnedPeerConnection == peerConnection) {
            // Activating the pinned connection again unpins it.
            pinnedPeerConnection = null;
        } else {
            PeerConnection currentPeerConnection = null;
            // The loop condition stops at the first active connection found.
            for(int i=0; i<peerConnections.size() && currentPeerConnection == null; i++) {
                PeerConnection checkPeerConnection = peerConnections.get(i);
                if (checkPeerConnection.isActiveVideo()) {
                    currentPeerConnection = checkPeerConnection;
                }
            }
            if (currentPeerConnection != peerConnection) {
                peerConnection.makeActive(currentPeerConnection);
            }
            if (pin) {
                pinnedPeerConnection = peerConnection;
            }
        }
    }

    /**
     * Builds one connection on the handler thread; the posting thread waits on waiter until isDone
     * is set.
     */
    public class UiThreadPeerConnectionCreator implements Runnable {
        final Object waiter = new Object();
        final String args;
        PeerConnection peerConnection;
        boolean isDone = false;

        public UiThreadPeerConnectionCreator(String args) {
            this.args = args;
        }
        /**
         * Loops on isDone, so a spurious wakeup or an interrupt just resumes waiting.
         */
        public void waitOnTheWaiter() {
            synchronized (waiter) {
                while (!isDone) {
                    try {
                        waiter.wait();
                    } catch (InterruptedException e) {}
                }
            }
        }

        public PeerConnection getPeerConnection() {
            waitOnTheWaiter();
            return peerConnection;
        }

        @Override
        public void run() {
            try {
                // The args string must be a JSON object holding "config" and "constraints"
                // objects; a missing key or malformed text ends in a RuntimeException.
                JSONObject argsJson = new JSONObject(args);
                JSONObject config = argsJson.getJSONObject("config");
                JSONObject constraintsJson = argsJson.getJSONObject("constraints");
                MediaConstraints constraints = WebRTCUtils.parseConstraints(constraintsJson);
                List<org.webrtc.PeerConnection.IceServer> iceServers = WebRTCUtils.parseIceServers(config);

                org.webrtc.PeerConnection.RTCConfiguration peerConfig = new org.webrtc.PeerConnection.RTCConfiguration(iceServers);
                // All media share one bundled transport, RTCP must be multiplexed, and ICE uses
                // relay (TURN) candidates only.
                peerConfig.bundlePolicy = org.webrtc.PeerConnection.BundlePolicy.MAXBUNDLE;
                peerConfig.rtcpMuxPolicy = org.webrtc.PeerConnection.RtcpMuxPolicy.REQUIRE;
                peerConfig.iceTransportsType = org.webrtc.PeerConnection.IceTransportsType.RELAY;

                if (peerConnectionFactory == null) {
                    peerConnectionFactory = new org.webrtc.PeerConnectionFactory();
                }
                // The wrapper exists before the native connection because it is passed as the
                // observer, and it then receives the native object it observes.
                peerConnection = newPeerConnectionInstance();
                org.webrtc.PeerConnection jniPeerConnection = peerConnectionFactory.createPeerConnection(peerConfig, constraints, peerConnection);
                peerConnection.setPeerConnection(jniPeerConnection);
                peerConnections.add(peerConnection);
            } catch (JSONException e) {
                throw new RuntimeException("Bad format passed in from Erizo.");
            }
            // isDone is set before notifying, so a caller that has not yet reached wait sees it
            // and returns at once.
            isDone = true;
            synchronized (waiter) {
                waiter.notifyAll();
            }
        }
    }

    @JavascriptInterface
    public PeerConnection createPeerConnection(String args){
        if (com.telvorio.api.logging.Log.isV) {
            com.telvorio.api.logging.Log.v(TAG, "createPeerConnection: " + args);
        }

        // Create the connection on the handler's thread and block until it is done.
        UiThreadPeerConnectionCreator creator = new UiThreadPeerConnectionCreator(args);
        // The returned connection is the one built by run; the JavaScript caller is held until
        // then.
        erizoClient.getJsWrapper().getHandler().post(creator);
        return creator.getPeerConnection();
    }

    /**
     * Unpins the removed connection. If nothing then holds the active video, the first remote
     * connection is promoted, or failing that the first remaining one; an empty list leaves
     * nothing to activate.
     */
    public void removePeerConnection(PeerConnection peerConnection) {
        peerConnections.remove(peerConnection);
        if (pinnedPeerConnection == peerConnection) {
            pinnedPeerConnection = null;
        }
        if (!isSomeoneActive()) {
            PeerConnection nextActivePeerConnection = null;
            for(PeerConnection nextPc : peerConnections) {
                if (!nextPc.isLocal()) {
                    nextActivePeerConnection = nextPc;
                    break;
                }
            }
            if (nextActivePeerConnection == null && peerConnections.size() > 0) {
                nextActivePeerConnection = peerConnections.get(0);
            }
            if (nextActivePeerConnection != null) {
                makeActive(nextActivePeerConnection, false);
            }
        }
    }

    /**
     * Overridden by the test factory so connection creation can return the test variant.
     */
    protected PeerConnection newPeerConnectionInstance() {
        return new PeerConnection(this, erizoClient);
    }

    /**
     * Test variant that creates PeerTestConnection instances and holds an AudioStatsReporter
     * supplied from outside.
     */
    public static class PeerTestConnectionFactory extends PeerConnectionFactory {
        public PeerTestConnectionFactory(ErizoClient erizoClient) {
            super(erizoClient);
        }

        AudioStatsReporter localAudioStats;

        public void setLocalAudioStats(AudioStatsReporter localAudioStats) {
            this.localAudioStats = localAudioStats;
        }

        public AudioStatsReporter getLocalAudioStats() {
            return localAudioStats;
        }

        @Override
        protected PeerConnection newPeerConnectionInstance() {
            return new PeerConnection.PeerTestConnection(this, erizoClient);
        }
    }

}
