/*
 * Tells a JSONifiableMap to build Team objects straight from their JSON values.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Team;

import org.json.JSONObject;

public class TeamInstanceHelper implements JSONifiableMap.InstanceHelper<Team> {
	@Override
	public Class getInstanceType() {
		return Team.class;
	}

	@Override
	public Team newInstance(JSONObject values) {
		return new Team(values);
	}
}
