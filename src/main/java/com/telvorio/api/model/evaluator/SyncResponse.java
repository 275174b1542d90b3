/*
 * Callback for the outcome of a SyncRequest: the API response on success, or the error code, text
 * and URL on failure.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.network.TelvoRioApi;

public interface SyncResponse {

    public void onSuccess(SyncRequest request, TelvoRioApi.Response response);
    public void onError(SyncRequest request, int code, String text, String url);

}
