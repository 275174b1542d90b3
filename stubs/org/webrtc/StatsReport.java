// Stand-in for WebRTC's stats report (org.webrtc), part of a native media engine that can't load here.
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String type;
    public final Value[] values;

    public StatsReport(String type, Value[] values) {
        this.type = type;
        this.values = values;
    }
}
