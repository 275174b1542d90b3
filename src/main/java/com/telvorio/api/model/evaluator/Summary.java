/*
 * Holds a position's interview counters, with keys registered once for the class; Position reads
 * the evaluated and completed counts and uses 0 when there is no summary.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Summary extends JSONifiable {
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	
	static {
		Class<Summary> myClass = Summary.class;
		generateJsonVariables(myClass, jsonKeys, null, null);
	}
	
	@Override
	protected Map<String, JsonKey> getJsonKeyArray() {
		return jsonKeys;
	}
	
	public int evaluatedInterviewCount;
	public int completedInterviewCount;
	public int totalInterviewCount;

	public Summary(JSONObject json) {
		parseAllKeys(json);
	}
}
