/*
 * A GET request that turns 400 and 404 answers into an empty 200 response, so a missing resource
 * reads as empty content instead of an error.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.logging.Log;
import com.telvorio.api.network.RestClient;

import java.io.IOException;

public class IgnoreMissingGetRequest extends GetRequest {
    public static final String TAG = "IgnoreMissingGetRequest";

    public IgnoreMissingGetRequest(String url) {
        super(url);
    }

    @Override
    public RestClient.Response doRequest(Context context, RestClient client) throws IOException {
        RestClient.Response response = super.doRequest(context, client);
        int statusCode = response.getCode();
        if (statusCode == 400 || statusCode == 404) {
            if (Log.doNQ) {
                Log.d(TAG, "Ignoring/masking response: " + response.getCode());
            }
            // The replacement drops the original header fields, image and extra; every other
            // status passes through unchanged.
            response = new RestClient.Response(200, "");
        }
        return response;
    }
}
