/*
 * Wraps another request so it reports the same URL and, by default, returns the same response.
 * After failWithIOException() is called, every later send throws an IOException and never reaches
 * the wrapped request.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.RestClient;

import java.io.IOException;

public class TestRequestWrapper extends Request {

    boolean failWithIOException = false;

    final Request innerRequest;

    public TestRequestWrapper(Request innerRequest) {
        this.innerRequest = innerRequest;
    }

    public void failWithIOException() {
        failWithIOException = true;
    }

    @Override
    public String getUrl() {
        return innerRequest.getUrl();
    }

    @Override
    public RestClient.Response doRequest(Context context, RestClient restClient) throws IOException {
        // The flag is checked on each call, so it affects only sends made after it was set.
        if (failWithIOException) {
            throw new IOException("Test: Failed request by request.");
        }
        return innerRequest.doRequest(context, restClient);
    }
}
