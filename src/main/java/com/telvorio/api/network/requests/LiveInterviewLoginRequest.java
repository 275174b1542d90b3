/*
 * Logs in to a live interview with an interview code, a participant code and an optional email.
 * The constructors chain to the last, which stores the values with the app version and token.
 * getJson builds the body that the inherited JSON POST path sends to the host's login endpoint.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveInterviewLoginRequest extends AbstractLoginRequest {
    public static final String TAG = "LiveInterviewLoginRequest";
    private final String email;
    private final String interviewCode;
    private final String appVersion;
    private final String appToken;
	private final String participantCode;

    public LiveInterviewLoginRequest(String host, String email, String interviewCode, String participantCode, Context context) {
        this(host, email, interviewCode, participantCode, TelvoRioApi.getAppInfo(), context);
    }

    public LiveInterviewLoginRequest(String host, String email, String interviewCode, String participantCode, AppInfo appInfo, Context context) {
        this(host, email, interviewCode, participantCode, appInfo.getApplicationVersion(context), appInfo.getApplicationToken());
    }

    public LiveInterviewLoginRequest(String host, String email, String interviewCode, String participantCode, String appVersion, String appToken) {
        super(host);
        this.email = email;
        this.interviewCode = interviewCode;
        this.appVersion = appVersion;
        this.appToken = appToken;
        this.participantCode = participantCode;
    }


    @Override
    public String getUrl() {
        String host = getHost();
        // A null host gives a null URL; otherwise the login endpoint is built from the scheme,
        // host and port kept by the superclass.
        return host == null ? null : Endpoints.loginUrl(host);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Email is sent only when it is non-null and non-empty. The other fields are always put,
        // and JSONObject.put drops a key whose value is null, so a null code or token is simply
        // absent from the body.
        if (email != null && !email.isEmpty()) {
            json.put("email", email);
        }
        json.put("interviewCode", interviewCode);
        json.put("participantCode", participantCode);
        json.put("applicationToken", appToken);
        json.put("version", appVersion);
        json.put("keepSignedIn", true);
        return json;
    }

    @Override
    public boolean canReauthenticate() {
        return true;
    }
}
