// Stand-in for WebRTC's video track (org.webrtc), part of a native media engine that can't load here.
// It keeps the renderers attached to it; no frames reach them.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public void dispose() {
        renderers.clear();
    }
}
