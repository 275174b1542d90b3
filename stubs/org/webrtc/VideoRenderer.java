// Stand-in for WebRTC's video renderer (org.webrtc), part of a native media engine that can't load
// here. It wraps the callbacks it is given; no frames are delivered.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
