/*
 * Polls a PeerConnection for WebRTC stats every 200 ms and tracks the latest non-zero input and
 * output audio levels plus the highest level seen. start schedules AudioTimerTask, which requests
 * stats with this object as observer; onComplete processes them and, only when a level changed,
 * reports the louder of the two as a percentage of 32767. stop cancels the timer.
 */
package com.telvorio.api.webrtc;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Class to gather an approximate way to detect stats and changing status regarding the
 * current and maximum audio levels.
 */
public class AudioStatsReporter implements StatsObserver {
    final PeerConnection peerConnection;
    int currentInputAudioLevel;
    int currentOutputAudioLevel;
    int maxEverAudioLevel;
    Timer statsTimer;

    public AudioStatsReporter(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public int getCurrentAudioLevel() {
        return Math.max(currentInputAudioLevel, currentOutputAudioLevel);
    }

    public int maxEverAudioLevel() {
        return maxEverAudioLevel;
    }

    public void start() {
        // A daemon timer, so it does not keep the process alive; each start creates a new timer.
        statsTimer = new Timer(true);
        statsTimer.scheduleAtFixedRate(new AudioTimerTask(), 200, 200);
    }

    public void stop() {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        if (processStats(reports)) {
            // The louder level scaled against 32767, e.g. 16384 gives about 0.5, reported as 50.0.
            double percent = getCurrentAudioLevel() / 32767.0;
            peerConnection.onAudioStatsRefreshed(percent * 100);
        }
    }

    public boolean processStats(StatsReport[] reports) {
        boolean hasChanges = false;

        for (StatsReport report : reports) {
            if (report.type.equals("ssrc")) {
                Map<String, String> vals = WebRTCUtils.statsReportValuesToMap(report);
                String audioInput = vals.get("audioInputLevel");
                String audioOutput = vals.get("audioOutputLevel");
                if (audioInput != null) {
                    int vol = Integer.valueOf(audioInput);
                    // Zero readings are skipped, so a silent report keeps the previous level
                    // instead of dropping to 0.
                    if (vol != 0) {
                        currentInputAudioLevel = vol;
                        hasChanges = true;
                    }
                }

                if (audioOutput != null) {
                    int vol = Integer.valueOf(audioOutput);
                    if (vol != 0) {
                        currentOutputAudioLevel = vol;
                        hasChanges = true;
                    }
                }
            }
        }
        // The running maximum is updated on every report, even when nothing changed.
        maxEverAudioLevel = Math.max(maxEverAudioLevel, Math.max(currentInputAudioLevel, currentOutputAudioLevel));
        return hasChanges;
    }

    public class AudioTimerTask extends TimerTask {
        @Override
        public void run() {
            peerConnection.requestStats(AudioStatsReporter.this);
        }
    }
}
