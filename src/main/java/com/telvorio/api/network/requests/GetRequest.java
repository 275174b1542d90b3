/*
 * A GET request for a fixed URL that dispatches to the client's doGet and reports whether a login
 * is required.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.RestClient;

import java.io.IOException;

public class GetRequest extends Request {
    final String url;
    final boolean isLoginRequired;

    /**
     * Rejects URLs that start with "null", as produced by joining a null host into a string, and
     * marks login as required; a null URL itself passes the check.
     */
    public GetRequest(String url) {
        validate(url);
        
        this.url = url;
        this.isLoginRequired = true;
    }

    /**
     * Skips the check and lets the caller decide whether login is required.
     */
    public GetRequest(String url, boolean isLoginRequired) {
        this.url = url;
        this.isLoginRequired = isLoginRequired;
    }
    
    private void validate(String url) {
    	if (url != null && url.startsWith("null")) {
    		throw new RuntimeException("This url is not being setup correctly.  Please pass in null instead of a null host.");
    	}
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isLoginRequired() {
        return isLoginRequired;
    }

    @Override
    public RestClient.Response doRequest(Context context, RestClient client) throws IOException {
        return client.doGet(context, this);
    }
}
