/*
 * Lets a JSONifiableMap create Evaluation objects bound to one JsonGraphBase, and derives their
 * map keys from JSON. newInstance logs at error level and returns null when parsing throws.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.JsonGraphBase;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationInstanceHelper implements JSONifiableMap.InstanceHelper<Evaluation>, JSONifiableMap.InstanceIdProvider<Evaluation> {
	public static final String TAG = "EvaluationInstanceHelper";

	final JsonGraphBase jsonGraph;

	public EvaluationInstanceHelper(JsonGraphBase jsonGraphBase) {
		jsonGraph = jsonGraphBase;
	}

	@Override
	public Class getInstanceType() {
		return Evaluation.class;
	}

	@Override
	public Evaluation newInstance(JSONObject values) {
		Evaluation result = null;
		try {
			result = new Evaluation(jsonGraph, values);
		} catch (JSONException e) {
			if (Log.isE) Log.e(TAG, "Error parsing evaluator json.", e);
		}
		return result;
	}

	@Override
	public String getId(JSONObject values) throws JSONException {
		final JSONObject position = values.getJSONObject("position");
		final JSONObject interview = values.getJSONObject("interview");

		return "Evaluation" + "_" + position.getString("id") + "_" + interview.getString("id") + "_" + "eval";
	}
}
