package com.telvorio.api.network.requests;

import com.telvorio.api.utils.Endpoints;

public class AutoLoginRequest extends GetRequest implements SessionProvider {
    public AutoLoginRequest(String host, String autoLoginId) {
        super(Endpoints.autoLoginUrl(host, autoLoginId));
        // An auto login request will only ever be made once.
        setMaxTries(1);
    }

    /**
     * Returns false, so this request is never used to restore a lost session.
     */
    @Override
    public boolean canReauthenticate() {
        return false;
    }
}
