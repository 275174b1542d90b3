/*
 * Carries a named event and a map of extra properties from callers to Analytics, which passes the
 * same object to each framework that handles the name.
 */
package com.telvorio.api.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * A base class for logged events in our application.  Useful for passing a common type for events
 * across multiple analytics frameworks.
 *
 */
public class AnalyticsEvent {
    /**
     * Analytics.handleEvent looks for this key and identifies the user with its value before
     * dispatching; the value is cast to String.
     */
    public static final String KEY_UUID = "uuid";

    public static final String LOG_IN_EVENT  = "Log In";
    public static final String LOG_OUT_EVENT = "Log Out";

    public static final String INTERVIEW_DOWNLOADED_EVENT = "Interview Downloaded";
    public static final String INTERVIEW_STARTED_EVENT = "Interview Started";
    public static final String INTERVIEW_COMPLETED_EVENT = "Interview Completed";
    public static final String INTERVIEW_ABANDONED_EVENT = "Interview Abandoned";

    private String eventName;
    private Map<String, Object> properties;

    public AnalyticsEvent(String eventName) {
        this.eventName = eventName;
        properties = new HashMap<>();
    }

    /**
     * A repeated key replaces the earlier value; returning this allows chained calls.
     */
    public AnalyticsEvent addProperty(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append(eventName);

        // With no properties only the name is printed; with method=email the result is "Log In
        // {\n\tmethod : email\n}". Lines follow HashMap iteration order, which is not fixed.
        if (properties.size() > 0) {
            b.append(" {\n");
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                b.append("\t");
                b.append(entry.getKey());
                b.append(" : ");
                b.append(entry.getValue());
                b.append("\n");
            }
            b.append("}");
        }

        return b.toString();
    }
}
