package com.telvorio.api.logging;

import com.crashlytics.android.Crashlytics;
import com.telvorio.api.BuildConfig;

/**
 * The app's log: android.util.Log behind level flags (isV..isE, checked by callers before they build a
 * message) and topic flags for chatty areas (doCS, doNQ, doK, doNP, doJ, doBC). Once
 * USE_CRASHLYTICS_LOGS is set, each message is also added to Crashlytics' log.
 */
public final class Log {
    public static boolean isV = BuildConfig.DEBUG;
    public static boolean isD = BuildConfig.DEBUG;
    public static boolean isI = true;
    public static boolean isW = true;
    public static boolean isE = true;

    /** Change sets of the JSONifiable maps and arrays. */
    public static boolean doCS = false;
    /** Network queue. */
    public static boolean doNQ = false;
    /** Unhandled JSON keys. */
    public static boolean doK = false;
    /** Network progress. */
    public static boolean doNP = false;
    /** JSON parse results. */
    public static boolean doJ = false;
    /** Broadcasts. */
    public static boolean doBC = false;
    /** JSON keys skipped while saving. */
    public static boolean JSON_SUCCESS = false;

    public static boolean USE_CRASHLYTICS_LOGS = false;

    private Log() {
    }

    public static void v(String tag, String msg) { v(tag, msg, null); }
    public static void d(String tag, String msg) { d(tag, msg, null); }
    public static void i(String tag, String msg) { i(tag, msg, null); }
    public static void w(String tag, String msg) { w(tag, msg, null); }
    public static void e(String tag, String msg) { e(tag, msg, null); }

    public static void v(String tag, String msg, Throwable tr) { log(android.util.Log.VERBOSE, tag, msg, tr); }
    public static void d(String tag, String msg, Throwable tr) { log(android.util.Log.DEBUG, tag, msg, tr); }
    public static void i(String tag, String msg, Throwable tr) { log(android.util.Log.INFO, tag, msg, tr); }
    public static void w(String tag, String msg, Throwable tr) { log(android.util.Log.WARN, tag, msg, tr); }
    public static void e(String tag, String msg, Throwable tr) { log(android.util.Log.ERROR, tag, msg, tr); }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        String text = tr == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(tr);
        android.util.Log.println(priority, tag, text);
        if (USE_CRASHLYTICS_LOGS)
            Crashlytics.log(tag + ": " + text);
    }
}
