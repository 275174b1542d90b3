// Stand-in for WebRTC's peer connection factory (org.webrtc), part of a native media engine that can't
// load here. It makes the stand-in connections, streams, sources and tracks; no media is captured.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    // Nothing native to set up, so this always succeeds.
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration) {
        return true;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public void dispose() {
    }
}
