// Stand-in for WebRTC's peer connection (org.webrtc), part of a native media engine that can't load
// here. It has no network and sends no media: it keeps the streams and descriptions it is given, writes
// an offer SDP from its local tracks and the OfferToReceive constraints, makes remote streams from the
// media sections a remote description sends (named by its msid lines), ends ICE gathering at once with
// no candidates, and reports one plain "ssrc" stats entry per track.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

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
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public IceTransportsType iceTransportsType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final long sessionId = System.nanoTime();
    private int sdpVersion;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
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
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++sdpVersion)
                + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        appendMedia(sdp, "audio", "111 opus/48000/2", isTrue(constraints, "OfferToReceiveAudio"));
        appendMedia(sdp, "video", "100 VP8/90000", isTrue(constraints, "OfferToReceiveVideo"));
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

    // One media section per kind, with an msid line for each local track of that kind.
    private void appendMedia(StringBuilder sdp, String kind, String codec, boolean receive) {
        StringBuilder msids = new StringBuilder();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                msids.append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
        }
        boolean send = msids.length() > 0;
        if (!send && !receive) {
            return;
        }
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(codec, 0, codec.indexOf(' '))
                .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(kind)
                .append(send ? (receive ? "\r\na=sendrecv" : "\r\na=sendonly") : "\r\na=recvonly")
                .append("\r\na=rtpmap:").append(codec).append("\r\n").append(msids);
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

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        for (MediaStream stream : addRemoteStreams(sdp.description)) {
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
    }

    // Each media section the far end sends (not recvonly or inactive) gives a track; "a=msid:" or
    // "a=ssrc:... msid:" names its stream and track. Streams already known are left as they are.
    private List<MediaStream> addRemoteStreams(String sdp) {
        List<MediaStream> added = new ArrayList<>();
        String kind = null;
        String msid = null;
        boolean sends = true;
        for (String line : (sdp + "\nm=").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null && sends) {
                    String[] ids = ((msid != null ? msid : "default") + " " + kind).split(" ");
                    MediaStream stream = remoteStreams.get(ids[0]);
                    if (stream == null) {
                        stream = new MediaStream(ids[0]);
                        remoteStreams.put(ids[0], stream);
                        added.add(stream);
                    }
                    if (added.contains(stream) && kind.equals("audio")) {
                        stream.addTrack(new AudioTrack(ids[1]));
                    } else if (added.contains(stream) && kind.equals("video")) {
                        stream.addTrack(new VideoTrack(ids[1]));
                    }
                }
                kind = line.substring(2).split(" ")[0];
                msid = null;
                sends = true;
            } else if (line.startsWith("a=msid:")) {
                msid = line.substring(7);
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                msid = line.substring(line.indexOf(" msid:") + 6);
            } else if (line.equals("a=recvonly") || line.equals("a=inactive")) {
                sends = false;
            }
        }
        return added;
    }

    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<MediaStream> streams = new ArrayList<>(localStreams);
        streams.addAll(remoteStreams.values());
        List<StatsReport> reports = new ArrayList<>();
        for (MediaStream stream : streams) {
            List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack t : tracks) {
                if (track == null || track == t) {
                    reports.add(new StatsReport(t.id(), "ssrc",
                            new StatsReport.Value[] {new StatsReport.Value("googTrackId", t.id())}));
                }
            }
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    public void close() {
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    public void dispose() {
        localStreams.clear();
        remoteStreams.clear();
    }
}
