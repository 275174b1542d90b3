package com.telvorio.api.inject;

import com.telvorio.api.network.TelvoRioApi;

public class ApiProvider extends ObjectProvider<TelvoRioApi> {
    private static TelvoRioApi instance;

    /**
     * Lazily creates one TelvoRioApi on first call; every later call returns that same object.
     */
    public synchronized TelvoRioApi getInstance() {
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    protected TelvoRioApi newInstance() {
        return super.newInstance(TelvoRioApi.class);
    }
}
