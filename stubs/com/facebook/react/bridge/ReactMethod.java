// Stand-in for React Native's ReactMethod (com.facebook.react.bridge): marks the module methods that
// JavaScript may call; kept at run time so the host can find them.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
