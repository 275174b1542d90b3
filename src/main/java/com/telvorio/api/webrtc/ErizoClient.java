/*
 * Runs a WebRTC call by loading a page into a WebView whose script drives an Erizo room, while
 * Java objects registered as JavaScript interfaces receive room events and supply peer
 * connections. connectToServer stores the server, token, room and TURN servers.
 * connectToCurrentServer then builds the audio helper, the peer connection factory and the event
 * handler, registers them and loads the page. The first real page load injects the script that
 * creates and connects the room. Teardown runs through onRoomDisconnect, which disposes the
 * factory, rebuilds the WebView and camera, and reconnects if a reconnect is pending. Progress
 * reaches the activity as Message codes; an internal handler runs the start countdown and the
 * loudest-speaker checks.
 */
package com.telvorio.api.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvorio.api.javascript.JavascriptWrapper;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.live.TurnServer;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;

public class ErizoClient {
    public static final String TAG = "ErizoClient";

    public static final int CLIENT_MESSAGE_START = 1000;
    /**
     * Message.what codes sent to the activity handler; starting soon, room disconnect, volume
     * changed and loudest peer found are also handled by the internal handler below.
     */
    public static final int MSG_CONNECTION_TEST_RESPONSE = 0;
    public static final int MSG_CAMERA_CONFIGURED = 1;
    public static final int MSG_INTERVIEW_EVENT_STOPPED = 2;
    public static final int MSG_INTERVIEW_EVENT_STARTING_SOON = 3;
    public static final int MSG_INTERVIEW_EVENT_STARTED = 4;
    public static final int MSG_INFO_AVAILABLE = 5;
    public static final int MSG_ROOM_DISCONNECT = 6;
    public static final int MSG_ROOM_CONNECT = 7;
    public static final int MSG_CANDIDATE_JOINED = 8;
    public static final int MSG_CANDIDATE_LEFT = 9;
    public static final int MSG_INTERVIEWER_JOINED = 10;
    public static final int MSG_ALL_INTERVIEWERS_LEFT = 11;
    public static final int MSG_VOLUME_CHANGED = 12;
    public static final int MSG_CONNECTION_SHUTDOWN = 13;
    public static final int MSG_UNRECOVERABLE_ERROR = 14;
    public static final int MSG_CONNECTION_INFO_RECEIVED = 15;
    public static final int MSG_STREAM_VIDEO_MUTED = 16;
    public static final int MSG_LOUDEST_PEER_FOUND = 17;
    public static final int MSG_AUDIO_MUTE_CHANGED = 18;

    /**
     * Static, so it is shared by every instance and the global WebRTC setup in init runs once per
     * process.
     */
    private static boolean factoryStaticInitialized = false;

    WebView webView;
    ErizoEventHandler eventHandler;
    JavascriptWrapper jsWrapper;

    /**
     * Until setActivityHandler replaces it, messages go to this plain Handler, which ignores them.
     * That includes any camera configuration or camera error sent while the constructor runs init.
     */
    Handler activityHandler = new Handler();
    WebRTCUserInfo userInfo;
    final WebRTCAudioHelper audioHelper = new WebRTCAudioHelper();
    /**
     * Makes the page-finished script injection happen once per connection; connectToServer sets it
     * back to true.
     */
    boolean isFirstTime = true;
    boolean isConnectionTest = false;
    boolean isStartedBySelf = false;
    /**
     * Set when connectToServer finds an existing factory; onRoomDisconnect reads it, reconnects
     * and clears it.
     */
    boolean doReconnectAfterDisconnect = false;
    boolean isMuteEnabled = false;
    boolean isVideoMuted = false;
    boolean isAudioOnly = false;
    String videoMutedModifiedBy = "";

    VideoCapturer videoCapturer;
    /**
     * Either 0.75 (portrait, 3:4) or 4/3 (landscape), set by initVideoCapturer.
     */
    double videoCapturerAspectRatio;

    /**
     * nextRoom holds the requested room until connectToCurrentServer moves it into room; room is
     * the value carried by disconnect messages.
     */
    String nextRoom, room, host, server, token;

    ServerLogger serverLogger;
    RendererProvider rendererProvider;
    TurnServer[] turnServers;

    /**
     * Guards peerConnectionFactory only between its disposal in onRoomDisconnect and the
     * loudest-peer check in the internal handler.
     */
    final Object peerConnectionLock = new Object();
    PeerConnectionFactory peerConnectionFactory;

    public WebRTCAudioHelper getAudioHelper() {
        return audioHelper;
    }

    public String getConnectedRoom() {
        return room;
    }

    /**
     * Flips the flag first, so with no factory the flipped flag stands. When a factory exists, its
     * own reported mute state replaces the flag, so the two cannot drift apart.
     */
    public void toggleMute() {
        isMuteEnabled = !isMuteEnabled;
        PeerConnectionFactory factory = getPeerConnectionFactory();
        if (factory != null) {
            factory.toggleLocalMute();
        }

        Boolean localMute = null;
        if (factory != null) {
            localMute = factory.isLocalMuted();
        }
        if (localMute != null) {
            isMuteEnabled = localMute;
        }
    }

    public boolean isInterviewStartedOrStarting() {
        return state == State.STARTED || state == State.STARTING_SOON;
    }

    /**
     * True for both WAITING_TO_START and STOPPED.
     */
    public boolean isWaitingToStart() {
        return !isInterviewStartedOrStarting();
    }

    public boolean isMuted() {
        return isMuteEnabled;
    }

    /**
     * Ignored entirely in audio-only mode. The activity message carries arg1 -1, arg2 1 for muted
     * or 0 for unmuted, and the modifier name as obj.
     */
    public void setVideoMuted(boolean enable, String modifiedBy, boolean signalOthers) {
        if (!isAudioOnly) {
            this.isVideoMuted = enable;
            videoMutedModifiedBy = modifiedBy;
            final PeerConnectionFactory pcf = this.peerConnectionFactory;
            if (pcf != null) {
                pcf.setLocalVideoMute(enable);
            }
            Message msg = getActivityHandler().obtainMessage(MSG_STREAM_VIDEO_MUTED, -1, enable ? 1 : 0, modifiedBy);
            getActivityHandler().sendMessage(msg);
            if (signalOthers) {
                broadcastVideoMute();
            }
        }
    }

    /**
     * Credits the change to the local user and always tells the other participants.
     */
    public void toggleVideoMuted() {
        setVideoMuted(!isVideoMuted, userInfo.getFullName(), true);
    }

    public boolean isVideoMuted() {
        return isVideoMuted;
    }

    public String getVideoMutedModifiedBy() {
        return videoMutedModifiedBy;
    }

    enum State {WAITING_TO_START, STARTING_SOON, STARTED, STOPPED}

    State state = State.WAITING_TO_START;

    /**
     * STARTED and STOPPED notify the activity on every call, even if the state is unchanged, and
     * WAITING_TO_START sends nothing. STARTING_SOON begins the countdown only on a real
     * transition, so repeated calls do not start parallel countdowns.
     */
    public void setState(State state) {
        if (Log.isD) Log.v(TAG, "ErizoClient.setState: " + state);
        boolean isDif = (state != this.state);
        this.state = state;
        switch (state) {
            case STARTED:
                getActivityHandler().sendEmptyMessage(MSG_INTERVIEW_EVENT_STARTED);
                break;
            case STOPPED:
                getActivityHandler().sendEmptyMessage(MSG_INTERVIEW_EVENT_STOPPED);
                break;
            case STARTING_SOON:
                if (isDif) {
                    // Seeds the countdown at 5 on both handlers one second from now; the internal
                    // handler then counts it down each second.
                    getHandler().sendMessageDelayed(getHandler().obtainMessage(MSG_INTERVIEW_EVENT_STARTING_SOON, 5, 0), 1000);
                    getActivityHandler().sendMessageDelayed(getActivityHandler().obtainMessage(MSG_INTERVIEW_EVENT_STARTING_SOON, 5, 0), 1000);
                }
                break;
        }
    }

    /**
     * Long.valueOf throws NumberFormatException for a non-numeric id, and the JSONException catch
     * does not cover it. The cast truncates toward zero, so 3.9 becomes 3 and -0.5 becomes 0.
     */
    public void broadcastBandwidth(String streamId, double signalStrength) {
        try {
            JSONObject object = new JSONObject();
            long streamIdLong = Long.valueOf(streamId);
            object.put("streamId", streamIdLong);
            int signalStrengthInt = (int) signalStrength;
            object.put("signalStrength", signalStrengthInt);
            eventHandler.broadcast("stream-status", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the current mute flag and the local user's name as an application message rather than
     * a room broadcast.
     */
    public void broadcastVideoMute() {
        try {
            JSONObject object = new JSONObject();
            object.put("enable", isVideoMuted());
            object.put("username", userInfo.getFullName());
            eventHandler.sendApplicationMessage("videoMute", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the passed info, not the local userInfo field, and sends nothing when its id is null. A
     * non-numeric id throws NumberFormatException.
     */
    public void broadcastLocalAttributes(WebRTCUserInfo userInfo) {
        if (userInfo.getId() != null) {
            try {
                JSONObject object = new JSONObject();
                long streamIdLong = Long.parseLong(userInfo.getId());
                object.put("streamId", streamIdLong);
                JSONObject userInfoObj = new JSONObject();
                userInfoObj.put("isCandidate", userInfo.isCandidate());
                userInfoObj.put("userFullName", userInfo.getFullName());
                userInfoObj.put("audioMuted", userInfo.isAudioMuted());
                userInfoObj.put("videoMuted", userInfo.isVideoMuted());
                object.put("attributes", userInfoObj);
                eventHandler.broadcast("attributes-updated", object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In the waiting or stopped state, it announces a starting-soon event and records that this
     * client started it, so the end of the countdown sends interviewStarted. Otherwise it asks the
     * activity to disconnect, passing streamId.
     */
    public void startInterview(String streamId) {
        if (isWaitingToStart()) {
            eventHandler.broadcast("interview-event", "interview-starting-soon");
            isStartedBySelf = true;
        } else {
            Message msg = getActivityHandler().obtainMessage(MSG_ROOM_DISCONNECT, streamId);
            getActivityHandler().sendMessage(msg);
        }
    }

    /**
     * Without an event handler, meaning no connection was ever made, it only posts the local
     * room-disconnect messages.
     */
    public void endInterviewForAll() {
        if (eventHandler != null) {
            eventHandler.sendApplicationMessage("interviewStopped");
        } else {
            unconnectedDisconnect();
        }
    }

    public boolean hasCandidateStream() {
        return peerConnectionFactory != null ? peerConnectionFactory.hasCandidateStream() : false;
    }

    /**
     * True if the event handler reports a candidate stream or the factory already holds one.
     */
    public boolean hasCandidateStreamOrIsAvailable() {
        return (eventHandler != null && eventHandler.isCandidateStreamAvailable()) || hasCandidateStream();
    }

    public void onStreamAdded(WebRTCUserInfo info) {
        if (Log.isV) Log.v(TAG, "onStreamAdded: " + info.isCandidate());
        if (info.isCandidate()) {
            getActivityHandler().sendEmptyMessage(MSG_CANDIDATE_JOINED);
        } else {
            getActivityHandler().sendEmptyMessage(MSG_INTERVIEWER_JOINED);
        }
    }

    /**
     * A departing interviewer is reported only when no interviewers remain.
     */
    public void onStreamRemoved(WebRTCUserInfo info, boolean anyInterviewers) {
        if (Log.isV) Log.v(TAG, "onStreamRemoved: " + info.isCandidate());
        if (info.isCandidate()) {
            getActivityHandler().sendEmptyMessage(MSG_CANDIDATE_LEFT);
        } else if (!anyInterviewers) {
            getActivityHandler().sendEmptyMessage(MSG_ALL_INTERVIEWERS_LEFT);
        }
    }

    /**
     * This and getSubscribingUserInfo need connectToCurrentServer to have run, since eventHandler
     * is assigned only there.
     */
    public void notifyGatheringComplete() {
        eventHandler.notifyGatheringComplete();
    }

    public WebRTCUserInfo getSubscribingUserInfo() {
        return eventHandler.getSubscribingUserInfo();
    }

    public void setActivityHandler(Handler activityHandler) {
        this.activityHandler = activityHandler;
    }

    public State getState() {
        return state;
    }

    public ServerLogger getServerLogger() {
        return serverLogger;
    }

    public RendererProvider getRendererProvider() {
        return rendererProvider;
    }

    public JavascriptWrapper getJsWrapper() {
        return jsWrapper;
    }

    public boolean isAudioOnly() {
        return isAudioOnly;
    }

    /**
     * Internal handler for the countdown, internal disconnects and active-speaker updates;
     * JavascriptWrapper is also given this handler.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INTERVIEW_EVENT_STARTING_SOON:
                    // A tick that arrives after the state has left STARTING_SOON does nothing,
                    // which ends the chain. Trace: the activity gets 5 at 1s, 4 at 2s, and so on
                    // down to 0 at 6s. At 6s the internal tick with arg1 0 sends interviewStarted,
                    // but only if this client started the interview.
                    if (getState() == State.STARTING_SOON) {
                        if (msg.arg1 > 0) {
                            sendMessageDelayed(obtainMessage(msg.what, msg.arg1 - 1, msg.arg2), 1000);
                            getActivityHandler().sendMessageDelayed(getActivityHandler().obtainMessage(msg.what, msg.arg1 - 1, msg.arg2), 1000);
                        } else if (isStartedBySelf) {
                            eventHandler.sendApplicationMessage("interviewStarted");
                        }
                    }
                    break;
                case MSG_ROOM_DISCONNECT:
                    // activityLost is false, so the WebView and capturer are rebuilt after
                    // teardown.
                    onRoomDisconnect(false);
                    break;
                case MSG_VOLUME_CHANGED:
                    // Locked because onRoomDisconnect may be disposing and clearing the factory at
                    // the same time.
                    synchronized (peerConnectionLock) {
                        PeerConnectionFactory factory = peerConnectionFactory;
                        if (factory != null) {
                            factory.checkLoudestPeer();
                        }
                    }
                    break;
                case MSG_LOUDEST_PEER_FOUND:
                    PeerConnectionFactory factory = getPeerConnectionFactory();
                    if (factory != null) {
                        // obj must be the PeerConnection that was found to be loudest.
                        factory.makeActive((PeerConnection) msg.obj, false);
                    }
                    break;
            }
        }
    };

    public Handler getHandler() {
        return handler;
    }

    public Handler getActivityHandler() {
        return activityHandler;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    /**
     * Example form: AndroidApp/<manufacturer>-<model>/<app version>.
     */
    public String getUserAgent(Context context) {
        return "AndroidApp/" + Build.MANUFACTURER + "-" + Build.MODEL
                + "/" + TelvoRioApi.getAppInfo().getApplicationVersion(context);
    }

    public WebView getWebView() {
        return webView;
    }

    public boolean isConnectionTest() {
        return isConnectionTest;
    }

    public boolean isCandidate() {
        return userInfo.isCandidate();
    }

    /**
     * The activity gets the error code as arg1 and the Throwable as obj.
     */
    public void onError(Throwable error, int errorCode) {
        if (Log.isE) Log.e(TAG, "ErizoClient.onError: " + error);
        getActivityHandler().sendMessage(getActivityHandler().obtainMessage(MSG_UNRECOVERABLE_ERROR, errorCode, 0, error));
    }

    public ErizoClient(Context context, String host, String userFullName, boolean isCandidate, boolean isConnectionTest, boolean isAudioOnly, ServerLogger serverLogger) {
        this.host = host;
        // The local user starts with both audio and video unmuted.
        userInfo = new WebRTCUserInfo(userFullName, isCandidate, false, false);
        this.isConnectionTest = isConnectionTest;
        this.isAudioOnly = isAudioOnly;
        this.serverLogger = serverLogger;
        init(context);
    }

    /**
     * Throws RuntimeException if the global WebRTC setup fails. Connection tests use their own
     * renderer provider.
     */
    public void init(Context context) {
        if (!factoryStaticInitialized) {
            if (!org.webrtc.PeerConnectionFactory.initializeAndroidGlobals(
                    context, true, true, true)) {
                throw new RuntimeException("Error initializing webrtc peerconnectionfactory.");
            }
            factoryStaticInitialized = true;
        }
        rendererProvider = isConnectionTest ? new RendererProvider.ConnectionTestRendererProvider() : new RendererProvider();
        initWebView(context);
        initVideoCapturer();
    }

    /**
     * Builds the new WebView before destroying the old one. The new view has no JavaScript
     * interfaces until connectToCurrentServer registers them again.
     */
    private void reInit(Context context) {
        WebView oldWebView = webView;
        initWebView(context);
        initVideoCapturer();
        if (oldWebView != null) {
            oldWebView.destroy();
        }
    }

    /**
     * Also rebinds jsWrapper to the new view, so scripts queued later target the current page.
     */
    private void initWebView(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(getUserAgent(context));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (Log.isD) {
                    Log.d(TAG, "console: " + consoleMessage.message() + " at " + consoleMessage.sourceId()
                            + ":" + consoleMessage.lineNumber());
                }
                //return true to prevent the message from being logged to adb.
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (Log.isE) {
                    Log.e(TAG, "JS error: " + errorCode + " in " + failingUrl + ", desc: " + description);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // about:blank loads are ignored. Only the first other page load after a connect
                // triggers script injection.
                boolean blankPageLoaded = url.equals("about:blank");
                if (isFirstTime && !blankPageLoaded) {
                    ErizoClient.this.onPageFinished();
                    isFirstTime = false;
                }
            }
        });
        jsWrapper = new JavascriptWrapper(webView, handler);
    }

    public void onPause() {
        if (peerConnectionFactory != null) {
            peerConnectionFactory.onPause();
        }
    }

    public void onResume() {
        if (peerConnectionFactory != null) {
            peerConnectionFactory.onResume();
        }
    }

    /**
     * When connected, it only asks the page to disconnect the room; the Java-side teardown in
     * onRoomDisconnect is not run here.
     */
    public void disconnect() {
        if (Log.isD) Log.d(TAG, "disconnect");

        if (peerConnectionFactory != null) {
            jsWrapper.add("room.disconnect();").execute();
        } else {
            unconnectedDisconnect();
        }
    }

    private void unconnectedDisconnect() {
        sendRoomDisconnectMessages();
    }

    /**
     * The second message is obtained from the internal handler, but sendMessage retargets it, so
     * it reaches the activity handler.
     */
    public void sendRoomDisconnectMessages() {
        getHandler().sendMessage(getHandler().obtainMessage(MSG_ROOM_DISCONNECT, room));
        getActivityHandler().sendMessage(getHandler().obtainMessage(MSG_ROOM_DISCONNECT, room));
    }

    /**
     * Order matters: the factory is disposed under the lock, audio is closed, and the WebView is
     * rebuilt before any reconnect uses it. If activityLost is true, both rebuild and reconnect
     * are skipped and a pending reconnect flag stays set. The WebView's context must be an
     * Activity for the casts.
     */
    public void onRoomDisconnect(boolean activityLost) {
        if (Log.isD) Log.d(TAG, "onRoomDisconnect");
        synchronized (peerConnectionLock) {
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }
        }
        if (audioHelper.isInitialized()) {
            audioHelper.close((Activity) webView.getContext());
        }
        if (!activityLost) {
            reInit(webView.getContext());
        }
        if (doReconnectAfterDisconnect && !activityLost) {
            connectToCurrentServer();
            doReconnectAfterDisconnect = false;
        }
    }

    /**
     * If already connected, it stores the new target and disconnects, and onRoomDisconnect
     * connects afterwards. turnServers must not be null because the page-finished step iterates
     * it; an empty array yields an empty list.
     */
    public void connectToServer(String server, String token, String room, TurnServer[] turnServers) {
        if (Log.isD) Log.d(TAG, "connectToServer");
        this.isFirstTime = true;
        this.server = server;
        this.token = token;
        this.nextRoom = room;
        this.turnServers = turnServers;
        if (peerConnectionFactory != null) {
            doReconnectAfterDisconnect = true;
            disconnect();
        } else {
            connectToCurrentServer();
        }
    }

    /**
     * Interfaces are registered before loadUrl, because WebView exposes added JavaScript
     * interfaces only from the next page load onward.
     */
    private void connectToCurrentServer() {

        String connectionType = Utils.getNetworkName(webView.getContext());
        getServerLogger().log("Connecting to server using: " + connectionType);

        audioHelper.init((Activity) webView.getContext(), getServerLogger());
        peerConnectionFactory = isConnectionTest ? new PeerConnectionFactory.PeerTestConnectionFactory(this)
                : new PeerConnectionFactory(this);

        eventHandler = isConnectionTest ? new ErizoEventHandler.ErizoConnectionTestEventHandler(this, userInfo) : new ErizoEventHandler(this, userInfo);
        webView.addJavascriptInterface(eventHandler, "erizoHandler");
        webView.addJavascriptInterface(peerConnectionFactory, "AndroidRTCPeerConnectionFactory");

        room = nextRoom;
        nextRoom = null;
        String urlToLoad = host + "/mobile/webrtc/";

        webView.loadUrl(urlToLoad);
    }

    /**
     * Each JSON object fills a %1$s placeholder. For example, token abc gives
     * Erizo.Room({"token":"abc"}), and connect receives {"turnServers":[...]}. The script creates
     * the room, attaches erizoHandler to its events, then connects.
     */
    public void onPageFinished() {
        if (Log.isV) Log.v(TAG, "onPageFinished");
        try {
            final JSONArray jsonTurnServers = getJSONTurnServers();
            final JSONObject jsonServers = new JSONObject().put("turnServers", jsonTurnServers);
            final JSONObject token = new JSONObject().put("token", this.token);
            jsWrapper
                    .add("var room = null;")
                    .add("room = Erizo.Room(%1$s);", token)
                    .add("attachErizoEventsAndroid(room, erizoHandler);")
                    .add("room.connect(%1$s);", jsonServers)
                    .execute();
        } catch (JSONException e) {
            throw new RuntimeException("Bad json creation.  Check code. (1)");
        }
    }

    /**
     * Each server becomes an object with url, username and password keys, in the array's order.
     */
    private JSONArray getJSONTurnServers() throws JSONException {
        List<JSONObject> jsonTurnServers = new ArrayList<>();
        for (TurnServer turnServer : turnServers) {
            JSONObject jsonTurnServer = new JSONObject();
            jsonTurnServer
                    .put("url", turnServer.getUri())
                    .put("username", turnServer.username)
                    .put("password", turnServer.password);
            jsonTurnServers.add(jsonTurnServer);
        }
        return new JSONArray(jsonTurnServers);
    }

    public interface ServerLogger {
        void log(String text);
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    /**
     * Returns null in audio-only mode without touching the field. Otherwise it clears the field
     * and probes up to 16 device names: front before back, index 0 before 1, and orientation 0,
     * 90, 180, 270. The first name that VideoCapturerAndroid.create accepts wins.
     */
    private VideoCapturer initVideoCapturer() {

        if (isAudioOnly) {
            return null;
        }

        if (videoCapturer != null) {
            videoCapturer = null;
        }

        if (Log.isV) Log.v(TAG, "getVideoCapturer");
        VideoCapturer videoCapturer = null;
        outer:
        for (String device : new String[]{"front", "back"}) {
            for (int index : new int[]{0, 1}) {
                for (int orientation : new int[]{0, 90, 180, 270}) {
                    String deviceName = "Camera " + index + ", Facing " + device + ", Orientation " + orientation;
                    VideoCapturer capturer = VideoCapturerAndroid.create(deviceName, new CameraVideoCapturer.CameraEventsHandler() {
                        @Override
                        public void onCameraError(String s) {

                        }

                        @Override
                        public void onCameraFreezed(String s) {

                        }

                        @Override
                        public void onCameraOpening(int i) {

                        }

                        @Override
                        public void onFirstFrameAvailable() {

                        }

                        @Override
                        public void onCameraClosed() {

                        }
                    });
                    if (capturer != null) {
                        if (Log.isV) Log.v(TAG, "Using camera: " + deviceName);
                        Handler handler = getActivityHandler();

                        Resources resources = getWebView().getContext().getResources();
                        Camera.CameraInfo cameraInfo = getCameraInfo(index);
                        // Makes the probed orientation relative to the camera's mounted
                        // orientation and can go negative. For example, 90 minus 270 gives -180,
                        // and -180 % 180 is 0, so it counts as natural portrait; 0 minus 90 gives
                        // -90, which does not.
                        orientation -= cameraInfo.orientation;
                        boolean deviceNaturalPortrait = orientation % 180 == 0;
                        boolean isCurrentPortrait = resources.getConfiguration().orientation
                                == Configuration.ORIENTATION_PORTRAIT;

                        // True when the natural and current orientations agree, both portrait or
                        // both not, which selects 0.75; otherwise 4/3.
                        boolean deviceCurrentPortrait = deviceNaturalPortrait == isCurrentPortrait;
                        videoCapturerAspectRatio = deviceCurrentPortrait ? .75 : 4.0 / 3.0;
                        if (isAspectRatioHandledByActivity()) {
                            // arg1 is the relative orientation, arg2 is 1 for a front camera, and
                            // obj is the boxed aspect ratio.
                            handler.sendMessage(handler.obtainMessage(
                                    MSG_CAMERA_CONFIGURED, orientation, "front".equals(device) ? 1 : 0,
                                    videoCapturerAspectRatio));
                        }
                        serverLogger.log("Camera capture initialized: " + deviceName);
                        videoCapturer = capturer;
                        break outer;
                    }
                }
            }
        }

        // Reported as ERROR_CAMERA_SETUP. During construction this reaches the default activity
        // handler.
        if (videoCapturer == null) {
            onError(new RuntimeException("Failed to open capturer"), Constants.ERROR_CAMERA_SETUP);
        }

        this.videoCapturer = videoCapturer;
        return videoCapturer;
    }

    /**
     * Connection tests handle the aspect ratio themselves, so no camera message is sent to the
     * activity.
     */
    public boolean isAspectRatioHandledByActivity() {
        return !isConnectionTest;
    }

    public double getVideoCapturerAspectRatio() {
        return videoCapturerAspectRatio;
    }

    /**
     * Fills CameraInfo for the camera id equal to the index probed in the device name, using the
     * legacy Camera API.
     */
    private Camera.CameraInfo getCameraInfo(int index) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }
}
