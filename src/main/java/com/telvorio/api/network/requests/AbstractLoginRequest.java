package com.telvorio.api.network.requests;

/**
 * Base for JSON login requests; each is a SessionProvider and is sent at most once.
 */
public abstract class AbstractLoginRequest extends AbstractJsonPostRequest implements SessionProvider {
    public AbstractLoginRequest(String host) {
        super(host);
        // Login requests may only ever be made once.
        setMaxTries(1);
    }
}
