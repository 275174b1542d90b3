package com.telvorio.api.network;

import android.content.Context;

import com.telvorio.api.network.requests.DeleteRequest;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.PostRequest;
import com.telvorio.api.network.requests.SessionProvider;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

/**
 * RestClient backed by the context's OkHttp client. Every request carries User-Agent and
 * Accept-Language headers, plus X-CSRFToken when a token is set.
 */
public class HttpConnectionRestClient extends RestClient {
    public static final String TAG = "HttpConnectionRestClient";
    public static final String AUTO_LOGIN_TOO_MANY_TRIES="AutoLoginTooManyViews";

    final HttpConnectionNetworkContext networkContext;

    public HttpConnectionRestClient(HttpConnectionNetworkContext networkContext) {
        super(networkContext);
        this.networkContext = networkContext;
    }

    //----------------- HttpConnection requests -----------------

    private Response doEmptyRequest(Request.Builder reqBuilder, Context ctx, com.telvorio.api.network.requests.Request request) throws IOException {
        String url = request.getUrl();
        String userAgent = getUserAgent(ctx);
        String csrfToken = networkContext.getCsrfToken();

        // Accept-Language sends only the language code, for example "en", without the region.
        reqBuilder.url(url).addHeader("User-Agent", userAgent).addHeader("Accept-Language", Locale.getDefault().getLanguage());

        if ( csrfToken != null ) {
            reqBuilder.addHeader( "X-CSRFToken", csrfToken );
        }

        com.squareup.okhttp.Response resp = networkContext.getClient().newCall(reqBuilder.build()).execute();

        // The response is parsed before the login check, which may replace it
        Response response = handleConnection(request, resp);

        // A successful session-providing response with no session cookie becomes a 403 that uses
        // AUTO_LOGIN_TOO_MANY_TRIES as both its text and its error code.
        if ( !loginCheck(request, resp, url) ) {
            return new Response(HttpURLConnection.HTTP_FORBIDDEN, AUTO_LOGIN_TOO_MANY_TRIES, AUTO_LOGIN_TOO_MANY_TRIES);
        }

        return response;
    }

    public Response doGet(Context ctx, GetRequest request) throws IllegalStateException, IOException {

        Request.Builder reqBuilder = new Request.Builder().get();

        return doEmptyRequest(reqBuilder, ctx, request);
    }

    public Response doPut(Context ctx, PostRequest postRequest) throws IllegalStateException, IOException {
        return doPost( ctx, postRequest, "PUT" );
    }

    public Response doPost(Context ctx, PostRequest postRequest) throws IllegalStateException, IOException {
        return doPost( ctx, postRequest, "POST" );
    }

    public Response doDelete(Context ctx, DeleteRequest deleteRequest) throws IllegalStateException, IOException {

        Request.Builder reqBuilder = new Request.Builder().delete();

        return doEmptyRequest(reqBuilder, ctx, deleteRequest);
    }

    private Response doPost(Context ctx, PostRequest postRequest, String type) throws IllegalStateException, IOException {

        String url = postRequest.getUrl();
        String userAgent = getUserAgent(ctx);
        String csrfToken = networkContext.getCsrfToken();

        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(url).addHeader("User-Agent", userAgent).addHeader("Accept-Language", Locale.getDefault().getLanguage());

        if ( csrfToken != null ) {
            reqBuilder.addHeader( "X-CSRFToken", csrfToken );
        }

        final RequestBody body = postRequest.getRequestBody();

        if ( "POST".equals(type)) {
            reqBuilder.post(body);
        } else {
            reqBuilder.put(body);
        }

        postRequest.applyRequestHeaders(reqBuilder);

        com.squareup.okhttp.Response resp = networkContext.getClient().newCall(reqBuilder.build()).execute();

        String text = null;
        // The body is read only when the request asks for it; otherwise the text falls back to the
        // HTTP status message.
        if ( postRequest.isResponseInStream() ) {
            text = resp.body().string();
        } else {
            resp.body().close();
        }

        String error = text;
        if ( error == null ) {
            error = resp.message();
        }

        // Unlike requests without a body, a missing session cookie here throws instead of
        // returning a 403.
        if ( !loginCheck(postRequest, resp, url) ) {
            throw new RuntimeException("Login check should only fail when auto-login is maxed out.");
        }

        // The error code comes from the X-HvApi-Error header and is null when that header is
        // absent. All response headers are attached for the caller.
        String errorCode = resp.header("X-HvApi-Error");
        Response response = new Response(resp.code(), error, errorCode);
        response.setHeaderFields(resp.headers().toMultimap());

        return response;
    }

    /**
     * Inspects the login information associated with the given response and stores the
     * session and CSRF cookies in the network context if necessary
     *
     * @param request the request that returned the given response
     * @param response the response to check
     * @param url the url of the request
     * @return false if a successful response to a session-providing request carried no session
     *         cookie, true otherwise
     */
    private boolean loginCheck(com.telvorio.api.network.requests.Request request, com.squareup.okhttp.Response resp, String url) {

        boolean result = true;
        // Only successful responses to session-providing requests are inspected; all others pass.
        if ( request instanceof SessionProvider && resp.isSuccessful() ) {
            boolean isLoginResponse = false;
            List<String> cookies = resp.headers("Set-Cookie");

            for ( String e : cookies ) {
                // Matches only a cookie named exactly "sessionid".
                isLoginResponse |= e.startsWith("sessionid=");
            }

            // A successful login response must set a session cookie
            if ( !isLoginResponse ) {
                result = false;
            } else {

                CookieStore cookieStore = networkContext.getCookieManager().getCookieStore();

                HttpCookie csrftoken = null;
                List<HttpCookie> httpCookies = cookieStore.getCookies();
                // Reads the token and session id from the whole cookie store, not only from this
                // response. A later matching cookie overwrites an earlier one.
                for ( HttpCookie e : httpCookies ) {
                    if (e.getName().equals("csrftoken")) {
                        networkContext.setCsrfToken(e.getValue());
                        csrftoken = e;
                    } else if (e.getName().equals("sessionid")) {
                        networkContext.setSessionId(e.getValue());
                    }
                }

                // Store the CSRF cookie again with the context's token as its value
                if ( csrftoken != null ) {
                    try {
                        // The cookie is removed and added again so the cookie stored for this URL
                        // carries the context's current token.
                        cookieStore.remove(new URI(url), csrftoken);
                        csrftoken.setValue( networkContext.getCsrfToken() );
                        cookieStore.add(new URI(url), csrftoken);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Performs the default response handling to parse the given response
     *
     * @param request the request made to generate the input response
     * @param resp the response to parse
     * @return the parsed response, or an error response if the request was not successful
     * @throws IOException
     */
    protected Response handleConnection(com.telvorio.api.network.requests.Request request, com.squareup.okhttp.Response resp) throws IOException {

        final int httpCode = resp.code();

        // Non-2xx responses return the status message and X-HvApi-Error code without reading the
        // body.
        if ( !resp.isSuccessful() ) {
            String errorText = resp.message();
            String errorCode = resp.header("X-HvApi-Error");
            resp.body().close();
            return new Response(httpCode, errorText, errorCode);
        }

        InputStream is = resp.body().byteStream();
        Response response;
        try {
            // A body without a content type, such as a 204 reply, is read as plain text.
            String contentType = resp.header("Content-Type", "");

            response = onParseResponseDefault(request, is, contentType, httpCode);
        } finally {
            is.close();
        }

        return response;
    }
}
