/*
 * Builds Interview objects tied to one Position, and typed arrays of them, for a JSONifiableArray.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;

import org.json.JSONObject;

public	class InterviewArrayInstanceHelper implements JSONifiableArray.ArrayInstanceHelper<Interview>{
	final Position position;
	public InterviewArrayInstanceHelper(Position position){this.position = position;}

	@Override
	public Interview newInstance(JSONObject values){
		return new Interview(position, values);
	}

	@Override
	public Interview[] newArrayInstance(int size){
		return new Interview[size];
	}
}
