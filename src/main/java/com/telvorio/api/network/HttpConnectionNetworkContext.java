/*
 * Keeps the HTTP state that HttpConnectionRestClient reads and updates for each call. That state
 * is one OkHttpClient with 60-second connect, read and write timeouts, a cookie manager installed
 * as the JVM-wide default cookie handler, the CSRF token sent as a header, and the session id.
 * reset() drops the session id and swaps in a fresh cookie manager. pushSessionIntoCookie writes
 * the stored id back into the current cookie store as a sessionid cookie for one URL.
 */
package com.telvorio.api.network;

import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class HttpConnectionNetworkContext extends NetworkContext {

    CookieManager cookieManager;
    String csrfToken;
    String sessionId;

    OkHttpClient client;

    public HttpConnectionNetworkContext() {
        client = new OkHttpClient();
        // A fixed default, so the CSRF header is present before the server issues a token; reset()
        // clears the session but leaves whatever token is current.
        csrfToken = "androidprocsrftoken";
        reset();
        client.setConnectTimeout(60, TimeUnit.SECONDS);
        client.setReadTimeout(60, TimeUnit.SECONDS);
        client.setWriteTimeout(60, TimeUnit.SECONDS);
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public OkHttpClient getClient() {
        return client;
    }

    // BEGIN cookie management here
    public synchronized String getCsrfToken() {
        return csrfToken;
    }

    // The CSRF token starts with a default value and follows the values issued by the server.
    public synchronized void setCsrfToken(String token) {
        if ( token != null ) {
            csrfToken = token;
        }
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String id) {
        sessionId = id;
    }

    /**
     * Does nothing when there is no session id; a URL that fails to parse as a URI or as a URL
     * only prints a stack trace and adds no cookie.
     */
    public void pushSessionIntoCookie( String requestUrl ) {
        String id = getSessionId();
        if ( id == null ) {
            return;
        }

        CookieStore cookies = getCookieManager().getCookieStore();
        try {
            URI uri;

            uri = new URI(requestUrl);

            HttpCookie cookie = new HttpCookie("sessionid", getSessionId());
            try {
                cookie.setDomain(new URL(requestUrl).getHost());
                cookies.add(uri, cookie);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
    }


    @Override
    public void reset() {
        sessionId = null;
        cookieManager = new CookieManager();
        // Replacing the default handler means cookies held by the earlier manager, including any
        // stored session cookie, are no longer used by the client.
        CookieHandler.setDefault(cookieManager);
    }
}
