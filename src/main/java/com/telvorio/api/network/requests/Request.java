/*
 * Base for every request. It holds per-request settings: retry limit, current try, image parsing
 * mode and extra headers. Each subclass implements doRequest to call the matching verb method of a
 * RestClient. getHostFromUrl reduces a URL to its scheme, host and optional port.
 */
package com.telvorio.api.network.requests;

import android.content.Context;
import android.net.Uri;

import com.telvorio.api.network.RestClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class Request {
    /**
     * Allows one attempt by default; login requests also set it to 1.
     */
    private int maxRequests = 1;
    private int tryNumber = 1;
    private RestClient.ImageType imageType = new RestClient.ImageType();
    private Map<String, String> requestHeaders = new HashMap<String, String>();

    public abstract String getUrl();

    public String getHost() {
    	return Request.getHostFromUrl(getUrl());
    }
    
    public static String getHostFromUrl(String url) {
    	String host = null;
    	
    	if (url != null) {
    		Uri uri = Uri.parse(url);
    		int port = uri.getPort();
    		// getPort returns -1 when the URL names no port, so a port is appended only when one
    		// was written. A missing scheme or host is formatted as the text null.
    		if (port != -1) {
    			host = String.format(Locale.US, "%s://%s:%d", uri.getScheme(), uri.getHost(), port);
    		} else {
    			host = String.format("%s://%s", uri.getScheme(), uri.getHost());
    		}
    	}
    	
    	return host;
    }

    public abstract RestClient.Response doRequest(Context context, RestClient client) throws IOException;

    public Request setMaxTries(int maxRequests) {
        this.maxRequests = maxRequests;
        return this;
    }

    public int getMaxTries() {
        return maxRequests;
    }

    public Request setTryNumber(int tryNumber) {
        this.tryNumber = tryNumber;
        return this;
    }

    public int getTryNumber() {
        return tryNumber;
    }

    public Request setImageType(RestClient.ImageType imageType) {
        this.imageType = imageType;
        return this;
    }

    public boolean isLoginRequired() {
        return true;
    }

    public RestClient.ImageType getImageType() {
        return imageType;
    }

    public void setRequestHeaders(String headerName, String headerValue) {
        requestHeaders.put(headerName, headerValue);
    }

    public void applyRequestHeaders(com.squareup.okhttp.Request.Builder builder) {
        // Each stored header is added once. setRequestHeaders replaces an earlier value for the
        // same name, because the map holds one value per name.
        for (String headerName : requestHeaders.keySet()) {
            builder.addHeader(headerName, requestHeaders.get(headerName));
        }
    }
}
