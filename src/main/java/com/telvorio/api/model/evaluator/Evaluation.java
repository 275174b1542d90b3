/*
 * Models one evaluation of an interview within a position, identified by those two parent ids
 * rather than an id of its own. The graph-based constructor parses the embedded position and
 * interview into the graph's shared maps, keeps their ids, parses its own keys, then copies its
 * modify date onto the position. The other constructors take the ids from a parent interview, from
 * the JSON itself or from arguments. Ratings and decisions are read back through getRating,
 * getDecisionRaw and getDecisionLocalized.
 */
package com.telvorio.api.model.evaluator;

import android.content.Context;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.instancer.InterviewInstanceHelper;
import com.telvorio.api.model.instancer.PositionInstanceHelper;
import com.telvorio.api.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Evaluation extends JSONifiable {
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	static
	{
		Class myClass = Evaluation.class;
		generateJsonVariables(myClass, jsonKeys, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, JsonKey> getJsonKeyArray()
	{
		return jsonKeys;
	}

	public static class CustomAssessment extends JSONifiable {
		private static Map<String, JsonKey> jsonKeys = new HashMap<>();
		static
		{
			Class myClass = CustomAssessment.class;
			generateJsonVariables(myClass, jsonKeys, null);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, JsonKey> getJsonKeyArray()
		{
			return jsonKeys;
		}

		public String customAssessmentId;

		public String customAssessmentOptionId;

		public CustomAssessment(JSONObject json) {
			parseAllKeys(json);
		}

		@Override
		public String getId() {
			return customAssessmentId;
		}

		@Override
		protected String getLogTag() {
			return "Evaluation$CustomAssessment";
		}
	}

	public CustomAssessment[] customAssessmentEvaluations;


	public String positionId;

	public String interviewId;

	public Double rating;
	
	public String decision;

	public Double averageRating;

	public boolean isComplete;

	public String modifyDate;

	public Evaluator evaluator;

	public Evaluation(JsonGraphBase jsonGraph, JSONObject json) throws JSONException {
		// With a null json nothing is set, so both ids stay null and getId yields "null_nulleval".
		if (json != null) {
			JSONObject positionJson = json.getJSONObject("position");
			JSONifiableMap<Position> positionMap = jsonGraph.getMapForClass(Position.class);
			// The position is parsed first because the interview helper needs it. getJSONObject
			// throws JSONException when "position" or "interview" is missing.
			Position p = positionMap.parseIntoMap(positionJson, new PositionInstanceHelper(
					jsonGraph));
			positionId = p.id;

			JSONObject interviewJson = json.getJSONObject("interview");
			JSONifiableMap<Interview> interviewMap = jsonGraph.getMapForClass(Interview.class);
			Interview interview = interviewMap.parseIntoMap(interviewJson,
					new InterviewInstanceHelper(p));
			interviewId = interview.id;

			// Runs after both ids are set and before the copy below, which needs the parsed
			// modifyDate.
			parseAllKeys(json);

			// Keep the position's modify date in step with this evaluation.
			synchronized (positionMap.getLock()) {
				p.modifyDate = modifyDate;
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public Evaluation(JSONifiable parent, JSONObject json) {
		// Expects parent to be the interview, whose own pref parent is the position. Both ids are
		// taken before parsing.
		this.interviewId = parent.getId();
		this.positionId = parent.getPrefParent().getId();
		parseAllKeys(json);
	}

	public Evaluation(JSONObject json) {
		parseAllKeys(json);

		// Here the ids can only come from the parsed json, so a missing id is rejected after
		// parsing.
		if (interviewId == null || positionId == null) {
			throw new RuntimeException("Must supply parent ids via json.");
		}
	}

	public Evaluation(String position, String interview) {
		positionId = position;
		interviewId = interview;

		if (interviewId == null || positionId == null) {
			throw new RuntimeException("Must supply valid parent ids.");
		}
	}

	/**
	 * The id is built from the parent position and interview ids rather than
	 * stored on this object.
	 */
	@Override
	public String getId() {
		// For example, position "p7" and interview "i3" give "p7_i3eval".
		return getId(positionId, interviewId);
	}

	@Override
	public void setId(String id) {
		// NOP - the id is derived from the position and interview ids
	}

	public static String getId(String positionId, String interviewId) {
		return positionId + "_" + interviewId + "eval";
	}

	/**
	 * Builds the same string as getId(String, String) straight from raw JSON, so raw JSON and a
	 * parsed Evaluation yield equal ids.
	 */
	public static String getId(JSONObject obj) throws JSONException {
		String positionId = obj.getJSONObject("position").getString("id");
		String interviewId = obj.getJSONObject("interview").getString("id");
		return positionId + "_" + interviewId + "eval";
	}

	@Override
	public String getLogTag() {
		return "Evaluation";
	}

	public Position getPosition(JsonGraphBase graph) {
		return graph.getPosition(positionId);
	}

	public Interview getInterview(JsonGraphBase graph) {
		return graph.getInterview(interviewId);
	}

	/**
	 * Returns averageRating, not the rating field, as a float, and 0 when it is absent.
	 */
	public float getRating() {
		return averageRating != null ? averageRating.floatValue() : 0.0f;
	}

	public String getDecisionRaw(String defaultString) {
		return decision != null ? decision : defaultString;
	}
	
	public String getDecisionLocalized(Context context, String defaultString) {
		if (decision != null) {
			final String packageName = context.getPackageName();
			// A decision of "YES" looks up the string resource recommend_yes_short. Locale.US
			// keeps the lower-casing independent of the device locale. Every decision needs a
			// matching resource, or getIdentifier returns 0 and getString throws.
			int resId = context.getResources().getIdentifier("recommend_" + decision.toLowerCase(Locale.US) + "_short", "string", packageName);
			String resString = context.getString(resId);
			return Utils.capitilizeFirstLetter(resString);
		}
		return defaultString;
	}
}
