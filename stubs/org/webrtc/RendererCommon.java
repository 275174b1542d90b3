// Stand-in for WebRTC's renderer settings (org.webrtc), part of a native media engine that can't load here.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }
}
