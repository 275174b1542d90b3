/*
 * Connects the Segment analytics library, which is used here only to identify the logged-in user.
 * getInstance caches one instance for prod builds and one for dev/stg builds and creates each on
 * first request. The constructor builds a Segment client that records lifecycle events and screen
 * views and installs it as Segment's global singleton, which handleIdentify reaches through
 * Analytics.with(context).
 */
package com.telvorio.api.logging;

import android.content.Context;
import android.os.Build;

import java.util.Set;

public class SegmentIOFramework extends Analytics.AnalyticsFramework {
    public static final String TAG = SegmentIOFramework.class.getSimpleName();

    public static final String DEV_STG_WRITE_KEY = "YOUR_SEGMENT_DEV_STG_WRITE_KEY";
    public static final String PROD_WRITE_KEY = "YOUR_SEGMENT_PROD_WRITE_KEY";

    /**
     * Each flavor has its own cached instance, so repeated getInstance calls with the same isProd
     * return the same object.
     */
    private static SegmentIOFramework devStgInstance;
    private static SegmentIOFramework prodInstance;

    /**
     * Helper method to get the Segment.io instance for prod or dev/stg.
     *
     * @param isProd    {@code true} if this is a prod build
     * @return the instance, or {@code null} below API 14
     */
    public static SegmentIOFramework getInstance(Context context, boolean isProd) {
        SegmentIOFramework framework = null;

        // Below API 14 the method returns null; Analytics.addFramework ignores a null framework,
        // so passing the result straight to Analytics.with is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (isProd) {
                if (prodInstance == null) {
                    prodInstance = new SegmentIOFramework(context, true);
                }
                framework = prodInstance;
            } else {
                if (devStgInstance == null) {
                    devStgInstance = new SegmentIOFramework(context, false);
                }
                framework = devStgInstance;
            }
        }

        return framework;
    }

    protected SegmentIOFramework(Context context, boolean isProd) {
        // The flavor flag picks which write key the Segment client sends data under.
        String writeKey = isProd ? PROD_WRITE_KEY : DEV_STG_WRITE_KEY;
        com.segment.analytics.Analytics analytics = new com.segment.analytics.Analytics.Builder(
                context, writeKey)
                .trackApplicationLifecycleEvents()
                .recordScreenViews()
                .build();
        // Makes this client the one that Analytics.with(context) returns later in handleIdentify.
        com.segment.analytics.Analytics.setSingletonInstance(analytics);

        Log.i(TAG, "Segment.io initialized for " + ((isProd) ? "Prod" : "Dev/Stg"));
    }

    /**
     * A null set makes doesHandleEvent return false, so Analytics never calls handleEvent on this
     * framework.
     */
    @Override
    protected Set<String> getHandledEvents() {
        // No events are forwarded; only user identification is used
        return null;
    }

    @Override
    protected void handleIdentify(Context context, String uuid) {
        com.segment.analytics.Analytics.with(context).identify(uuid);
    }

    @Override
    public void handleEvent(Context context, AnalyticsEvent event) {

    }
}
