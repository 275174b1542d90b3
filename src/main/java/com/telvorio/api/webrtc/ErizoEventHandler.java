package com.telvorio.api.webrtc;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.telvorio.api.javascript.JavascriptWrapper;
import com.telvorio.api.logging.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErizoEventHandler {
    public static final String TAG = "ErizoEventHandler";

    ErizoClient erizoClient;  // Handle on main owner class
    protected WebRTCUserInfo userInfo;  // WebRTC info regarding our person
    final List<String> activeStreams = new ArrayList<String>();  // a list of the successfully added streams, in order
    final Queue<String> streamsToAdd = new LinkedList<String>();  // a queue of streams that are waiting to be added
    final Map<String, WebRTCUserInfo> infoMap = new HashMap<String, WebRTCUserInfo>();   // key = stream name / value = user info
    int participantsWaiting = 0;

    // Sync things while we subscribe/publish
    Object subscribeLock = new Object();
    WebRTCUserInfo subscribingUserInfo;  // which person is currently being "worked on(add)"
    boolean isSubscribing = true;  // If we're in the process of subscribing for a user that actually exists, this will be true.
                                   // Its set to false after the user in "subscribingUserInfo" is "worked on"

    public ErizoEventHandler(ErizoClient erizoClient, WebRTCUserInfo userInfo) {
        this.erizoClient = erizoClient;
        this.userInfo = userInfo;
        this.subscribingUserInfo = userInfo;
    }

    public boolean isCandidateStreamAvailable() {
        for (WebRTCUserInfo info : infoMap.values()) {
            if (info.isCandidate()) return true;
        }

        return false;
    }

    public boolean isInterviewerStreamAvailable() {
        for (WebRTCUserInfo info : infoMap.values()) {
            if (!info.isCandidate()) return true;
        }

        return false;
    }

    public WebRTCUserInfo getSubscribingUserInfo() {
        return subscribingUserInfo;
    }

    /**
     * Called once gathering is complete for the stream being subscribed; updates its mute status
     * and moves on to the next stream in the queue.
     */
    public void notifyGatheringComplete() {
        if (Log.isV) Log.v(TAG, "notifyGatheringComplete: " + (subscribingUserInfo!=null ? subscribingUserInfo.getFullName() : null));
        PeerConnection peerConnection;
        PeerConnectionFactory factory = erizoClient.getPeerConnectionFactory();
        peerConnection = factory.findPeerConnectionFromInfo(subscribingUserInfo);
        peerConnection.onAudioMuteStatusChanged(subscribingUserInfo.isAudioMuted());

        synchronized (subscribeLock) {
            isSubscribing = false;
            subscribingUserInfo = null;
            subscribeToNextStream();
        }
    }

    protected void publishStream() {
        JavascriptWrapper jsWrapper = erizoClient.getJsWrapper();

        JSONObject object = new JSONObject();
        try {
            object.put("audio", true);  // always have audio
            object.put("video", !erizoClient.isAudioOnly()); // only use video if we're not audio only

            object.put("local", true);

            JSONObject attributes = new JSONObject();
            attributes.put("isCandidate", userInfo.isCandidate());
            attributes.put("userFullName", userInfo.getFullName());
            attributes.put("audioMuted", erizoClient.isMuted());
            attributes.put("videoMuted", false);
            object.put("attributes", attributes);

        } catch (JSONException e) {
            throw new RuntimeException("Bad json creation.  Check code. (2)");
        }

        jsWrapper.add("_localStream = Erizo.Stream(%1$s);", object);
        jsWrapper.add("room.publish_v2(_localStream, {});");
        jsWrapper.execute();
    }

    @JavascriptInterface
    public void onStreamIdFound(String streamVar, String json) {
        Log.v(TAG, "onStreamIdFound: stream=" + streamVar + "   id=" + json);
    }

    @JavascriptInterface
    public void roomConnected(String connectInfo) {
        if (Log.isV) Log.v(TAG, "roomConnected: " + connectInfo);

        erizoClient.getActivityHandler().sendEmptyMessage(ErizoClient.MSG_ROOM_CONNECT);

        // Then, get the streams waiting and push them to the queue
        JSONObject jsonRoomInfo;
        try {
            jsonRoomInfo = new JSONObject(connectInfo);

            // a) set the interview state
            JSONObject applicationInfo = jsonRoomInfo.getJSONObject("applicationInfo");
            JSONObject interviewState = applicationInfo.getJSONObject("interviewState");
            if (interviewState.optBoolean("running", false)) {
                erizoClient.setState(ErizoClient.State.STARTED);
            }

            // b) set the mute
            if (interviewState.has("mute")) {
                JSONObject muteObj = interviewState.getJSONObject("mute");
                boolean vmute = muteObj.getBoolean("video");
                String changedBy = muteObj.getString("changedBy");
                erizoClient.setVideoMuted(vmute, changedBy, false);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Bad json creation.  Check code. (3a)");
        }

        // Publish our stream
        publishStream();

        try {
            JSONArray streams = jsonRoomInfo.getJSONArray("streams");
            for (int i = 0; i < streams.length(); ++i) {
                JSONObject o = streams.getJSONObject(i);
                String streamVariableName = o.getString("variable");
                String attr = o.getString("attributes");
                addToSubscribeQueue(streamVariableName, attr);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Bad json creation.  Check code. (3b)");
        }

        // Now, queue up the first video.
        subscribeToNextStream();
    }

    @JavascriptInterface
    public void roomDisconnected(String connectInfo) {
        if (Log.isV) Log.v(TAG, "roomDisconnected: " + connectInfo);
        erizoClient.sendRoomDisconnectMessages();
    }

    @JavascriptInterface
    public void streamAdded(String streamInfo) {
        if (Log.isV) Log.v(TAG, "streamAdded: " + streamInfo);

        // pull the friendly name from the attributes, and wait to set "isSubscribing=true" until the stream actually ends up being added.
        try {
            JSONObject jsonStreamInfo = new JSONObject(streamInfo);
            JSONObject o = jsonStreamInfo.getJSONObject("stream");

            String streamVariableName = o.getString("variable");
            String attr = o.getString("attributes");
            addToSubscribeQueue(streamVariableName, attr);
            subscribeToNextStream();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void streamRemoved(String streamInfo) {
        if (Log.isV) Log.v(TAG, "streamRemoved: " + streamInfo);
        try {
            JSONObject jsonStreamInfo = new JSONObject(streamInfo);
            JSONObject o = jsonStreamInfo.getJSONObject("stream");
            String variable = o.getString("variable");

            synchronized (subscribeLock) {
                if (activeStreams.contains(variable)) {
                    activeStreams.remove(variable);
                } else if (streamsToAdd.contains(variable)) {
                    streamsToAdd.remove(variable);
                }

                // If the stream isn't known, fall back to our own user info
                WebRTCUserInfo userInfo = infoMap.get(variable);
                if (userInfo==null) userInfo = this.userInfo;

                infoMap.remove(variable);

                erizoClient.onStreamRemoved(userInfo, this.isInterviewerStreamAvailable());

            } // END:: synchronized
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void streamSubscribed(String streamInfo) {
        if (Log.isV) Log.v(TAG, "streamSubscribed: " + streamInfo);
    }

    @JavascriptInterface
    public void broadcastReceived(String broadcastInfo) {
        if (Log.isV) Log.v(TAG, "broadcastReceived: " + broadcastInfo);
        try {
            JSONObject broadcast = new JSONObject(broadcastInfo);

            JSONObject message = broadcast.getJSONObject("message");  // was contained in broadcast.message
            String name = message.getString("name");
            String value = message.getString("value");

            if ("interview-event".equals(name)) {
                if ("interview-stopped".equals(value)) {
                    erizoClient.setState(ErizoClient.State.STOPPED);
                } else if ("interview-starting-soon".equals(value)) {
                    erizoClient.setState(ErizoClient.State.STARTING_SOON);
                } else if ("interview-started".equals(value)) {
                    erizoClient.setState(ErizoClient.State.STARTED);
                    subscribeToNextStream();
                }
            } else if ("stream-status".equals(name)) {
                JSONObject jo = new JSONObject(value);

                Long streamId = jo.getLong("streamId");
                Double signalStrength = jo.getDouble("signalStrength");
                if (streamId != null && signalStrength != null) {

                    // First, try to find the stream
                    int index = 0;
                    String videoId = String.valueOf(streamId);
                    for (String variable : activeStreams) {
                        if (videoId.equals(variable.split("'")[1])) {
                            // also, get the userInfo, while we're here.
                            WebRTCUserInfo newUserInfo = infoMap.get(variable);
                            PeerConnection peerConnection;
                            PeerConnectionFactory factory = erizoClient.getPeerConnectionFactory();
                            peerConnection = factory.findPeerConnectionFromInfo(newUserInfo);
                            peerConnection.onNetworkStatsRefreshed(signalStrength);
                        }
                        ++index;
                    }
                }
            } else if ("video-mute".equals(name)) {
                JSONObject o = new JSONObject(value);
                boolean vmute = o.getBoolean("enable");
                String changedBy = o.getString("changedBy");
                erizoClient.setVideoMuted(vmute, changedBy, false);
            } else if ("attributes-updated".equals(name)) {
                JSONObject o = new JSONObject(value);
                Long streamId = o.getLong("streamId");
                JSONObject attributes = o.getJSONObject("attributes");
                Boolean audioMuted = attributes.getBoolean("audioMuted");
                if (streamId != null && audioMuted != null) {

                    WebRTCUserInfo userInfo=null;

                    // First, find the WebRTC user in the list of map
                    String videoId = String.valueOf(streamId);
                    for (WebRTCUserInfo i : infoMap.values()) {
                        if (videoId.equals(i.getId())) {
                            userInfo = i;
                            userInfo.setAudioMuted(audioMuted);
                            break;
                        }
                    }

                    if (userInfo!=null) {
                        // Now, try to find their stream
                        int index = 0;
                        for (String variable : activeStreams) {
                            if (videoId.equals(variable.split("'")[1])) {
                                PeerConnection peerConnection;
                                PeerConnectionFactory factory = erizoClient.getPeerConnectionFactory();
                                peerConnection = factory.findPeerConnectionFromInfo(userInfo);
                                peerConnection.onAudioMuteStatusChanged(audioMuted);
                                return;
                            }
                            ++index;
                        }
                    }
                }

            }
        } catch (JSONException e) {
            new RuntimeException("Cannot parse erizo broadcast.");
        }
    }

    @JavascriptInterface
    public void connectionShutdown(String message) {
        if (Log.isV) Log.v(TAG, "connectionShutdown:" + message);

        int shutdownCode = -1;
        String reason = "";
        try {
            JSONObject jo = new JSONObject(message);
            JSONObject shutdownMessage = jo.getJSONObject("applicationInfo");

            shutdownCode = shutdownMessage.getInt("code");
            reason = shutdownMessage.getString("reason");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Handler activityHandler = erizoClient.getActivityHandler();
        activityHandler.sendMessage(activityHandler.obtainMessage(ErizoClient.MSG_CONNECTION_SHUTDOWN, shutdownCode, 0, reason));
    }

    //--------------------------------------------------------------------------------------------
    // INTERNAL/ACTIVITY METHODS -->
    //--------------------------------------------------------------------------------------------
    public void broadcast(String name, JSONObject value) {
        erizoClient.getJsWrapper().add("room.broadcast(%1$s, %2$s);", name, value).execute();
    }

    public void broadcast(String name, String value) {
        erizoClient.getJsWrapper().add("room.broadcast(%1$s, %2$s);", name, value).execute();
    }

    /**
     * Sends application message-type (no "value")
     */
    public void sendApplicationMessage(String name) {
        erizoClient.getJsWrapper().add("room.applicationMessage(%1$s);", name).execute();
    }

    /**
     * Sends application message-type (includes "value")
     */
    public void sendApplicationMessage(String name, JSONObject obj) {
        erizoClient.getJsWrapper().add("room.applicationMessage(%1$s, %2$s);", name, obj).execute();
    }

    private void addToSubscribeQueue(String streamVariableName, String strAttributes) {
        synchronized (subscribeLock) {
            streamsToAdd.add(streamVariableName);

            // Also, update our infoMap
            try {
                String id = streamVariableName.split("'")[1];
                WebRTCUserInfo info = new WebRTCUserInfo(new JSONObject(strAttributes));
                info.setId(id);
                if (!info.isCandidate()) ++participantsWaiting;
                infoMap.put(streamVariableName, info);

                // Notify current handler that a stream was added
                erizoClient.onStreamAdded(info);
            } catch (JSONException e) {
                throw new RuntimeException("Bad json in attributes.  Cannot parse");
            }
        } // END:: synchronized
    }

    private void subscribeToNextStream() {
        synchronized (subscribeLock) {
            if (Log.isV) Log.v(TAG, "subscribeToNextStream");

            // 1) is WS in the right state?
            boolean isStarted = erizoClient.getState() == ErizoClient.State.STARTED;
            boolean isValidParticipantToView = participantsWaiting > 0;  // non-candidate streams are still waiting to be subscribed
            boolean isParticipant = !erizoClient.isCandidate();
            if (!isStarted && !(isParticipant && isValidParticipantToView)) return;

            // 2) is it busy working on it?
            if (isSubscribing || streamsToAdd.size() == 0) {
                return;
            }

            // 3) No...  OK, do something now
            String stream = streamsToAdd.poll();
            subscribingUserInfo = infoMap.get(stream);

            // Before the interview starts, a participant skips candidate streams
            if (!isStarted && isParticipant) {
                int remaining = streamsToAdd.size();
                while (subscribingUserInfo.isCandidate()) {
                    streamsToAdd.add(stream);  // return the candidate stream to the queue
                    if (remaining-- == 0) {
                        // only candidate streams are queued; nothing to subscribe yet
                        subscribingUserInfo = null;
                        return;
                    }
                    stream = streamsToAdd.poll();  // get the new stream
                    subscribingUserInfo = infoMap.get(stream);  // get the userinfo.
                }
            }

            // A non-candidate stream is no longer waiting
            if (!subscribingUserInfo.isCandidate()) --participantsWaiting;

            // Subscribe unless the stream is our own
            erizoClient.getJsWrapper()
                    .addRaw("if (_localStream.getID() != %1$s.getID())", stream)
                    .addRaw("{ room.subscribe_v2(%1$s); erizoHandler.addStreamToJava(\"%1$s\", JSON.stringify(%1$s.getID())); }", stream)
                    .add("else ")
                    .addRaw("{ erizoHandler.noStreamAddedJava(\"%1$s\", JSON.stringify(%1$s.getID())); }", stream)
                    .execute();
        } // END:: synchronized
    }

    /**
     * Called from js once a stream is subscribed; records it as active.
     */
    @JavascriptInterface
    public void addStreamToJava(String stream, String id) {
        isSubscribing = true;  // I'm actively subscribing/observing some stream now
        activeStreams.add(stream);
        subscribingUserInfo.setId(id);

        if (Log.isV) Log.v(TAG, "addStreamToJava: " + (subscribingUserInfo != null ? subscribingUserInfo.getFullName() : null));
    }

    @JavascriptInterface
    public void noStreamAddedJava(String streamVariable, String id) {
        // If you get this, you're getting YOUR OWN stream, still save it to the infoMap.  This will ensure deletion is
        // properly handled!
        subscribingUserInfo.setId(id);
        userInfo.setId(id);
        infoMap.put(streamVariable, userInfo);

        // This is YOUR own stream, just keep going
        subscribeToNextStream();
    }

    public static class ErizoConnectionTestEventHandler extends ErizoEventHandler {

        public ErizoConnectionTestEventHandler(ErizoClient erizoClient, WebRTCUserInfo userInfo) {
            super(erizoClient, userInfo);
        }
        @Override
        @JavascriptInterface
        public void roomConnected(String connectInfo) {
            if (Log.isV) Log.v(TAG, "roomConnected: " + connectInfo);

            publishStream();
        }

        @Override @JavascriptInterface
        public void streamAdded(String streamInfo) {
            if (Log.isV) Log.v(TAG, "streamAdded: " + streamInfo);

            // Subscribe only to our own stream
            try {
                JSONObject jsonStreamInfo = new JSONObject(streamInfo);
                JSONObject o = jsonStreamInfo.getJSONObject("stream");

                String streamVariableName = o.getString("variable");
                subscribingUserInfo = this.userInfo;

                erizoClient.getJsWrapper()
                        .addRaw("if (_localStream.getID() == %1$s.getID()) {", streamVariableName)
                        .addRaw("room.subscribe_v2(%1$s); erizoHandler.addStreamToJava(\"%1$s\", JSON.stringify(%1$s.getID()));", streamVariableName)
                        .add("}")
                        .execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
