/*
 * Sends a ready-made JSONObject to a URL by PUT: setting doPut makes the inherited doRequest call
 * the client's doPut instead of doPost.
 */
package com.telvorio.api.network.requests;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPutRequest extends AbstractJsonPostRequest {
    final JSONObject json;
    final String url;
    public JsonPutRequest(String url, JSONObject json) {
        super(url);
        this.url = url;
        this.json = json;
        doPut = true;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        return json;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
