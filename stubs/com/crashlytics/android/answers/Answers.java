// Stand-in for Crashlytics' Answers (analytics events), which can't be had here: it logs each event.
package com.crashlytics.android.answers;

public class Answers {
    public void logLogin(LoginEvent event) {
        android.util.Log.d("Answers", "login " + event);
    }

    public void logCustom(CustomEvent event) {
        android.util.Log.d("Answers", "custom " + event);
    }
}
