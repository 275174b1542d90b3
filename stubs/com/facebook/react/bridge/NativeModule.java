// Stand-in for React Native's NativeModule (com.facebook.react.bridge): a module the host exposes to
// JavaScript under its name; the host calls initialize() once it has the module, and invalidate() when it
// tears the module down.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    void invalidate();
}
