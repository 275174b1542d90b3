/*
 * Base for requests that send a body. Subclasses provide the content type and the RequestBody, and
 * doRequest calls the client's doPut or doPost depending on the doPut flag.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.ProgressListener;
import com.telvorio.api.network.RestClient;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

public abstract class PostRequest extends Request {
	final String host;
    protected boolean doPut = false;
    ProgressListener listener;

    public PostRequest(String host) {
        // Keeps only the scheme, host and port of the given URL, so subclasses that need the full
        // path store it themselves.
        this.host = Request.getHostFromUrl(host);
    }

    @Override
    public String getHost() {
    	return host;
    }

    public abstract String getContentType();
    public abstract RequestBody getRequestBody() throws IOException;

    public Long getFixedLengthStreamingAmount() {
        return null;
    }

    public boolean isResponseInStream() {
        return false;
    }

    /**
     * FilePostRequest forwards progress to this listener; it stays null until setProgressListener
     * is called, which returns this for chaining.
     */
    public ProgressListener getProgressListener() {
        return listener;
    }

    public PostRequest setProgressListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public RestClient.Response doRequest(Context context, RestClient client) throws IOException {
        return doPut ? client.doPut(context, this) : client.doPost(context, this);
    }
}
