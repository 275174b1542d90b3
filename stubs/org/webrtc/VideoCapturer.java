// Stand-in for WebRTC's video capturer (org.webrtc), part of a native media engine that can't load here.
package org.webrtc;

public interface VideoCapturer {
}
