/*
 * Declares two callbacks, onLogin and onResetState, for implementers to receive.
 */
package com.telvorio.api.model.evaluator;

public interface LoginWatcher {

    void onLogin();

    void onResetState();

}
