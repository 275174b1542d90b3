/*
 * Tells a JSONifiableMap to build Interview.CustomState objects, creating each one directly from
 * its JSON values. The Account given at construction is held on the helper.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Interview;

import org.json.JSONObject;

public class CustomStateInstanceHelper implements JSONifiableMap.InstanceHelper<Interview.CustomState> {
	final Account account;

	public CustomStateInstanceHelper(Account account){
		this.account = account;
	}

	@Override
	public Class getInstanceType(){
		return Interview.CustomState.class;
	}

	@Override
	public Interview.CustomState newInstance(JSONObject values){
		return new Interview.CustomState(values);
	}
}
