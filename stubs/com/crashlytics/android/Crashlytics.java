// Stand-in for Crashlytics (com.crashlytics.android), a crash-report service that can't be had here.
// It writes what it is given to android.util.Log under the tag "Crashlytics"; nothing is sent anywhere.
package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Crashlytics INSTANCE = new Crashlytics();

    public final Answers answers = new Answers();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void log(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        android.util.Log.e(TAG, "exception", throwable);
    }

    public static void setBool(String key, boolean value) {
        log(key + "=" + value);
    }

    public static void setInt(String key, int value) {
        log(key + "=" + value);
    }

    public static void setString(String key, String value) {
        log(key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        log("user=" + identifier);
    }
}
