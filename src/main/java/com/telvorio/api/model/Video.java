/*
 * Turns a JSON video object into public fields and back. Each class here keeps its own static key
 * map, which `generateJsonVariables` fills once when the class loads. Each constructor then calls
 * `parseAllKeys` to fill that object's fields from the JSON. `Video` sets up a custom parser for
 * its `type` entry. The nested `DownloadUrls` and `DownloadHeadUrls` objects repeat the same
 * static-map-plus-`parseAllKeys` pattern.
 */
package com.telvorio.api.model;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Video extends JSONifiable {

	private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

	private static final JsonObjectParser<Type> typeParser = new JsonObjectParser<Video.Type>()
	{
		@Override
		public Type parseObject(Object parent, JSONObject json, String key)
				throws ParseException {
			return Type.Parse(json.optString(key));
		}
	};

	static {
		generateJsonVariables(Video.class, jsonKeys, null);
		// This must run after `generateJsonVariables`. If the map holds no "type" entry, `get`
		// returns null, and the static initializer fails with a `NullPointerException` when the
		// class loads.
		jsonKeys.get("type").setJsonParser(typeParser);
	}
	
	public String id = null;
	public String name = null;
	public String transcript = null;
	
	public String thumbnailUrl = null;

    public String hlsUrl = null;
    public String dashUrl = null;

	public DownloadUrls downloadUrls = null;
	public DownloadHeadUrls downloadHeadUrls = null;
	
	public Type type = null;

	@Override
	protected Map<String, JsonKey> getJsonKeyArray() {
		return jsonKeys;
	}

	public Video(JSONObject json) {
		parseAllKeys(json);
	}

	/**
	 * gets the log tag for the video object to
	 * easily find it in logcat.
	 * 
	 * @hide
	 */
	@Override
	public String getLogTag() {
		return "Video";
	}

	@Override
	protected void serializeToJson(JSONObject json, boolean ignoreLinks)
			throws JSONException, IllegalAccessException
	{
		serializeJsonVariables(json, ignoreLinks);
	}

	public enum Type {
		INVALID, QUESTION, SCENARIO, ON_DEMAND, LIVE;

		private final static String TYPE_INVALID = "invalid";
		private final static String TYPE_QUESTION = "question";
		private final static String TYPE_SCENARIO = "scenario";
		private final static String TYPE_ON_DEMAND = "on-demand";
		private final static String TYPE_LIVE = "live";

		/**
		 * Accepts both constant names and JSON names. For example, "LIVE" returns from `valueOf`
		 * directly. "on-demand" makes `valueOf` throw `IllegalArgumentException` and is then
		 * matched against `TYPE_ON_DEMAND`. Unlike `Question.Type`, an unknown string throws
		 * `ParseException` instead of returning `INVALID`.
		 */
		public static Type Parse(String type) throws ParseException {
			try
			{
				return valueOf(type);
			}
			catch(IllegalArgumentException e)
			{
				// not a constant name, fall through to the json names
			}
			if (type == null || type.equals(TYPE_INVALID))
				return INVALID;

			if (type.equals(TYPE_QUESTION))
				return QUESTION;
			else if (type.equals(TYPE_SCENARIO))
				return SCENARIO;
			else if (type.equals(TYPE_ON_DEMAND))
				return ON_DEMAND;
			else if (type.equals(TYPE_LIVE))
				return LIVE;
			else
				throw new ParseException("Unhandled type: " + type);
		}

		/**
		 * Gives the JSON names, so `Parse` reads them back: `ON_DEMAND` becomes "on-demand", which
		 * parses back to `ON_DEMAND`.
		 */
		public String toString() {
			return this == QUESTION ? TYPE_QUESTION
					: this == SCENARIO ? TYPE_SCENARIO
							: this == ON_DEMAND ? TYPE_ON_DEMAND
									: this == LIVE ? TYPE_LIVE : TYPE_INVALID;
		}

	}
	
	public static class DownloadUrls extends JSONifiable
	{
		/**
		 * This map is separate from the outer `Video.jsonKeys`, so only the `mp4` field of this
		 * class is mapped here.
		 */
		private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
		static
		{
			generateJsonVariables(DownloadUrls.class, jsonKeys, null, null);
		}
		
		public String mp4;

		@Override
		protected Map<String, JsonKey> getJsonKeyArray() {
			return jsonKeys;
		}
		
		public DownloadUrls(JSONObject json) {
			parseAllKeys(json);
		}
	}
	
	public static class DownloadHeadUrls extends JSONifiable
	{
		private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
		static
		{
			generateJsonVariables(DownloadHeadUrls.class, jsonKeys, null, null);
		}
		
		public String mp4;

		@Override
		protected Map<String, JsonKey> getJsonKeyArray() {
			return jsonKeys;
		}
		
		public DownloadHeadUrls(JSONObject json) {
			parseAllKeys(json);
		}
	}

    public String getBestVideoUrl() {
        // The null check lets a video without a `downloadUrls` object still pass the dash and HLS
        // URLs.
        return Utils.getCorrectVideoUrl(dashUrl, hlsUrl, null, downloadUrls != null ? downloadUrls.mp4 : null);
    }
}
