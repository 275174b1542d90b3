// Stand-in for React Native's Promise (com.facebook.react.bridge): the answer to a JavaScript call,
// implemented by the host.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
