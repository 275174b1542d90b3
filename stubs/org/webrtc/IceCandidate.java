// Stand-in for WebRTC's ICE candidate (org.webrtc), part of a native media engine that can't load here.
// The stand-in has no network, so it gathers none; the type is here for the observer.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
