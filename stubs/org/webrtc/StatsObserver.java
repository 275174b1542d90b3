// Stand-in for WebRTC's stats callback (org.webrtc), part of a native media engine that can't load here.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
