/*
 * Tells a JSONifiableMap to build ScheduledInterview objects, creating each one from its JSON
 * values alone with no other context.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.ScheduledInterview;

import org.json.JSONObject;

public class ScheduleInstanceHelper implements JSONifiableMap.InstanceHelper<ScheduledInterview> {
	@Override
	public Class getInstanceType() {
		return ScheduledInterview.class;
	}

	@Override
	public ScheduledInterview newInstance(JSONObject values) {
		return new ScheduledInterview(values);
	}
}
