/*
 * Holds a set of feature switches parsed from JSON, each a nested Feature with a nullable allow
 * flag. The is…Enabled and is…Required accessors all go through isAllowed. A switch that is
 * missing, has no flag or is set false therefore reads as off. clear resets every switch to null,
 * so all of them read as off until the next parse.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Features extends JSONifiable {
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	static
	{
		Class myClass = Features.class;
		generateJsonVariables(myClass, jsonKeys, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, JsonKey> getJsonKeyArray()
	{
		return jsonKeys;
	}

	public static class Feature extends JSONifiable {
		private static Map<String, JsonKey> jsonKeys = new HashMap<>();
		static
		{
			Class myClass = Feature.class;
			generateJsonVariables(myClass, jsonKeys, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, JsonKey> getJsonKeyArray()
		{
			return jsonKeys;
		}

		public Boolean allow;

		public Feature(JSONObject json) {
			parseAllKeys(json);
		}

		@Override
		public String getId() {
			// A Feature has no id of its own, so it reports the fixed id "self".
			return "self";
		}

		@Override
		protected String getLogTag() {
			return "Features$Feature";
		}
	}

	public Feature candidate_thumbnails;

	public Feature notes;

	public Feature ratings;

	public Feature recommendations;

	public Feature require_ratings;

	public Feature require_recommendations;

	public Feature codevue;

	public Feature codevue_scoring;

	public Feature public_link;

    public Feature on_demand;

	public Feature maybe_recommendations;

	public Features(JSONObject json) {
		parseAllKeys(json);
	}
	
	public void clear() {
		candidate_thumbnails = null;
		recommendations = null;
		ratings = null;
		notes = null;
		codevue = null;
		codevue_scoring = null;
		public_link = null;
        on_demand = null;
		maybe_recommendations = null;
		require_ratings = null;
		require_recommendations = null;
	}

	@Override
	protected String getLogTag() {
		return "Features";
	}

	@Override
	public String getId() {
		return "self";
	}

	public boolean isThumbnailsEnabled() {
		return isAllowed(candidate_thumbnails);
	}

	public boolean isNotesEnabled() {
		return isAllowed(notes);
	}
	
	public boolean isRatingsEnabled() {
		return isAllowed(ratings);
	}
	
	public boolean isRecommendationsEnabled() {
		return isAllowed(recommendations);
	}
	
	public boolean isPublicLinkEnabled() {
		return isAllowed(public_link);
	}

    public boolean isOnDemandEnabled() {
        return isAllowed(on_demand);
    }

	public boolean isMaybeEnabled() {
		return isAllowed(maybe_recommendations);
	}
	
	/**
	 * Reads require_ratings by the same rule, so a missing entry means ratings are not required.
	 */
	public boolean isRatingRequired() {
		return isAllowed(require_ratings);
	}
	
	public boolean isRecommendationRequired() {
		return isAllowed(require_recommendations);
	}

	private boolean isAllowed(Feature f)
	{
		// Unboxes allow only after both null checks. For example, allow == null gives false rather
		// than a NullPointerException, and allow == true gives true.
		return f != null && f.allow != null && f.allow ? f.allow : false;
	}

	@Override
	public synchronized JSONifiable parseAllKeys(JSONObject json) {
		return super.parseAllKeys(json);
	}
}
