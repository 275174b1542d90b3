/*
 * Holds a creator's username parsed from JSON under a given parent. The parent is stored as
 * prefParent before parsing, so it is already set while the keys are read.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Creator extends JSONifiable {
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	static
	{
		Class myClass = Creator.class;
		generateJsonVariables(myClass, jsonKeys, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, JsonKey> getJsonKeyArray()
	{
		return jsonKeys;
	}

	public String username;

	public Creator(JSONifiable parent, JSONObject json) {
		prefParent = parent;
		parseAllKeys(json);
	}
}
