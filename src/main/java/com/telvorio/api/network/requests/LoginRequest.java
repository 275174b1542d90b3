/*
 * Logs in with a username and password. The values are stored at construction, and getJson packs
 * them with the app token and version and keepSignedIn set to true. The inherited JSON POST path
 * sends that body to the host's login endpoint.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends AbstractLoginRequest {
    public static final String TAG = "LoginRequest";
    private final String username;
    private final String password;
    private final String appVersion;
    private final String appToken;

    public LoginRequest(Context context, String host, String username, String password) {
        // Version and token are read from TelvoRioApi.getAppInfo() at construction.
        this(host, username, password, TelvoRioApi.getAppInfo().getApplicationVersion(context), TelvoRioApi.getAppInfo().getApplicationToken());
    }

    public LoginRequest(String host, String username, String password, String appVersion, String appToken) {
        super(host);
        this.username = username;
        this.password = password;
        this.appVersion = appVersion;
        this.appToken = appToken;
    }

    @Override
    public String getUrl() {
        // Null when the host is null; otherwise the login endpoint for the scheme, host and port
        // kept by the superclass.
        String host = getHost();
        return host == null ? null : Endpoints.loginUrl(host);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("username", username);
        json.put("password", password);
        json.put("applicationToken", appToken);
        json.put("version", appVersion);
        json.put("keepSignedIn", true);
        return json;
    }

    @Override
    public boolean canReauthenticate() {
        // True lets this request be used to restore a lost session.
        return true;
    }
}
