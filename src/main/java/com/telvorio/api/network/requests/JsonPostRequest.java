/*
 * POSTs a ready-made JSONObject to a given URL; the full URL is stored here because the superclass
 * keeps only its host part.
 */
package com.telvorio.api.network.requests;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPostRequest extends AbstractJsonPostRequest {
    final JSONObject json;
    final String url;
    public JsonPostRequest(String url, JSONObject json) {
        super(url);
        this.url = url;
        this.json = json;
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
