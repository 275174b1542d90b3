// Stand-in for WebRTC's audio source (org.webrtc), part of a native media engine that can't load here.
// No microphone is read, so it holds nothing.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
