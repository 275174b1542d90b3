package com.telvorio.api.logging;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Static facade that passes events and user identifiers to every registered framework. Calls made
 * before with() are silently dropped.
 */
public class Analytics {
    public static final String TAG = Analytics.class.getSimpleName();

    private static Analytics instance;

    private Context context;
    private List<AnalyticsFramework> frameworks;

    /**
     * For initializing the Analytics singleton with an analytics framework to be handled.
     *
     * This method can be called more than once to add a new analytics framework.
     *
     * You must call {@link #reset()} to change the context or application.
     */
    public static void with(Context context, AnalyticsFramework framework) {
        // Only the first call's context is kept. Later calls just add frameworks until reset().
        if (instance == null) {
            instance = new Analytics(context.getApplicationContext());
        }
        instance.addFramework(framework);
    }

    /**
     * To reset the Analytics singleton.
     */
    public static void reset() {
        // Also drops every registered framework; the next with() starts with an empty list.
        instance = null;
    }

    /**
     * Log an event to all frameworks
     */
    public static void logEvent(AnalyticsEvent event) {
        if (instance != null) {
            instance.handleEvent(event);
        }
    }

    /**
     * Set the current UUID of the logged in user.
     */
    public static void identify(String uuid) {
        if (instance != null) {
            instance.identifyUser(uuid);
        }
    }

    protected Analytics(Context context) {
        this.context = context;
        frameworks = new ArrayList<>();
    }

    /**
     * Null frameworks are ignored, so with() can take a getInstance result that may be null.
     */
    protected void addFramework(AnalyticsFramework framework) {
        if (framework != null) {
            frameworks.add(framework);
        }
    }

    protected void identifyUser(String uuid) {
        Log.i(TAG, "Log user identifier: " + uuid);
        for (AnalyticsFramework framework : frameworks) {
            framework.handleIdentify(context, uuid);
        }
    }

    protected void handleEvent(AnalyticsEvent event) {
        // An event carrying a "uuid" property also identifies the user before it is forwarded. The
        // value must be a String or the cast throws.
        if (event.getProperties().containsKey(AnalyticsEvent.KEY_UUID)) {
            String uuid = (String) event.getProperties().get(AnalyticsEvent.KEY_UUID);
            identifyUser(uuid);
        }

        Log.i(TAG, "Logging event: " + event);
        for (AnalyticsFramework framework : frameworks) {
            // Each framework receives only the event names it lists in getHandledEvents.
            if (framework.doesHandleEvent(event.getEventName())) {
                framework.handleEvent(context, event);
            }
        }
    }

    public static abstract class AnalyticsFramework {

        protected abstract Set<String> getHandledEvents();

        protected abstract void handleIdentify(Context context, String uuid);

        protected abstract void handleEvent(Context context, AnalyticsEvent event);

        /**
         * A null set means the framework handles no events.
         */
        protected boolean doesHandleEvent(String eventName) {
            Set<String> events = getHandledEvents();
            return events != null ? events.contains(eventName) : false;
        }
    }
}
