// Stand-in for WebRTC's media track (org.webrtc), part of a native media engine that can't load here.
// A track carries no media; it keeps whether it is enabled.
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    MediaStreamTrack() {
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
