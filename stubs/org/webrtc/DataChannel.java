// Stand-in for WebRTC's data channel (org.webrtc), part of a native media engine that can't load here.
// The stand-in opens none; the type is here for the observer.
package org.webrtc;

public class DataChannel {
}
