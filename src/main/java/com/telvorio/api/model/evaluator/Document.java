/*
 * Holds a document's id and name parsed from JSON. The parent goes into prefParent before
 * parseAllKeys runs, so it is in place during parsing. The keys come from a class-wide map built
 * at load.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Document extends JSONifiable {
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	static
	{
		Class myClass = Document.class;
		generateJsonVariables(myClass, jsonKeys, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, JsonKey> getJsonKeyArray()
	{
		return jsonKeys;
	}

	public String id;
	public String name;

	public Document(JSONifiable parent, JSONObject json) {
		prefParent = parent;
		parseAllKeys(json);
	}
}
