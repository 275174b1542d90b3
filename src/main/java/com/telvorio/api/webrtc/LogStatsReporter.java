/*
 * Runs a roughly ten-second connection test for a WebRTC call and reports the outcome to the UI.
 * start() schedules StatsTimerTask on a daemon Timer, and each tick asks the PeerConnection for
 * stats with this object as observer. onComplete() turns each stats batch into three checks (audio
 * level, tracks present, measured round-trip time) stored in the shared ConnectionRequirements and
 * logs a summary line to the server logger. Once the tick limit is reached, finishConnectionTest()
 * logs the main reason for the result and posts the requirements to the client's activity handler.
 */
package com.telvorio.api.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class LogStatsReporter implements StatsObserver {
    final PeerConnection peerConnection;
    final ErizoClient erizoClient;
    final AudioStatsReporter audioStatsReporter;

    /**
     * Round-trip time in milliseconds from the active candidate pair, or -1 until one is seen; it
     * persists between stats batches.
     */
    int latency;

    public LogStatsReporter(PeerConnection pc, ErizoClient erizo, AudioStatsReporter asr) {
        peerConnection = pc;
        erizoClient = erizo;
        audioStatsReporter = asr;
    }


    Timer statsTimer;

    /**
     * Both the first tick and the period are 1000 ms, so stats are requested at about 1 s through
     * 10 s and the test finishes on the tick near 11 s; start() also resets the results and
     * latency so that a rerun begins clean.
     */
    public void start() {
        statsTimer = new Timer(true);
        statsTimer.scheduleAtFixedRate(new StatsTimerTask(), 1000, 1000);
        connectionRequirements = new ConnectionRequirements();
        latency = -1;
    }
    /**
     * The task cancels itself when it finishes, but the daemon timer thread is released only here.
     */
    public void stop() {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    public int getNumSecondsUntilComplete() {
        return 10;
    }

    public int getThresholdToPassAudioTest() {
        return 5;
    }

    /**
     * Audio tracks are always required, while video tracks are required only when the client is
     * not audio-only.
     */
    public boolean hasValidAudioAndVideo() {
        boolean hasAudioTracks = peerConnection.stream != null && peerConnection.stream.audioTracks != null && peerConnection.stream.audioTracks.size() > 0;
        boolean hasVideoTracks = peerConnection.stream != null && peerConnection.stream.videoTracks != null && peerConnection.stream.videoTracks.size() > 0;

        return (hasAudioTracks) && (hasVideoTracks || erizoClient.isAudioOnly());
    }

    /**
     * iterations counts ticks: values 0 to 9 request stats, and value 10 (with the default limit)
     * finalises the test and cancels the task, so no further ticks do anything.
     */
    public class StatsTimerTask extends TimerTask {
        int iterations = 0;
        @Override
        public void run() {
            if (iterations < getNumSecondsUntilComplete()) {
                peerConnection.requestStats(LogStatsReporter.this);
            }
            else {
                // Runs on the Timer thread, so the result reaches the UI only through the handler
                // message sent at the end of finishConnectionTest().
                finishConnectionTest();
                this.cancel();
            }

            iterations += 1;
        }
    }


    /**
     * Results of the checks, shared between onComplete(), which fills them in, and
     * finishConnectionTest(), which is also handed to the UI as the message object.
     */
    public class ConnectionRequirements {
        public boolean hasValidAudio = false;
        public boolean hasValidTracks = false;
        public boolean hasValidLatency = false;

        public boolean hasLatencyWarning = false;

        public boolean isSuccess() { return hasValidAudio && hasValidTracks && hasValidLatency; }

        public boolean hasWarnings() { return hasLatencyWarning; }

        /**
         * Returns the first failure in priority order: missing tracks or latency, then silent
         * audio, then a latency warning; it returns null when every check passed and there is no
         * warning.
         */
        public String getErrorString(Context context) {
            if (!hasValidTracks || !hasValidLatency) {
                return context.getString(R.string.connection_error);
            }

            if (!hasValidAudio) {
                return context.getString(R.string.liveAudioNoSignal);
            }

            if (hasLatencyWarning) {
                return context.getString(R.string.liveBadConnectionWarning1);
            }

            return null;
        }

        public String getWarningString(Context context) {
            return getErrorString(context);
        }
    }

    ConnectionRequirements connectionRequirements = new ConnectionRequirements();

    @Override
    public void onComplete(StatsReport[] statsReports) {
        int packetsLostAudio = 0;
        int packetsLostVideo = 0;

        int packetsSentAudio = 0;
        int packetsSentVideo = 0;

        String protocol = "";
        String candidateType = "";

        for (StatsReport report : statsReports) {
            // An ssrc report whose codec is VP8 counts as video and any other ssrc report counts
            // as audio; a later report of the same kind overwrites earlier counts instead of
            // adding to them.
            if (report.type.equals("ssrc")) {
                Map<String, String> reportMap = WebRTCUtils.statsReportValuesToMap(report);
                String codecName = reportMap.get("googCodecName");
                boolean isVideoReport = codecName != null ? codecName.equals("VP8") : false;

                if (isVideoReport) {
                    packetsLostVideo = Utils.valueOfIntegerWithDefault(reportMap.get("packetsLost"), -1);
                    packetsSentVideo= Utils.valueOfIntegerWithDefault(reportMap.get("packetsSent"), 0);

                    // A missing packetsLost defaults to -1 and is clamped here to 0, as is any
                    // negative count.
                    packetsLostVideo = packetsLostVideo < 0 ? 0 : packetsLostVideo;
                }
                else {
                    packetsLostAudio = Utils.valueOfIntegerWithDefault(reportMap.get("packetsLost"), -1);
                    packetsSentAudio = Utils.valueOfIntegerWithDefault(reportMap.get("packetsSent"), 0);

                    packetsLostAudio = packetsLostAudio < 0 ? 0 : packetsLostAudio;
                }
            }
            else if (report.type.equals("googCandidatePair")) {
                Map<String, String> reportMap = WebRTCUtils.statsReportValuesToMap(report);
                String activeConnection = reportMap.get("googActiveConnection");
                // Only the active pair supplies latency, protocol and candidate type; if no pair
                // is active in this batch, latency keeps its previous value.
                if (activeConnection.equals("true")) {
                    latency = Integer.valueOf(reportMap.get("googRtt"));
                    protocol = reportMap.get("googTransportType");
                    candidateType = reportMap.get("googLocalCandidateType");
                }
            }
        }


        /// AUDIO TEST

        int maxAmplitudeEver = audioStatsReporter.maxEverAudioLevel();
        // True until the audio check has passed once, so the success line is logged only on the
        // batch where it first passes.
        boolean isFirstTest = !connectionRequirements.hasValidAudio;
        // The threshold is inclusive: a maximum level of 5 passes and 4 fails.
        connectionRequirements.hasValidAudio = maxAmplitudeEver >= getThresholdToPassAudioTest();
        if (isFirstTest && connectionRequirements.hasValidAudio) {
            erizoClient.getServerLogger().log("Audio levels success max level:" + maxAmplitudeEver);
        }


        /// STREAM TEST

        connectionRequirements.hasValidTracks = hasValidAudioAndVideo();

        /// LATENCY TEST

        connectionRequirements.hasValidLatency = latency != -1;
        // A latency of 620 ms counts as valid but raises the warning; 500 ms or less raises no
        // warning.
        connectionRequirements.hasLatencyWarning = latency > 500;

        String logString = "Connection test - protocol:" + protocol + " candidateType:" + candidateType + " latency:" + latency + "msec  lostPackets:" + (packetsLostAudio + packetsLostVideo) + " sentPackets:" + (packetsSentAudio+packetsSentVideo);

        if (Log.isV) Log.v("LogStatsReporter", logString);

        this.erizoClient.getServerLogger().log(logString);
    }

    public void finishConnectionTest() {

        // The log message follows the same priority as getErrorString(), so the server log and the
        // UI text give the same reason.
        if (connectionRequirements.isSuccess()) {
            if (connectionRequirements.hasLatencyWarning) {
                erizoClient.getServerLogger().log("Has latency warning.  Last latency = " + latency);
            }
            erizoClient.getServerLogger().log("Connection test success.");
        }
        else if (!connectionRequirements.hasValidTracks || !connectionRequirements.hasValidLatency) {
            boolean hasAudioTracks = peerConnection.stream != null && peerConnection.stream.audioTracks != null && peerConnection.stream.audioTracks.size() > 0;
            boolean hasVideoTracks = peerConnection.stream != null && peerConnection.stream.videoTracks != null && peerConnection.stream.videoTracks.size() > 0;

            erizoClient.getServerLogger().log("Failed to connect to media server.  hasAudioTracks=" + hasAudioTracks + " hasVideoTracks=" + hasVideoTracks + " latency=" + latency);
        }
        else if (!connectionRequirements.hasValidAudio) {
            int maxAmplitude = audioStatsReporter.maxEverAudioLevel();
            erizoClient.getServerLogger().log("Mic test failed, max level: " + maxAmplitude);
        }
        else {
            erizoClient.getServerLogger().log("Connection test failed.  Reason why?  Unsure.");
        }

        Handler handler = erizoClient.getActivityHandler();
        // arg1 carries 1 for success and 0 for failure, and obj carries the full requirements so
        // that the UI can pick the error text.
        Message msg = handler.obtainMessage(ErizoClient.MSG_CONNECTION_TEST_RESPONSE, connectionRequirements.isSuccess() ? 1 : 0, 0, connectionRequirements);
        handler.sendMessage(msg);
    }
}
