/*
 * A DELETE request for a fixed URL: doRequest hands the request to the client's doDelete, and the
 * inherited getHost derives the host from that URL.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.RestClient;

import java.io.IOException;

public class DeleteRequest extends Request {
    final String url;
    public DeleteRequest(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public RestClient.Response doRequest(Context context, RestClient client) throws IOException {
        return client.doDelete(context, this);
    }
}
