/*
 * Runs one API request with retries, login handling and network waiting, and reports each stage
 * through a Callback. executeRequest loops up to the request's try count, waiting 5^(n-1) seconds
 * before each later try, and fails or blocks when offline. It then calls tryLogin under a lock and
 * sends the request through a new RestClient from the static AppInfo, wrapping the reply in a
 * Response. Login state lives in instance fields: the stored login request, isLoggedIn, and
 * whether 401/403 replies may clear it. setAppInfo must come before requests, since the offline
 * check, login and sending steps read it.
 */
package com.telvorio.api.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.requests.InterviewLoginRequest;
import com.telvorio.api.network.requests.LoginRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.network.requests.SessionProvider;
import com.telvorio.api.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

public class TelvoRioApi {
    public static final String TAG = TelvoRioApi.class.getSimpleName();
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_NO_NETWORK = -2;

    /**
     * Shared by every instance; supplies new REST clients, the wait-for-network choice and the
     * login-each-request choice.
     */
    private static AppInfo appInfo;
    private static boolean isDebug = false;

    /**
     * Replayed to log in when a login-required request runs while logged out; set directly, built
     * from an interview user id, or taken from any SessionProvider request passed in.
     */
    Request loginRequest;

    /**
     * Written by tryLogin inside the lock and by flag403Failure and the retry loop outside it.
     */
    volatile boolean isLoggedIn = false;
    boolean isSSOLogin = false;
    /**
     * Set from the login request's canReauthenticate() after a successful login; only while true
     * do 401/403 replies, flag403Failure and I/O errors clear isLoggedIn.
     */
    volatile boolean isReauthenticateEnabled = false;
    Object singleLoginLock = new Object();

    Random random = new Random();

    public static void setAppInfo(AppInfo info) {
        appInfo = info;
    }

    public static AppInfo getAppInfo() {
        return appInfo;
    }

    public static void setDebug(boolean newVal) {
        isDebug = newVal;
    }

    /**
     * Polls once a second until a connection exists; interrupts are swallowed, so the loop ends
     * only when the network returns.
     */
    private static void waitForNetwork(Context ctx) {
        while (!Utils.hasNetworkConnection(ctx)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Marks the session live without running a login request, so tryLogin skips login for
     * non-session requests unless AppInfo demands a login each time.
     */
    public void flagLoggedInViaSSO() {
        isSSOLogin = true;
        isLoggedIn = true;
    }

    /**
     * Forces the next login-required request to log in again, but only when the last successful
     * login enabled reauthentication.
     */
    public void flag403Failure() {
        if ( Log.isE) Log.v(TAG, "Received external 403 failure.");
        if ( isReauthenticateEnabled ) {
            isLoggedIn = false;
        }
    }

    public void setLoginRequest(LoginRequest request) {
        loginRequest = request;
    }

    /**
     * A non-null user id replaces the stored login request with an interview login built from this
     * request's URL before the normal flow runs.
     */
    public Response executeRequest(Context ctx, Request request, String userId, Callback cb) {
        if (userId != null) {
            loginRequest = new InterviewLoginRequest(request.getUrl(), userId, ctx);
        }
        return executeRequest(ctx, request, cb);
    }

    public Response executeRequest(Context ctx, Request request, Callback cb) {
        if ( cb == null ) throw new RuntimeException("Callback is mandatory, you passed null");
        if ( request == null ) throw new RuntimeException("Request is mandatory, you passed null");
        // A session-providing request becomes the stored login request, so later requests can log
        // in again with it.
        if (request instanceof SessionProvider) {
            loginRequest = request;
        }

        boolean retryImmediate = false;
        int maxTries = request.getMaxTries();
        for (int tryNumber = 1; tryNumber <= maxTries; tryNumber++) {
            if (tryNumber != 1) {
                // Backoff grows by powers of five: try 2 waits 5000 ms, try 3 waits 25000 ms, try
                // 4 waits 125000 ms.
                long millis = (long) Math.pow(5, tryNumber - 1) * 1000L;
                if (!retryImmediate) {
                    if (Log.doNQ) Log.d(TAG, "Request failed. Waiting for " + millis + "ms before we try again...");
                    cb.onRetry(millis);
                    try {
                        Thread.sleep(millis);
                    } catch (InterruptedException e) {
                    }
                } else {
                    if (Log.doNQ) Log.d(TAG, "Request failed. Retrying immediately.");
                }
                // The skipped wait covers one try only; any later failure backs off normally.
                retryImmediate = false;
            }
            request.setTryNumber(tryNumber);

            if (Log.doNQ) Log.d(TAG, String.format("Try %d of %d", tryNumber, maxTries));
            // When offline, either fail at once with ERROR_NO_NETWORK and a null result, or block
            // until connected and continue this same try.
            if (!Utils.hasNetworkConnection(ctx)) {
                if (!getAppInfo().doWaitForNetwork()) {
                    cb.onError(ERROR_NO_NETWORK, ctx.getString(R.string.no_internet_connection), "AndroidNoNetwork");
                    return null;
                }
                cb.onWaitingForNetwork();
                if (Log.doNQ) Log.d(TAG, "Waiting for network connection...");
                waitForNetwork(ctx);
            }
            cb.onBegin(tryNumber, maxTries);

            try {
                // Check for a login
                Response loginResponse = tryLogin(ctx, request, cb);
                // A non-null result ends the call: the login was missing, it failed, or it was
                // this very request and its reply is the answer.
                if (loginResponse != null)
                    return loginResponse;

                // Talk to the server!
                final RestClient restClient = getAppInfo().newRestClientInstance();
                final String url = request.getUrl();
                RestClient.Response response = request.doRequest(ctx, restClient);

                if (null == response) {
                    throw new RuntimeException("We didn't even try to get a response");
                }

                // Parse the response
                final int httpCode = response.getCode();
                final Object errorObject = response.getExtra();
                final String text = response.getContent();
                // Only a String extra counts as a server error code; HttpConnectionRestClient
                // fills it from the X-HvApi-Error header.
                final String errorCode = (errorObject instanceof String) ? (String) errorObject : null;

                // Log and handle
                if (Log.doNP) Log.d(TAG, "Received response with code: " + httpCode);
                // Any 2xx code, such as 200 or 204, is success; codes from 300 up take the error
                // branch.
                if (httpCode >= HttpURLConnection.HTTP_OK && httpCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    if ((text != null) && Log.doNP) {
                        Log.d(TAG, "Response from api: " + text);
                    }
                    if (response.getImage() != null) {
                        if (Log.doNP) Log.d(TAG, "Downloaded image");
                    }

                    Response result = new Response(response, url);
                    cb.onSuccess(result);
                    return result;
                } else {
                    // An already answered question or an already submitted section is reported
                    // as an error, but the response is still returned to the caller.
                    if ( httpCode == HttpURLConnection.HTTP_CONFLICT) {
                        // Returning here skips both the reauthentication check and any further
                        // tries.
                        cb.onError(httpCode, "The question has already been answered; throwing away the answer", errorCode);
                        return new Response(response, url);
                    } else if ( httpCode == HttpURLConnection.HTTP_FORBIDDEN && "AlreadySubmittedSection".equals(errorCode) ) {
                        cb.onError(httpCode, "The section is already finished; throwing away the answer.", errorCode);
                        return new Response(response, url);
                    }

                    // Reauthenticate if needed
                    if ( (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED || httpCode == HttpURLConnection.HTTP_FORBIDDEN) && isReauthenticateEnabled ) {
                        isLoggedIn = false;
                        if ( maxTries == 1 ) {
                            maxTries++;
                            retryImmediate = true;
                            continue;
                        }
                    }

                    // The loop then moves to the next try; after the last one the method falls
                    // through to return null.
                    cb.onError(httpCode, text, errorCode);
                }
            } catch (IllegalStateException e) {
                // IllegalStateException and IOException are reported with ERROR_UNKNOWN and
                // retried like error codes; any other RuntimeException, such as the one thrown for
                // a null response, leaves the method.
                e.printStackTrace();
                cb.onError(ERROR_UNKNOWN, ctx.getString(R.string.unknownNetworkError) + ": " + e.getMessage(), "IllegalStateException");
                if ( isReauthenticateEnabled ) {
                    isLoggedIn = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                cb.onError(ERROR_UNKNOWN, ctx.getString(R.string.unknownNetworkError) + ": " + e.getMessage(), "IOException");
                if ( isReauthenticateEnabled ) {
                    isLoggedIn = false;
                }

            }
        }
        // Reached when every try failed, each failure having already gone to the callback.
        return null;
    }


    /**
     * Returns logged-in api response if there is one, else NULL
     */
    private Response tryLogin(Context ctx, Request request, Callback cb) throws IOException {
        Response loginResponse = null;
        // Serialises logins on this instance: concurrent callers wait here, and each re-reads
        // isLoggedIn after acquiring the lock, so a login just completed by another thread is not
        // repeated.
        synchronized (singleLoginLock) {
            boolean isLoginRequest = request instanceof SessionProvider;
            // Log in unless already logged in, the request is not itself a session provider, and
            // AppInfo does not demand a login per request; a SessionProvider request needing login
            // always runs the login.
            boolean doLogin = ( isLoggedIn && !isLoginRequest && !getAppInfo().doLoginForEachRequest() ) ? false : true;
            if (request.isLoginRequired() && doLogin) {
                if (Log.isI) Log.i(TAG, "Login required.");

                if (loginRequest == null) {
                    if (Log.isW) Log.w(TAG, "Login required.  No valid fallback, kicking user out.");
                    if (isDebug)
                        throw new RuntimeException("Can't make requests until we've logged in.");
                    cb.onLogout();
                    // Without a stored login request, debug mode throws; otherwise the callback
                    // gets onLogout and the caller a bare 403 response.
                    return new Response(HttpURLConnection.HTTP_FORBIDDEN, request.getUrl());
                }

                RestClient restClient = getAppInfo().newRestClientInstance();
                RestClient.Response loginResp = loginRequest.doRequest(ctx, restClient);
                // Only exactly 200 counts as logged in; a 201 or 204 login reply leaves isLoggedIn
                // false and takes the failure branch.
                isLoggedIn = (loginResp.code == HttpURLConnection.HTTP_OK);
                // Requires the stored login request to implement SessionProvider, since it is cast
                // here after a successful login.
                if (isLoggedIn) isReauthenticateEnabled = ((SessionProvider)loginRequest).canReauthenticate();

                if (!isLoggedIn) {
                    if (Log.isW) Log.i(TAG, "Login request failed.  Sending logout callback.");
                    cb.onError(loginResp.code, loginResp.content, (String) loginResp.extra);
                    cb.onLogout();
                    loginResponse = new Response(loginResp, request.getUrl());
                } else if (isLoggedIn && request instanceof SessionProvider) {
                    loginResponse = new Response(loginResp, request.getHost());
                    cb.onSuccess(loginResponse);
                }
            }
        }
        return loginResponse;
    }

    /**
     * Caller-facing result copying code, text, image and extra from a RestClient reply and keeping
     * that reply; the code-only form carries just a status and host, and host holds whatever the
     * caller passed, usually the request URL.
     */
    public static class Response {

        public int code;
        public String text;
        public Bitmap bitmap;
        public Object extra;
        public String host;
        public RestClient.Response response;

        public Response(int code, String host) {
            this.code = code;
            this.host = host;
        }

        public Response(RestClient.Response response, String host) {
            this.response = response;
            code = response.getCode();
            text = response.getContent();
            bitmap = response.getImage();
            extra = response.getExtra();
            this.host = host;
        }

        public void setResponse(RestClient.Response response) {
            this.response = response;
        }

        public RestClient.Response getResponse() {
            return response;
        }
    }

    /**
     * Stages of executeRequest: onWaitingForNetwork before blocking offline, onBegin at each try,
     * onRetry before each backoff sleep, onError for each reported failure, then onSuccess or
     * onLogout.
     */
    public interface Callback {
        void onWaitingForNetwork();

        void onBegin(int tryNumber, int maxTries);

        void onRetry(long millis);

        void onError(int code, String text, String errorCode);

        void onSuccess(Response response);

        void onLogout();
    }

    /**
     * A callback that ignores every stage, adding nothing to BaseCallback.
     */
    public static class IgnoreCallback extends BaseCallback {
    }

    /**
     * Empty implementation of every stage, so subclasses override only the ones they need.
     */
    public static class BaseCallback implements Callback {

        @Override
        public void onWaitingForNetwork() {
        }

        @Override
        public void onBegin(int tryNumber, int maxTries) {
        }

        @Override
        public void onRetry(long millis) {
        }

        @Override
        public void onError(int code, String text, String errorCode) {
        }

        @Override
        public void onSuccess(Response response) {
        }

        @Override
        public void onLogout() {
        }
    }
}
