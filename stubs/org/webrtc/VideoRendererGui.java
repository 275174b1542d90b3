// Stand-in for WebRTC's GL video renderer (org.webrtc), part of a native media engine that can't load
// here. Nothing is drawn, as no frames arrive, so the view is ready at once, no GL thread is started and
// a renderer's place in the view needn't be kept.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {
    public static void setView(GLSurfaceView view, Runnable onReady) {
        onReady.run();
    }

    public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        return new VideoRenderer.Callbacks() {
        };
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
    }

    // Forgets the last frame seen; none is ever seen here.
    public static void reset(VideoRenderer.Callbacks renderer) {
    }
}
