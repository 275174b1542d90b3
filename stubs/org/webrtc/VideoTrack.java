// Stand-in for WebRTC's video track (org.webrtc), part of a native media engine that can't load here.
// No frames reach the renderers attached to it, so it needn't keep them.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack() {
    }

    public void addRenderer(VideoRenderer renderer) {
    }

    public void removeRenderer(VideoRenderer renderer) {
    }

    public void dispose() {
    }
}
