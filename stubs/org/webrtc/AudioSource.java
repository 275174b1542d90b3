// Stand-in for WebRTC's audio source (org.webrtc), part of a native media engine that can't load here.
// No microphone is read, so it holds nothing and disposing has nothing to act on.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
