// Stand-in for React Native's ViewManager (com.facebook.react.uimanager): the type of the view managers
// a package supplies (the modules here supply none).
package com.facebook.react.uimanager;

public abstract class ViewManager<V, C> {
}
