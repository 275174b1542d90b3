/*
 * Lets a JSONifiableMap create Position objects that reference one JsonGraphBase.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.Position;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionInstanceHelper implements JSONifiableMap.InstanceHelper<Position> {
	public static final String TAG = PositionInstanceHelper.class.getSimpleName();

	private final JsonGraphBase graph;

	public PositionInstanceHelper(JsonGraphBase jsonGraphBase) {
		graph = jsonGraphBase;
	}

	@Override
	public Class getInstanceType() {
		return Position.class;
	}

	/**
	 * A JSONException from the Position constructor is logged when error logging is enabled and
	 * becomes a null result, so callers must handle null.
	 */
	@Override
	public Position newInstance(JSONObject values) {
		Position result = null;

		try {
			result = new Position(graph, values);
		} catch (JSONException e) {
			if (Log.isE) Log.e(TAG, "Error parsing position json.", e);
		}

		return result;
	}
}
