/*
 * Base for POST and PUT requests whose body is a JSON object. Subclasses supply getJson;
 * getRequestBody serializes it through getJsonString with the application/json media type, logging
 * the text first when debug logging is on.
 */
package com.telvorio.api.network.requests;

import com.telvorio.api.logging.Log;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractJsonPostRequest extends PostRequest {
    public static final String TAG = "AbstractJsonPostRequest";

    public AbstractJsonPostRequest(String host) {
        super(host);
    }

    public abstract JSONObject getJson() throws JSONException;

    public String getJsonString() throws JSONException {
        return getJson().toString();
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    /**
     * Turns a JSONException into an IOException, so a bad body fails through the same checked
     * exception as network errors in getRequestBody and the client's doPost or doPut.
     */
    private String getJsonStringInner() throws IOException {
        try {
            String json = getJsonString();
            // Login bodies carry credentials and are never logged.
            if (Log.doNQ && !(this instanceof AbstractLoginRequest)) {
                Log.d(TAG, json);
            }
            return json;
        } catch (JSONException e) {
            throw new IOException("Incorrect json format.");
        }
    }

    @Override
    public RequestBody getRequestBody() throws IOException {
        return RequestBody.create(MediaType.parse(getContentType()), getJsonStringInner());
    }
}
