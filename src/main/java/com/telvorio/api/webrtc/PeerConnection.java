/*
 * Bridges a native WebRTC peer connection to a JavaScript page in a WebView. The page calls the
 * annotated methods to register handler function names, get local media, create offers and set
 * descriptions. Native results and events arrive through the observer methods and are turned into
 * calls of those JS functions. Most native work is posted to the client's handler and runs under
 * peerConnectionLock, and it does nothing while peerConnection is null, so setPeerConnection must
 * come first. Renderer ids, names, volume and signal values go out as handler messages, and close
 * followed by dispose tears everything down and unregisters from the factory.
 */
package com.telvorio.api.webrtc;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.telvorio.api.logging.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.Locale;

/**
 * Acts as both the SDP observer and the connection observer handed to the native peer connection,
 * so each create or set result and each ICE or stream event for this connection returns to the
 * methods below.
 */
public class PeerConnection implements SdpObserver, org.webrtc.PeerConnection.Observer {

  public static final String TAG = "PeerConnection";
  final PeerConnectionFactory peerConnectionFactory;
  final ErizoClient erizoClient;
  /**
   * Guards peerConnection: dispose nulls it under this lock, and every posted task and JS getter
   * re-checks it under the same lock before touching the native object.
   */
  final Object peerConnectionLock = new Object();
  /**
   * These fields hold names of JS functions; triggerCallback and onCreateSuccess turn them into
   * call text run through the client's JS wrapper.
   */
  String onOpenCallback;
  String onSuccessCallback;
  String onFailureCallback;
  String onIceConnectionStateChangeCallback;
  String onIceCandidateCallback;
  String onAddStreamCallback;
  String onRemoveStreamCallback;
  /**
   * Records whether onPause stopped the video source, so the source is stopped at most once per
   * pause and restarted only when it was stopped.
   */
  boolean videoSourceStopped;
  /**
   * Set to true only by getUserMedia; a local connection ignores onAddStream and logs signal
   * changes in onNetworkStatsRefreshed.
   */
  boolean isLocal = false;
  /**
   * Null until the first gathering change, in which case getIceGatheringState returns null.
   */
  org.webrtc.PeerConnection.IceGatheringState iceGatheringState;

  boolean isActiveVideo = false;
  /**
   * close sets isWaitingDisposal before the posted dispose runs; together with isDisposed it makes
   * triggerCallback and onCreateSuccess drop every late callback.
   */
  boolean isWaitingDisposal = false;
  boolean isDisposed = false;

  /**
   * Shared by the local and remote WithCallback setters, so the most recent registration receives
   * the result of whichever description is set next.
   */
  String onDescriptionSetSuccessCallback;
  String onDescriptionSetFailureCallback;

  org.webrtc.PeerConnection peerConnection;
  WebRTCUserInfo userInfo;
  AudioStatsReporter audioStatsReporter;
  MediaStream stream;
  VideoSource videoSource;
  AudioSource audioSource;
  /**
   * Audio enabled state captured by onPause and restored by onResume.
   */
  boolean wasEnabledOnPause = false;
  VideoRenderer renderer;
  VideoRenderer.Callbacks rendererInner;
  /**
   * -1 means no view is assigned; audio mute and network messages are skipped while it is -1.
   */
  int rendererId = -1;
  BandwidthStatsReporter bandwidthStatsReporter;
  /**
   * Default of 4:3, replaced by the capturer's ratio when getUserMedia builds a video track.
   */
  double aspectRatio = 4.0/3;

  /**
   * Last overall signal value, kept so the server log records only changes; it starts at 0, so a
   * first non-zero value is logged.
   */
  int lastSignalOverall;

  public PeerConnection(PeerConnectionFactory peerConnectionFactory, ErizoClient erizoClient) {
    this.peerConnectionFactory = peerConnectionFactory;
    this.erizoClient = erizoClient;
    this.userInfo = erizoClient.getSubscribingUserInfo();
  }

  public WebRTCUserInfo getUserInfo() {
    return userInfo;
  }

  public boolean isLocal() {
    return isLocal;
  }

  /**
   * Replaces the renderer wrapper and the active flag but does not detach the previous renderer
   * from any track, so callers remove the old one first. Null callbacks leave renderer null and
   * attach nothing.
   */
  private void setRenderer(VideoRenderer.Callbacks rendererInner, VideoTrack track, boolean isActiveVideo) {
    this.rendererInner = rendererInner;
    this.renderer = rendererInner != null ? new VideoRenderer(rendererInner) : null;
    this.isActiveVideo = isActiveVideo;

    if (track != null && renderer != null) {
      track.addRenderer(renderer);
    }
  }

  public boolean isActiveVideo() {
    return isActiveVideo;
  }

  /**
   * Requires a stream with at least one audio track, since track 0 is read without checks. The
   * state is re-read after setting it, so the log, userInfo and the broadcast all use what the
   * track reports.
   */
  public void toggleMute() {
    boolean audioEnabled = stream.audioTracks.get(0).enabled();
    stream.audioTracks.get(0).setEnabled(!audioEnabled);
    audioEnabled = stream.audioTracks.get(0).enabled();
    erizoClient.getServerLogger().log("Mute toggled, now = " + (audioEnabled ? "unmuted" : "muted"));
    userInfo.setAudioMuted(!audioEnabled);
    erizoClient.broadcastLocalAttributes(userInfo);

    // Notifies the activity handler directly, with the new muted flag.
    onAudioMuteStatusChanged(!audioEnabled); // manually dispatch
  }

  public boolean isMuted() {
    boolean haveAudio = (stream != null &&
        stream.audioTracks != null &&
        stream.audioTracks.size() >= 1);
    // A missing stream or audio track counts as muted, so onAudioStatsRefreshed then reports a
    // level of 0.
    return haveAudio ? !stream.audioTracks.get(0).enabled() : true;
  }

  /**
   * Does nothing without a video track, and unlike toggleMute it neither updates userInfo nor
   * broadcasts.
   */
  public void setVideoMute(boolean isMuted) {
    if(stream != null &&
            stream.videoTracks != null &&
            stream.videoTracks.size() >= 1) {
      stream.videoTracks.get(0).setEnabled(!isMuted);
      boolean videoEnabled = stream.videoTracks.get(0).enabled();
      erizoClient.getServerLogger().log("Video mute toggled, now = " + (videoEnabled ? "unmuted" : "muted"));
    }
  }

  public void toggleVideoMute() {
    if(stream != null &&
       stream.videoTracks != null &&
       stream.videoTracks.size() >= 1) {
      // Passing the current enabled flag as isMuted flips it: an enabled track gives isMuted true,
      // so setEnabled(false).
      setVideoMute(stream.videoTracks.get(0).enabled());
    }
  }

  public boolean isVideoMuted() {
    boolean haveVideo = (stream != null &&
            stream.videoTracks != null &&
            stream.videoTracks.size() >= 1);
    return haveVideo ? !stream.videoTracks.get(0).enabled() : true;
  }

  public int getAudioLevel() {
    // Returns 0 when no reporter exists, that is before setPeerConnection or after dispose.
    return audioStatsReporter != null ? audioStatsReporter.getCurrentAudioLevel() : 0;
  }

  public int getRendererId() {
    return rendererId;
  }

  /**
   * A muted connection always reports 0: a reported level of 0.7 becomes 0. The same message goes
   * to both the client handler and the activity handler, with rendererId as arg1 even when it is
   * -1.
   */
  public void onAudioStatsRefreshed(double audioLevel) {
    if (isMuted()) {
      audioLevel = 0;
    }

    Handler webRtcHandler = erizoClient.getHandler();
    Message audioMessage = webRtcHandler.obtainMessage(ErizoClient.MSG_VOLUME_CHANGED,
      rendererId, 0, audioLevel); // need activeVideo?

    webRtcHandler.sendMessage(audioMessage);

    Handler activityHandler = erizoClient.getActivityHandler();

    Message audioMessage2 = activityHandler.obtainMessage(ErizoClient.MSG_VOLUME_CHANGED,
      rendererId, 0, audioLevel); // need activeVideo?

    activityHandler.sendMessage(audioMessage2);
  }

  /**
   * Logs only for the local connection and only when the overall value changes: the values 3, 3, 2
   * produce log entries for the first 3 and for 2. The value is recorded for every connection
   * before forwarding.
   */
  public void onNetworkStatsRefreshed(int signalOverall, double signalStrength, int rtt, int bandwidth) {
    if (this.isLocal()) {
      if (signalOverall != lastSignalOverall) {
        erizoClient.getServerLogger().log("Signal Strength Change: overall=" + signalOverall + ", strength=" + (int) signalStrength + ", rtt=" + rtt + "ms, bandwidth=" + bandwidth + "bps");
      }
    }
    lastSignalOverall = signalOverall;

    onNetworkStatsRefreshed(signalStrength);
  }

  /**
   * Sends nothing while rendererId is -1. The bandwidth broadcast is limited to the local
   * connection with a known user id, and arg2 carries 1 for the active view and 0 otherwise.
   */
  public void onNetworkStatsRefreshed(double signalStrength) {
    int videoOrSubRendererId = rendererId;
    int activeVideoFlag = isActiveVideo?1:0;

    if (videoOrSubRendererId != -1) {
      Handler activityHandler = erizoClient.getActivityHandler();
      Message networkMessage = activityHandler.obtainMessage(ErizoClient.MSG_CONNECTION_INFO_RECEIVED,
              videoOrSubRendererId, activeVideoFlag, signalStrength);
      activityHandler.sendMessage(networkMessage);

      String userId = userInfo.getId();
      if (this.isLocal() && userId != null) {
        erizoClient.broadcastBandwidth(userId, signalStrength);
      }
    }
  }

  /**
   * Message arg1 is the renderer id and arg2 is 1 for muted, 0 for unmuted.
   */
  public void onAudioMuteStatusChanged(boolean isMuted) {
    int videoOrSubRendererId = rendererId;
    if (videoOrSubRendererId != -1) {
      Handler activityHandler = erizoClient.getActivityHandler();
      Message muteChangedMessage = activityHandler.obtainMessage(ErizoClient.MSG_AUDIO_MUTE_CHANGED,
        videoOrSubRendererId, isMuted ? 1 : 0);
      activityHandler.sendMessage(muteChangedMessage);
    }
  }

  /**
   * Unlike the volume and network senders, this sends even when rendererId is -1. removeUserInfo
   * reuses it with an empty name to clear the label for this view.
   */
  private void sendUserInfo(String fullName) {
    int videoOrSubRendererId = rendererId;
    int activeVideoFlag = isActiveVideo?1:0;

    Handler activityHandler = erizoClient.getActivityHandler();
    Message infoMessage = activityHandler.obtainMessage(ErizoClient.MSG_INFO_AVAILABLE,
            videoOrSubRendererId, activeVideoFlag, fullName);
    activityHandler.sendMessage(infoMessage);
  }

  private void sendUserInfo() {
    sendUserInfo(userInfo.getFullName());
  }
  private void removeUserInfo() {
    sendUserInfo("");
  }

  /**
   * Detaches the current renderer, resets the seen-frame state of its callbacks, then reattaches
   * the track to the active view for the same rendererId and marks it active. Without a video
   * track nothing changes.
   */
  public void refreshActiveRenderer() {
    boolean haveVideoStream = (
        stream != null &&
            stream.videoTracks != null &&
            stream.videoTracks.size() > 0
    );
    RendererProvider rendererProvider = erizoClient.getRendererProvider();
    if (haveVideoStream) {
      VideoTrack videoTrack = stream.videoTracks.get(0);
      videoTrack.removeRenderer(renderer);
      erizoClient.getRendererProvider().setSeenFrameFalse(rendererInner);
      setRenderer(rendererProvider.getActiveView(rendererId), videoTrack, true);
    }
  }

  /**
   * Moves this connection into the active view and other into its sub view. Both renderers are
   * removed and both seen-frame flags reset before either is reattached. Passing this itself does
   * nothing, and a null other is allowed.
   */
  public void makeActive(PeerConnection other) {
    if(this != other) {
      boolean otherHasVideo = (
          other != null &&
              other.stream != null &&
              other.stream.videoTracks.size() > 0
      );
      boolean haveVideo = (
          stream != null &&
              stream.videoTracks != null &&
              stream.videoTracks.size() > 0
      );
      RendererProvider rendererProvider = erizoClient.getRendererProvider();

      if (otherHasVideo) {
        other.stream.videoTracks.get(0).removeRenderer(other.renderer);
      }
      if (haveVideo) {
        stream.videoTracks.get(0).removeRenderer(renderer);
      }

      if (otherHasVideo) {
        rendererProvider.setSeenFrameFalse(other.rendererInner);
      }
      if (haveVideo) {
        rendererProvider.setSeenFrameFalse(rendererInner);
      }

      if (otherHasVideo) {
        other.setRenderer(rendererProvider.getSubView(other.rendererId), other.stream.videoTracks.get(0), false);
      }
      if (haveVideo) {
        setRenderer(rendererProvider.getActiveView(rendererId), stream.videoTracks.get(0), true);
      }
      // Names are resent after the switch so each view's label carries the new active flag;
      // setRenderer has already cleared other's flag when it had video.
      if(other != null && other.stream != null) {
        other.sendUserInfo();
      }
      // This connection is marked active whenever it has a stream, even without video.
      if(stream != null) {
        isActiveVideo = true;
        sendUserInfo();
      }
    }
  }

  /**
   * Saves the audio state before disabling the track so onResume can restore it; video is only
   * disabled.
   */
  public void onPause() {
    if(Log.isV) Log.v(TAG, "onPause");
    if (stream != null) {
      if (stream.audioTracks.size() > 0) {
        wasEnabledOnPause = stream.audioTracks.get(0).enabled();
        stream.audioTracks.get(0).setEnabled(false);
      }
      if (stream.videoTracks.size() > 0) {
        stream.videoTracks.get(0).setEnabled(false);
      }
    }
    if (videoSource != null && !videoSourceStopped) {
      videoSource.stop();
      videoSourceStopped = true;
    }
  }

  /**
   * Restarts the source before re-enabling tracks. Audio returns to its saved state, so a track
   * muted before pausing stays muted, while video is always enabled.
   */
  public void onResume() {
    if(Log.isV) Log.v(TAG, "onResume");
    if (videoSource != null && videoSourceStopped) {
      videoSource.restart();
      videoSourceStopped = false;
    }
    if (stream != null) {
      if (stream.audioTracks.size() > 0)
        stream.audioTracks.get(0).setEnabled(wasEnabledOnPause);
      if (stream.videoTracks.size() > 0)
        stream.videoTracks.get(0).setEnabled(true);
    }
  }

  /**
   * Repeated calls return early. Reporters are stopped and nulled first, then the native
   * connection is closed and disposed under the lock. The sources follow, then the view is
   * released and its label cleared, and last the factory drops this connection.
   */
  public void dispose() {
    if(isDisposed) {
      if(Log.isV) Log.v(TAG, "dispose ignored - already disposed");
      return;
    }

    if(Log.isV) Log.v(TAG, "dispose");
    isDisposed = true;
    isWaitingDisposal = false;

    if (audioStatsReporter != null) {
      audioStatsReporter.stop();
      audioStatsReporter = null;
    }

    if (bandwidthStatsReporter != null) {
      bandwidthStatsReporter.stop();
      bandwidthStatsReporter = null;
    }

    synchronized (peerConnectionLock) {
      if(peerConnection != null) {
        peerConnection.close();
        peerConnection.dispose();
        peerConnection = null;
      }
    }

    if (videoSource != null) {
      videoSource.dispose();
      videoSource = null;
    }

    if (audioSource != null) {
      audioSource.dispose();
      audioSource = null;
    }

    if(rendererId != -1) {
      erizoClient.getRendererProvider().releaseSubView(rendererId);
      removeUserInfo();
    }

    // Seen-frame state is reset only when both a stream and a renderer exist.
    if (stream != null && renderer != null ) {
      erizoClient.getRendererProvider().setSeenFrameFalse(rendererInner);
      renderer = null;
      rendererInner = null;
    }

    peerConnectionFactory.removePeerConnection(this);
  }

  /**
   * The lock keeps a posted task from reading a half-set connection; the audio reporter is started
   * only after the connection is stored.
   */
  public void setPeerConnection(org.webrtc.PeerConnection pc) {
    synchronized (peerConnectionLock) { this.peerConnection = pc; }
    audioStatsReporter = new AudioStatsReporter(this);
    audioStatsReporter.start();
  }
  /**
   * Does nothing when no native connection is set, so a reporter polling after dispose gets no
   * stats.
   */
  public void requestStats(StatsObserver observer) {
    synchronized (peerConnectionLock) {
      if(peerConnection != null) {
        peerConnection.getStats(observer, null);
      }
    }
  }
  /**
   * Drops the call when no handler name is registered or when closing or disposed. Otherwise it
   * places arg into the %1$s slot of the call text and runs it through the JS wrapper.
   */
  private void triggerCallback(String callback, String arg) {
    if(callback == null || isDisposed || isWaitingDisposal) {
      if(Log.isV) {
        Log.v(TAG, "ignoring callback: " + callback);
      }
      return;
    }
    erizoClient.getJsWrapper().add(callback + "(%1$s);", arg).execute();
  }
  private void triggerCallback(String callback, JSONObject arg) {
    if(callback == null || isDisposed || isWaitingDisposal) {
      if(Log.isV) {
        Log.v(TAG, "ignoring callback: " + callback);
      }
      return;
    }
    erizoClient.getJsWrapper().add(callback + "(%1$s);", arg).execute();
  }

  @Override
  public void onCreateSuccess(SessionDescription sdp) {
    if(Log.isV) Log.v(TAG, "onCreateSuccess: " + sdp);
    if(isWaitingDisposal || isDisposed) {
      if(Log.isV) Log.v(TAG, "ignoring on create, disposed");
    }
    if (onSuccessCallback != null && !isDisposed && !isWaitingDisposal) {
      JSONObject json = WebRTCUtils.sessionDescriptionToJson(sdp);
      erizoClient.getJsWrapper().add(onSuccessCallback + "(%1$s);", json).execute();
    }
  }

  @Override
  public void onSetSuccess() {
    if(Log.isV) Log.v(TAG, "onSetSuccess");
    triggerCallback(onDescriptionSetSuccessCallback, "");
  }

  @Override
  public void onCreateFailure(String s) {
    if(Log.isV) Log.v(TAG, "onCreateFailure: " + s);
    triggerCallback(onFailureCallback, s);
  }

  @Override
  public void onSetFailure(String s) {
    if(Log.isV) Log.v(TAG, "onSetFailure: " + s);
    triggerCallback(onDescriptionSetFailureCallback, s);
  }

  @Override
  public void onSignalingChange(org.webrtc.PeerConnection.SignalingState signalingState) {
    if(Log.isV) Log.v(TAG, "onSignalingChange: " + signalingState);
  }

  @Override
  public void onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState iceConnectionState) {
    if(Log.isV) Log.v(TAG, "onIceConnectionChange: " + iceConnectionState);
    if (iceConnectionState == org.webrtc.PeerConnection.IceConnectionState.FAILED) {
      erizoClient.getServerLogger().log("IceConnectionState Failed");
    }
    triggerCallback(onIceConnectionStateChangeCallback, WebRTCUtils.iceConnectionStateToJson(iceConnectionState));
  }

  @Override
  public void onIceConnectionReceivingChange(boolean b) {
    if(Log.isV) Log.v(TAG, "onIceConnectionReceivingChange: " + b);
  }

  @Override
  public void onIceGatheringChange(org.webrtc.PeerConnection.IceGatheringState iceGatheringState) {
    if(Log.isV) Log.v(TAG, "onIceGatheringChange: " + iceGatheringState);
    this.iceGatheringState = iceGatheringState;
    if(iceGatheringState == org.webrtc.PeerConnection.IceGatheringState.COMPLETE) {
      triggerCallback(onIceCandidateCallback, new JSONObject());
      erizoClient.notifyGatheringComplete();
    }
  }

  @Override
  public void onIceCandidate(IceCandidate iceCandidate) {
    if(Log.isV) Log.v(TAG, "onIceCandidate: " + iceCandidate);
    try {
      JSONObject candidateJson = new JSONObject();
      candidateJson.put("candidate", iceCandidate.sdp);
      candidateJson.put("sdpMid", iceCandidate.sdpMid);
      candidateJson.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
      JSONObject json = new JSONObject().put("candidate", candidateJson);
      triggerCallback(onIceCandidateCallback, json);
    } catch (JSONException e) {
      throw new RuntimeException("Bad format passed in from Erizo.");
    }
  }

  @Override
  public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
  }

  @Override
  public void onAddStream(final MediaStream stream) {
    if(Log.isV) Log.e(TAG, "onAddStream");
    if (isLocal) {
      return;
    }

    this.stream = stream;

    erizoClient.getHandler().post(new Runnable() {
      @Override
      public void run() {
        if (Log.isV) {
          Log.v(TAG, "onAddStream: " + stream);
        }

        RendererProvider rendererProvider = erizoClient.getRendererProvider();
        VideoRenderer.Callbacks callbacks = rendererProvider.acquireNextSubView(userInfo.isCandidate());
        VideoTrack track = stream.videoTracks.size() >= 1 ? stream.videoTracks.get(0) : null;
        setRenderer(track != null ? callbacks : null, track, false);
        rendererId = rendererProvider.getIdFor(callbacks);
        sendUserInfo();

        // The factory is notified only after rendererId is set and the name sent.
        peerConnectionFactory.onStreamAdded(PeerConnection.this);
      }
    });

  }

  @Override
  public void onRemoveStream(final MediaStream stream) {
    if(Log.isV) Log.v(TAG, "onRemoveStream: " + stream);
    erizoClient.getHandler().post(new Runnable() {
        @Override
        public void run() {
          erizoClient.getRendererProvider().releaseSubView(rendererId);
          removeUserInfo();
          rendererId = -1;

          if (stream.videoTracks.size() >= 1) {
            stream.videoTracks.get(0).dispose();
          }
        }
    });
  }

  @Override
  public void onDataChannel(DataChannel dataChannel) {
    if(Log.isV) Log.v(TAG, "onDataChannel: " + dataChannel);
  }

  @Override
  public void onRenegotiationNeeded() {
    if(Log.isV) Log.v(TAG, "onRenegotiationNeeded");
    erizoClient.getServerLogger().log("Renegotiation needed");
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void setOnOpenHandler(String handler) {
    if(Log.isV) Log.v(TAG, "setOnOpenHandler: " + handler);
    onOpenCallback = handler;
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void setOnIceCandidateHandler(String handler) {
    if(Log.isV) Log.v(TAG, "setOnIceCandidateHandler: " + handler);
    onIceCandidateCallback = handler;
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void setOnIceConnectionStateChangeHandler(String handler) {
    if(Log.isV) Log.v(TAG, "setOnIceConnectionStateChangeHandler: " + handler);
    onIceConnectionStateChangeCallback = handler;
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void setOnAddStreamHandler(String handler) {
    if(Log.isV) Log.v(TAG, "setOnAddStreamHandler: " + handler);
    onAddStreamCallback = handler;
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void setOnRemoveStreamHandler(String handler) {
    if(Log.isV) Log.v(TAG, "setOnRemoveStreamHandler: " + handler);
    onRemoveStreamCallback = null;
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void getUserMedia() {
    if(Log.isV) Log.v(TAG, "getUserMedia");
    isLocal = true;
    bandwidthStatsReporter = new BandwidthStatsReporter(this);
    bandwidthStatsReporter.start();

    erizoClient.getJsWrapper()
        .getHandler()
        .post(new Runnable() {
          @Override
          public void run() {
            synchronized (peerConnectionLock) {
              if(peerConnection != null) {
                org.webrtc.PeerConnectionFactory factory = peerConnectionFactory.getFactory();
                stream = factory.createLocalMediaStream("ARDAMS");
                MediaConstraints constraints = new MediaConstraints();
                MediaConstraints audioConstraints = new MediaConstraints();

                VideoCapturer capturer = erizoClient.getVideoCapturer();
                boolean localAudioOnly = erizoClient.isAudioOnly();

                if (capturer != null || localAudioOnly) {
                  int selfViewId = erizoClient.getRendererProvider().getSelfViewIdx();
                  // The local stream uses the self view index, so volume and network messages
                  // address that view.
                  PeerConnection.this.rendererId = selfViewId;

                  if (capturer != null) {
                    aspectRatio = erizoClient.getVideoCapturerAspectRatio();
                    videoSource = factory.createVideoSource(capturer, constraints);
                    VideoTrack localVideoTrack = factory.createVideoTrack("live_video_label", videoSource);
                    VideoRenderer.Callbacks callbacks = erizoClient.getRendererProvider().getActiveView(selfViewId);
                    setRenderer(callbacks, localVideoTrack, true);
                    // Track enable states follow the client's current mute flags, so a call joined
                    // while muted starts muted.
                    localVideoTrack.setEnabled(!erizoClient.isVideoMuted());
                    stream.addTrack(localVideoTrack);
                  }
                  sendUserInfo();

                  audioSource = factory.createAudioSource(audioConstraints);
                  AudioTrack localAudioTrack = factory.createAudioTrack("live_audio_label", audioSource);
                  localAudioTrack.setEnabled(!erizoClient.isMuted());
                  stream.addTrack(localAudioTrack);

                  peerConnection.addStream(stream);
                }
              }
            }
          }
        });
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public String getLocalDescription() {
    if(Log.isV) Log.v(TAG, "getLocalDescription");
    String json = null;
    synchronized (peerConnectionLock) {
      if(peerConnection != null) {
        JSONObject obj = WebRTCUtils.sessionDescriptionToJson(peerConnection.getLocalDescription());
        json = WebRTCUtils.jsonToJavascriptString(obj);
      }
    }
    return json;
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public String getRemoteDescription() {
    if(Log.isV) Log.v(TAG, "getRemoteDescription");
    String json = null;
    synchronized (peerConnectionLock) {
      if(peerConnection != null) {
        JSONObject obj = WebRTCUtils.sessionDescriptionToJson(peerConnection.getRemoteDescription());
        json = WebRTCUtils.jsonToJavascriptString(obj);
      }
    }
    return json;
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public String getIceGatheringState() {
    if(Log.isV) Log.v(TAG, "getIceGatheringState: " + iceGatheringState);
    return iceGatheringState != null ? iceGatheringState.name().toLowerCase(Locale.ROOT) : null;
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void createOffer(final String onSuccess, final String onFailure, final String constraints) {
    if(Log.isD) Log.d(TAG, "createOffer: " + onSuccess + ", " + onFailure + ", " + constraints);
    onSuccessCallback = onSuccess;
    onFailureCallback = onFailure;
    erizoClient.getHandler().post(new Runnable() {
      @Override
      public void run() {
        synchronized (peerConnectionLock) {
          if(peerConnection != null) {
            MediaConstraints internalConstrains = WebRTCUtils.parseConstraints(constraints);
            peerConnection.createOffer(PeerConnection.this, internalConstrains);
          }
        }
      }
    });
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void close() {
    if(Log.isV) Log.v(TAG, "close");
    isWaitingDisposal = true;
    erizoClient.getHandler().post(new Runnable() {
      @Override
      public void run() {
        dispose();
      }
    });
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void setLocalDescription(final String json) {
    if(Log.isV) Log.v(TAG, "setLocalDescription: " + json);
    erizoClient.getHandler().post(new Runnable() {
      @Override
      public void run() {
        synchronized (peerConnectionLock) {
          if(peerConnection != null) {
            peerConnection.setLocalDescription(PeerConnection.this, WebRTCUtils.jsonToSessionDescription(json));
          }
        }
      }
    });
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void setLocalDescriptionWithCallback(String onSuccess, String onFailure, final String json) {
    if(Log.isV) Log.v(TAG, "setLocalDescriptionWithCallback: " + onSuccess + ", " + onFailure + ", " + json);
    onDescriptionSetSuccessCallback = onSuccess;
    onDescriptionSetFailureCallback = onFailure;
    erizoClient.getHandler().post(new Runnable() {
      @Override
      public void run() {
        synchronized (peerConnectionLock) {
          if(peerConnection != null) {
            peerConnection.setLocalDescription(PeerConnection.this, WebRTCUtils.jsonToSessionDescription(json));
          }
        }
      }
    });
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void setRemoteDescription(final String json) {
    if(Log.isV) Log.v(TAG, "setRemoteDescription: " + json);
    erizoClient.getHandler().post(new Runnable() {
      @Override
      public void run() {
        synchronized (peerConnectionLock) {
          if(peerConnection != null) {
            peerConnection.setRemoteDescription(PeerConnection.this, WebRTCUtils.jsonToSessionDescription(json));
          }
        }
      }
    });
  }

  @JavascriptInterface
  @SuppressWarnings("unused")
  public void setRemoteDescriptionWithCallback(String onSuccess, String onFailure, final String json) {
    if(Log.isV) Log.v(TAG, "setRemoteDescriptionWithCallback: " + onSuccess + ", " + onFailure + ", " + json);
    onDescriptionSetSuccessCallback = onSuccess;
    onDescriptionSetFailureCallback = onFailure;
    erizoClient.getHandler().post(new Runnable() {
      @Override
      public void run() {
        synchronized (peerConnectionLock) {
          if(peerConnection != null) {
            peerConnection.setRemoteDescription(PeerConnection.this, WebRTCUtils.jsonToSessionDescription(json));
          }
        }
      }
    });
  }

  /**
   * Variant whose remote stream is silenced and logged with stats compared against the local audio
   * reporter shared through its factory.
   */
  public static class PeerTestConnection extends PeerConnection {

    LogStatsReporter logStatsReporter;
    AudioStatsReporter localAudioReporter;

    public PeerTestConnection(PeerConnectionFactory peerConnectionFactory, ErizoClient erizoClient){
      super(peerConnectionFactory, erizoClient);
    }

    public PeerConnectionFactory.PeerTestConnectionFactory getConnectionFactory() {
      // Requires the factory passed at construction to be a PeerTestConnectionFactory, otherwise
      // the cast throws ClassCastException.
      return (PeerConnectionFactory.PeerTestConnectionFactory) peerConnectionFactory;
    }

    @Override
    public void dispose() {
      if(logStatsReporter != null) {
        logStatsReporter.stop();
        logStatsReporter = null;
      }

      super.dispose();
    }

    @Override
    @JavascriptInterface
    @SuppressWarnings("unused")
    public void getUserMedia() {
      // Publishes whatever audio reporter exists after the base call; it is null unless
      // setPeerConnection ran first.
      super.getUserMedia();
      getConnectionFactory().setLocalAudioStats(this.audioStatsReporter);
    }

    @Override
    public void onAddStream(MediaStream stream) {
      if(Log.isV) Log.e(TAG, "onAddStream");
      if (!isLocal()) {
        this.stream = stream;
        //Mute remote feed from speakers
        stream.audioTracks.get(0).setEnabled(false);

        logStatsReporter = new LogStatsReporter(this, erizoClient, getConnectionFactory().getLocalAudioStats());
        logStatsReporter.start();
      }
    }
  }

}
