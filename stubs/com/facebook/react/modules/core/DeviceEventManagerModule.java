// Stand-in for React Native's DeviceEventManagerModule (com.facebook.react.modules.core): holds the
// RCTDeviceEventEmitter type. The host registers an emitter with
// ReactApplicationContext.setJSModule(RCTDeviceEventEmitter.class, ...); emit delivers to it.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
