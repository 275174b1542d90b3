// Stand-in for WebRTC's video source (org.webrtc), part of a native media engine that can't load here.
// No camera frames are read, so stopping, restarting and disposing have nothing to act on.
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }

    public void stop() {
    }

    public void restart() {
    }

    public void dispose() {
    }
}
