/*
 * Tells a JSONifiableMap to build Interview objects from their JSON values, each tied to the
 * Position given at construction.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;

import org.json.JSONObject;

public class InterviewInstanceHelper implements JSONifiableMap.InstanceHelper<Interview>{
	/**
	 * Shared by every Interview this helper creates.
	 */
	final Position position;

	public InterviewInstanceHelper(Position position) {
		this.position = position;
	}

	@Override
	public Class getInstanceType() {
		return Interview.class;
	}

	@Override
	public Interview newInstance(JSONObject values) {
		return new Interview(position, values);
	}
}
