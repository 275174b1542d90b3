/*
 * A model with only an id field. Its JSON key map is built once for the class by reflection and
 * shared by all instances; getJsonKeyArray exposes it to the JSONifiable base class.
 */
package com.telvorio.api.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Document extends JSONifiable {
    private static Map<String, JsonKey> jsonKeys = new HashMap<>();

    static {
        // Runs once when the class loads, before any constructor calls parseAllKeys.
        generateJsonVariables(Document.class, jsonKeys, null);
    }

    @Override
    protected Map<String, JsonKey> getJsonKeyArray() {
        return jsonKeys;
    }

	public String id = null;

	public Document(JSONObject json) {
        parseAllKeys(json);
	}

    @Override
    public String getLogTag() {
        return Document.class.getSimpleName();
    }

    @Override
    protected void serializeToJson(JSONObject json, boolean ignoreLinks) throws JSONException, IllegalAccessException {
        serializeJsonVariables(json, ignoreLinks);
    }
}
