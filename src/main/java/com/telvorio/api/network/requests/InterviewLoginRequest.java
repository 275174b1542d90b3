/*
 * Logs in with an interview code. The three constructors chain to the last, which stores the code
 * with the app version and token. getJson turns these into the body that the inherited JSON POST
 * path sends to the host's login endpoint. Being a login request, it is tried once and its body is
 * not logged.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class InterviewLoginRequest extends AbstractLoginRequest {
    public static final String TAG = "InterviewLoginRequest";
    private final String interviewCode;
    private final String appVersion;
    private final String appToken;

    /**
     * Version and token come from TelvoRioApi.getAppInfo(), read at construction.
     */
    public InterviewLoginRequest(String host, String interviewCode, Context context) {
        this(host, interviewCode, TelvoRioApi.getAppInfo(), context);
    }

    public InterviewLoginRequest(String host, String interviewCode, AppInfo appInfo, Context context) {
        this(host, interviewCode, appInfo.getApplicationVersion(context), appInfo.getApplicationToken());
    }

    public InterviewLoginRequest(String host, String interviewCode, String appVersion, String appToken) {
        super(host);
        this.interviewCode = interviewCode;
        this.appVersion = appVersion;
        this.appToken = appToken;
    }


    @Override
    public String getUrl() {
        String host = getHost();
        // The superclass has already cut the given URL down to scheme, host and port. A null host
        // yields a null URL instead of a malformed one.
        return host == null ? null : Endpoints.loginUrl(host);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("interviewCode", interviewCode);
        json.put("applicationToken", appToken);
        json.put("version", appVersion);
        return json;
    }

    @Override
    public boolean canReauthenticate() {
        // True marks this login as able to restore a lost session.
        return true;
    }
}
