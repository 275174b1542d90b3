// Stand-in for WebRTC's session-description callbacks (org.webrtc), part of a native media engine that
// can't load here.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
