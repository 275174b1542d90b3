/*
 * Models a comment parsed from JSON: its text, category, optional time offset, creation date and
 * an Author that holds a full name. The class-wide key map is filled at class load. After that,
 * the "category" key gets a custom parser, so loose category strings map onto CommentCategory.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Comment extends JSONifiable {
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	private static Map<String, JsonKey> jsonLinks = new HashMap<>();
	/**
	 * Tries the exact constant name first. For example, "GOOD" maps directly. "Good" fails valueOf
	 * and then matches GOOD case-insensitively. "neutral" falls through to GENERAL.
	 */
	private static JsonObjectParser<CommentCategory> categoryJsonObjectParser = new JsonObjectParser<CommentCategory>() {
		@Override
		public CommentCategory parseObject(Object parent, JSONObject obj, String key)
				throws ParseException {
			String category = obj.optString(key);
			CommentCategory rv;
			try {
				rv = CommentCategory.valueOf(category);
			} catch (IllegalArgumentException e) {
				// Fall back to case-insensitive matching; anything unknown is GENERAL.
				rv = "good".equalsIgnoreCase(category) ? CommentCategory.GOOD : "bad"
						.equalsIgnoreCase(category) ? CommentCategory.BAD : CommentCategory.GENERAL;
			}
			return rv;
		}
	};
	static
	{
		Class myClass = Comment.class;
		generateJsonVariables(myClass, jsonKeys, jsonLinks, null);

		// Relies on generateJsonVariables having registered a key named after the category field.
		// If that field is renamed, get returns null and class initialization fails.
		jsonKeys.get("category").setJsonParser(categoryJsonObjectParser);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, JsonKey> getJsonKeyArray()
	{
		return jsonKeys;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, JsonKey> getJsonLinkArray()
	{
		return jsonLinks;
	}

	public String id;

	public String text;
	/**
	 * Holds GENERAL until parsing assigns a category.
	 */
	public CommentCategory category = CommentCategory.GENERAL;
	public Long offsetMillis;

	public String createDate;

	public Author author;

	@SuppressWarnings("rawtypes")
	public Comment(JSONifiable parent, JSONObject json) {
		prefParent = parent;
		parseAllKeys(json);
	}

	@Override
	public String getLogTag() {
		return "Comment";
	}

	@Override
	public String getId() {
		return id;
	}

	public static class Author extends JSONifiable {
		private static Map<String, JsonKey> jsonKeys = new HashMap<>();
		static
		{
			Class myClass = Author.class;
			generateJsonVariables(myClass, jsonKeys, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, JsonKey> getJsonKeyArray()
		{
			return jsonKeys;
		}

		public String fullName;

		public Author(JSONObject json) {
			parseAllKeys(json);
		}

		@Override
		public String getId() {
			// Author has no id of its own, so it reports the fixed id "self".
			return "self";
		}

		@Override
		protected String getLogTag() {
			return "Comment$Author";
		}
	}

	public enum CommentCategory {
		BAD,
		GOOD,
		GENERAL;
	}
}
