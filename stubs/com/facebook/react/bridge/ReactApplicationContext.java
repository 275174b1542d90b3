// Stand-in for React Native's ReactApplicationContext (com.facebook.react.bridge): the Android context
// the modules run in. The host sets the current activity and registers the JavaScript-side objects
// (such as the RCTDeviceEventEmitter that receives events) that getJSModule hands out.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> void setJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
