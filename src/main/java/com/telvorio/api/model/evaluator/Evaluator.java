/*
 * Holds an evaluator's username parsed from JSON. The parent is stored as prefParent before
 * parseAllKeys runs. All instances share one key map built at class load.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Evaluator extends JSONifiable {
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	static
	{
		Class myClass = Evaluator.class;
		generateJsonVariables(myClass, jsonKeys, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, JsonKey> getJsonKeyArray()
	{
		return jsonKeys;
	}

	public String username;

	public Evaluator(JSONifiable parent, JSONObject json) {
		prefParent = parent;
		parseAllKeys(json);
	}
}
