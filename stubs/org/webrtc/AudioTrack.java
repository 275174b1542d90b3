// Stand-in for WebRTC's audio track (org.webrtc), part of a native media engine that can't load here.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
    }
}
