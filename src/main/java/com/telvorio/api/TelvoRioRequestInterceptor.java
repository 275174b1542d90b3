/*
 * Adds a User-Agent fixed at construction and the current CSRF token from NetworkContext to every
 * outgoing Retrofit request.
 */
package com.telvorio.api;

import com.telvorio.api.network.NetworkContext;

import retrofit.RequestInterceptor;

public class TelvoRioRequestInterceptor implements RequestInterceptor {

  public static final String USER_AGENT = "User-Agent";
  public static final String X_CSRF_TOKEN = "X-CSRFToken";

  final String userAgent;
  NetworkContext networkContext = NetworkContext.getInstance();

  public TelvoRioRequestInterceptor(String userAgent) {
    this.userAgent = userAgent;
  }

  @Override
  public void intercept(RequestFacade request) {
    // headers are set on every request
    request.addHeader(USER_AGENT, userAgent);
    // The token is read on each intercept call, so a replaced token is used without rebuilding the
    // adapter.
    request.addHeader(X_CSRF_TOKEN, networkContext.getCsrfToken());
  }
}
