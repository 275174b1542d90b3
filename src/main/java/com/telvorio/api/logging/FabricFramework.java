/*
 * Sends login and interview events to Fabric Answers and sets the Crashlytics user identifier. The
 * constructor starts Fabric with a Crashlytics kit, so it must run before handleEvent, which
 * reaches Answers through Crashlytics.getInstance(). handleEvent turns an AnalyticsEvent into a
 * LoginEvent or a CustomEvent, copies the remaining properties as custom attributes, and logs the
 * event through the matching Answers call.
 */
package com.telvorio.api.logging;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.AnswersEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An analytics framework for {@link com.crashlytics.android.answers Fabric Answers}.
 *
 * Any additional properties logged with {@link com.telvorio.api.logging.AnalyticsEvent AnalyticsEvent} will be
 * logged as custom attributes in Answers.  For {@link
 * com.telvorio.api.logging.AnalyticsEvent#LOG_IN_EVENT}, the method and success properties are
 * set to the appropriate fields for {@link com.crashlytics.android.answers.LoginEvent} instead.
 *
 */
public class FabricFramework extends Analytics.AnalyticsFramework {
    public static final String TAG = FabricFramework.class.getSimpleName();

    /**
     * Built lazily by getHandledEvents; Analytics.doesHandleEvent checks names against this set,
     * so events whose names are not listed never reach handleEvent.
     */
    private Set<String> handledEvents;

    public FabricFramework(Context context) {
        Fabric.with(context, new Crashlytics());

        Log.i(TAG, "Fabric initialized");
    }

    @Override
    protected Set<String> getHandledEvents() {
        if (handledEvents == null) {
            handledEvents = new HashSet<>();
            handledEvents.add(AnalyticsEvent.INTERVIEW_DOWNLOADED_EVENT);
            handledEvents.add(AnalyticsEvent.INTERVIEW_STARTED_EVENT);
            handledEvents.add(AnalyticsEvent.INTERVIEW_COMPLETED_EVENT);
            handledEvents.add(AnalyticsEvent.INTERVIEW_ABANDONED_EVENT);
            handledEvents.add(AnalyticsEvent.LOG_IN_EVENT);
        }
        return handledEvents;
    }

    @Override
    protected void handleIdentify(Context context, String uuid) {
        Crashlytics.setUserIdentifier(uuid);
    }

    @Override
    public void handleEvent(Context context, AnalyticsEvent event) {
        // The uuid property is always skipped as an attribute, because Analytics already passes it
        // to handleIdentify before dispatching.
        Set<String> keysToIgnore = new HashSet<String>();
        keysToIgnore.add(AnalyticsEvent.KEY_UUID);

        AnswersEvent answersEvent;
        if (AnalyticsEvent.LOG_IN_EVENT.equals(event.getEventName())) {
            LoginEvent loginEvent = new LoginEvent();
            // The "method" value is cast to String and "success" to Boolean, so another type here
            // throws ClassCastException; keys consumed this way are added to keysToIgnore so they
            // are not sent twice.
            if (event.getProperties().containsKey("method")) {
                loginEvent.putMethod((String) event.getProperties().get("method"));
                keysToIgnore.add("method");
            }
            if (event.getProperties().containsKey("success")) {
                loginEvent.putSuccess((Boolean) event.getProperties().get("success"));
                keysToIgnore.add("success");
            }
            answersEvent = loginEvent;
        } else {
            answersEvent = new CustomEvent(event.getEventName());
        }

        // Log all extra params as custom attributes
        for (Map.Entry<String, Object> entry : event.getProperties().entrySet()) {
            // Strings and Numbers keep their type, other objects are sent as their toString text,
            // and null values are dropped. For example, a Log In event with uuid, method=email and
            // count=3 sends method to the LoginEvent and count as a Number attribute.
            if (!keysToIgnore.contains(entry.getKey())) {
                if (entry.getValue() instanceof String) {
                    answersEvent.putCustomAttribute(entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() instanceof Number) {
                    answersEvent.putCustomAttribute(entry.getKey(), (Number) entry.getValue());
                } else if (entry.getValue() != null) {
                    answersEvent.putCustomAttribute(entry.getKey(), entry.getValue().toString());
                }
            }
        }

        // Only supports log in and custom events
        if (answersEvent instanceof LoginEvent) {
            Crashlytics.getInstance().answers.logLogin((LoginEvent) answersEvent);
        } else if (answersEvent instanceof CustomEvent) {
            Crashlytics.getInstance().answers.logCustom((CustomEvent) answersEvent);
        }
    }
}
