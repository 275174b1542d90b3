// Stand-in for WebRTC's peer connection (org.webrtc), part of a native media engine that can't load
// here. It has no network and sends no media: it keeps the streams and descriptions it is given, writes
// an offer of one media section per kind it sends (a local track) or is asked to receive (the
// OfferToReceive constraints), naming only kind and direction, makes a remote stream of the sections a
// remote description sends, ends ICE gathering at once with no candidates, and reports in its stats what
// the device measures: the microphone's level for a local audio track and, once connected, the round-trip
// time of its candidate pair.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum IceConnectionState { FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum IceTransportsType { RELAY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public IceServer(String uri) {
        }

        public IceServer(String uri, String username, String password) {
        }
    }

    public static class RTCConfiguration {
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public IceTransportsType iceTransportsType;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    // What the device measures: its microphone's level (0-32767) and the round-trip time in ms of a
    // connection. The host that plays the device sets them (LivePages in the tests).
    public static volatile int microphoneLevel;
    public static volatile int roundTripTime;

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        observer.onRenegotiationNeeded();
        return true;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean audio = false;
        boolean video = false;
        for (MediaStream stream : localStreams) {
            audio |= !stream.audioTracks.isEmpty();
            video |= !stream.videoTracks.isEmpty();
        }
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        appendMedia(sdp, "audio", audio, isTrue(constraints, "OfferToReceiveAudio"));
        appendMedia(sdp, "video", video, isTrue(constraints, "OfferToReceiveVideo"));
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    private static boolean isTrue(MediaConstraints constraints, String key) {
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<>(constraints.mandatory);
        pairs.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if (pair.getKey().equals(key)) {
                return "true".equalsIgnoreCase(pair.getValue());
            }
        }
        return false;
    }

    private static void appendMedia(StringBuilder sdp, String kind, boolean send, boolean receive) {
        if (send || receive) {
            sdp.append("m=").append(kind).append("\r\na=")
                    .append(send ? (receive ? "sendrecv" : "sendonly") : "recvonly").append("\r\n");
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        // With no network there are no candidates to find, so gathering ends as soon as it starts.
        if (iceGatheringState == IceGatheringState.NEW) {
            observer.onIceGatheringChange(iceGatheringState = IceGatheringState.GATHERING);
            observer.onIceGatheringChange(iceGatheringState = IceGatheringState.COMPLETE);
        }
    }

    // The far end's stream has a track for each media section it sends (sendonly or sendrecv).
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        MediaStream stream = new MediaStream();
        String kind = "";
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2);
            } else if (line.equals("a=sendonly") || line.equals("a=sendrecv")) {
                if (kind.equals("audio")) {
                    stream.addTrack(new AudioTrack());
                } else {
                    stream.addTrack(new VideoTrack());
                }
            }
        }
        if (!stream.audioTracks.isEmpty() || !stream.videoTracks.isEmpty()) {
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
    }

    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) {
                reports.add(new StatsReport("ssrc", new StatsReport.Value[] {
                        new StatsReport.Value("audioInputLevel", String.valueOf(microphoneLevel))}));
            }
        }
        if (remoteDescription != null) {
            reports.add(new StatsReport("googCandidatePair", new StatsReport.Value[] {
                    new StatsReport.Value("googActiveConnection", "true"),
                    new StatsReport.Value("googRtt", String.valueOf(roundTripTime)),
                    new StatsReport.Value("googTransportType", "udp"),
                    new StatsReport.Value("googLocalCandidateType", "relay")}));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    public void close() {
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    // Nothing native to free.
    public void dispose() {
    }
}
