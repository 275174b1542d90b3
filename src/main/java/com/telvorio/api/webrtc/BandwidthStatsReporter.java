package com.telvorio.api.webrtc;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * Class to gather an approximate way to detect stats and signal strength based on bitrate and ping
 * latency.
 */
public class BandwidthStatsReporter implements StatsObserver {
    final PeerConnection peerConnection;
    Timer statsTimer;
    private String lastRttStr = null;
    private String lastBandwidthStr = null;

    public BandwidthStatsReporter(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void start() {
        statsTimer = new Timer(true);
        statsTimer.scheduleAtFixedRate(new BandwidthTimerTask(), 5000, 5000);
    }

    public void stop() {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }

    }

    @Override
    public void onComplete(StatsReport[] reports) {
        String bandwidthStr = null;
        String rttStr = null;
        boolean hasUpdate = false;

        if (reports != null) {
            for (StatsReport report : reports) {

                if (report.type.equals("googCandidatePair")) {
                    Map<String, String> vals = WebRTCUtils.statsReportValuesToMap(report);
                    // Only the active candidate pair's RTT is used; other pairs are skipped.
                    boolean hasRtt = vals.containsKey("googRtt") && vals.containsKey("googActiveConnection");
                    if (hasRtt && "true".equalsIgnoreCase(vals.get("googActiveConnection"))) {
                        rttStr = vals.get("googRtt");
                    }
                } else if (report.type.equals("VideoBwe")) {
                    Map<String, String> vals = WebRTCUtils.statsReportValuesToMap(report);
                    if (vals.containsKey("googAvailableSendBandwidth")) {
                        bandwidthStr = vals.get("googAvailableSendBandwidth");
                    }
                }
            }
        }

        //save our last values because reports may come back blank
        if (rttStr != null) {
            lastRttStr = rttStr;
            hasUpdate = true;
        }

        if (bandwidthStr != null) {
            lastBandwidthStr = bandwidthStr;
            hasUpdate = true;
        } else {
            //no bandwidth value reported: assume it is good enough and rely on ping.
            lastBandwidthStr = "300000";
        }

        // Nothing is reported in a round without a fresh RTT, even if bandwidth changed.
        if (hasUpdate && rttStr != null && lastBandwidthStr != null) {
            int latency = Integer.valueOf(lastRttStr);
            int bandwidth = Integer.valueOf(lastBandwidthStr);
            double signalStrengthPercent = getSignalStrength(latency, bandwidth);
            // Bars at 75, 50 and 25 percent. For example, RTT 200 gives 60 and 150000 bps gives
            // 50; the min is 50, so 2 bars.
            int barsToShow = signalStrengthPercent >= 75 ? 3 : signalStrengthPercent >= 50 ? 2
                    : signalStrengthPercent >= 25 ? 1 : 0;
            peerConnection.onNetworkStatsRefreshed(barsToShow, signalStrengthPercent, latency, bandwidth);
        }
    }


    /*
     * Any RTT above 500ms counts as no signal; below that the strength falls as RTT grows.
     * Bandwidth at or above 300 Kbps counts as full strength; below that it diminishes.
     * The weaker of the two determines the signal strength.
     */
    double getSignalStrength(int rtt, int bandwidth) {
        double rttMax = 500;
        double bandwidthMax = 300000;
        double rttStrength;
        if (rtt > rttMax) {
            rttStrength = 0;
        } else {
            rttStrength = 100 * (1 - (rtt / rttMax));
        }
        double bandwidthStrength;
        if (bandwidth >= bandwidthMax) {
            bandwidthStrength = 100;
        } else {
            bandwidthStrength = 100 * (bandwidth / bandwidthMax);
        }
        return Math.min(rttStrength, bandwidthStrength);
    }

    public class BandwidthTimerTask extends TimerTask {
        @Override
        public void run() {
            peerConnection.requestStats(BandwidthStatsReporter.this);
        }
    }
}
