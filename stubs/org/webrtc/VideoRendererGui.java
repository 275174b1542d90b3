// Stand-in for WebRTC's GL video renderer (org.webrtc), part of a native media engine that can't load
// here. Each renderer keeps its place in the view (percent of its size) and scaling; nothing is drawn,
// as no frames arrive, so the view is ready at once and no GL thread is started.
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {
    static class Layout implements VideoRenderer.Callbacks {
        int x, y, width, height;
        RendererCommon.ScalingType scalingType;
        boolean mirror;
    }

    public static void setView(GLSurfaceView view, Runnable onReady) {
        onReady.run();
    }

    public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        Layout layout = new Layout();
        update(layout, x, y, width, height, scalingType, mirror);
        return layout;
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        Layout layout = (Layout) renderer;
        layout.x = x;
        layout.y = y;
        layout.width = width;
        layout.height = height;
        layout.scalingType = scalingType;
        layout.mirror = mirror;
    }

    // Forgets the last frame seen; none is ever seen here.
    public static void reset(VideoRenderer.Callbacks renderer) {
    }
}
