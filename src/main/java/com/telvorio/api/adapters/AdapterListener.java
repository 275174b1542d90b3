package com.telvorio.api.adapters;

/**
 * Allows for an activity to transition based on the Adapter's state.
 */
public interface AdapterListener {
    /**
     * Called with an action constant, such as ACTION_SUBMIT or ACTION_ACCEPT_TERMS.
     */
    public void transitionToNextState(String action);
}
