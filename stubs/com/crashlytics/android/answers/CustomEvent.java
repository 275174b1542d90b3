// Stand-in for Crashlytics' Answers custom event (see Answers).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String name) {
        attributes.put("name", name);
    }
}
