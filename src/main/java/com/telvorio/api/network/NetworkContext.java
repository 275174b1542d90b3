/*
 * Holds one process-wide context behind static setInstance/getInstance; the constructor calls the
 * subclass's reset() before that subclass's constructor body runs.
 */
package com.telvorio.api.network;

public abstract class NetworkContext {

    private static NetworkContext instance;

    public static void setInstance( NetworkContext instance ) {
        NetworkContext.instance = instance;
    }

    public static NetworkContext getInstance() {
        return NetworkContext.instance;
    }


    protected NetworkContext() {
        reset();
    }

    public abstract String getCsrfToken();
    public abstract void reset();
}
