package com.telvorio.api.network;

import android.content.Context;

public interface AppInfo {
    String getApplicationToken();

    String getAppName();

    String getApplicationVersion(Context ctx);

    /**
     * When true, TelvoRioApi logs in again before every request that needs a login.
     */
    boolean doLoginForEachRequest();

    boolean doWaitForNetwork();

    RestClient newRestClientInstance();
}
