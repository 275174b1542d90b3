// Stand-in for WebRTC's video renderer (org.webrtc), part of a native media engine that can't load
// here. No frames are delivered to the callbacks it is given.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
