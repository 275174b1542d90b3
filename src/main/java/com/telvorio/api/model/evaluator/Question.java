/*
 * Parses a question, turning its type string into an enum with a custom parser, and its optional
 * code-sample input and output. The key registry is built once in the static block, with
 * QUESTION_TYPE_COUNT excluded from it. CodeVueSample overrides parsing so sample results already
 * held on an instance survive when that instance is parsed again.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.Video;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Question extends JSONifiable {
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	
	public static class CodeVueSample extends JSONifiable {
		private static Map<String, JsonKey> jsonKeys = new HashMap<>();
		
		static {
			Class<CodeVueSample> myClass = CodeVueSample.class;
			generateJsonVariables(myClass, jsonKeys, null);
		}
		
		@Override
		protected Map<String, JsonKey> getJsonKeyArray() {
			return jsonKeys;
		}
		
		public String description;
		public String[] samples;
		public String[] sampleResults;

		public CodeVueSample(JSONObject json) {
			parseAllKeys(json);
		}
		
		@Override
		synchronized public JSONifiable parseAllKeys(JSONObject json) {
			String[] oldSampleResults = sampleResults;
			JSONifiable obj = super.parseAllKeys(json);
			if (samples != null && (sampleResults == null || samples.length != sampleResults.length) ) {
				sampleResults = new String[samples.length];
			}
			if (oldSampleResults != null) {
				for (int i = 0; i < sampleResults.length && i < oldSampleResults.length; i++) {
					sampleResults[i] = oldSampleResults[i];
				}
			}
			return obj;
		}

		@Override
		public String getId() { return "CodeVueSample"; }

		@Override
		protected String getLogTag() { return "CodeVueSample"; }
	}

	public static enum Type {
		INVALID,
		VIDEO,
		ESSAY,
		CODEVUE,
		SCREEN_SHARE, 
		MULTIPLE_CHOICE,
		MULTIPLE_SELECTION,
		SHORT_ANSWER,
		AUDIO,
		RANKING
	}
	/**
	 * The number of Type constants, 10 here; it is left out of the JSON keys by the static block.
	 */
	public static final int QUESTION_TYPE_COUNT = Type.values().length;
	
	public static class Input extends CodeVueSample {
		public Input(JSONObject json) {
			super(json);
		}
	}

	public static class Output extends CodeVueSample {
		public Output(JSONObject json) {
			super(json);
		}
	}

	/**
	 * Tries the exact constant name first, then hyphen or underscore spellings in any case;
	 * "verbal" maps to AUDIO and "prog-challenge" maps to CODEVUE. "invalid" gives INVALID, while
	 * any other unknown text raises ParseException, unlike Position's parsers, which fall back to
	 * UNKNOWN.
	 */
	private static JsonObjectParser<Type> typeParser = new JsonObjectParser<Question.Type>() {
			public Type parseObject(Object parent, JSONObject obj, String key) 
					throws ParseException {
				
				String type = obj.optString(key);
				try {
					return Type.valueOf(type);
				} catch (IllegalArgumentException e) {
					if (type != null && !type.equals("invalid")) {
						if (type.equalsIgnoreCase("essay")) {
							return Type.ESSAY;
						} else if (type.equalsIgnoreCase("multiple-choice")) {
							return Type.MULTIPLE_CHOICE;
						} else if (type.equalsIgnoreCase("multiple_choice")) {
							return Type.MULTIPLE_CHOICE;
						} else if (type.equalsIgnoreCase("multiple-selection")) {
							return Type.MULTIPLE_SELECTION;
						} else if (type.equalsIgnoreCase("multiple_selection")) {
							return Type.MULTIPLE_SELECTION;
						} else if (type.equalsIgnoreCase("short-answer") || type.equalsIgnoreCase("short_answer")) {
							return Type.SHORT_ANSWER;
						} else if (type.equalsIgnoreCase("video")) {
							return Type.VIDEO;
						} else if (type.equalsIgnoreCase("prog-challenge")) {
							return Type.CODEVUE;
						} else if (type.equalsIgnoreCase("prog_challenge")) {
							return Type.CODEVUE;
						} else if (type.equalsIgnoreCase("verbal")) {
							return Type.AUDIO;
						} else if (type.equalsIgnoreCase("screen-share") || type.equalsIgnoreCase("screen_share")) {
							return Type.SCREEN_SHARE;
						} else if(type.equalsIgnoreCase("ranking")) {
							return Type.RANKING;
						} else {
							throw new ParseException("Unhandled type: " + type);
						}
					} else {
						return Type.INVALID;
					}
				}
			}
	};
	
	static {
		Set<String> ignored = new HashSet<>();
		ignored.add("QUESTION_TYPE_COUNT");
		
		Class<Question> myClass = Question.class;
		generateJsonVariables(myClass, jsonKeys, null, ignored);
		
		jsonKeys.get("type").setJsonParser(typeParser);
	}
	
	public String id;
	public Type type;
	public Video video;
	public Document document;
	public String text;
	public String category;
	public String description;
	public String title;
	public String[] options;
	public String[] optionTargets;
	
	public Integer maxDuration;
	
	public Integer correctOptionIndex;
	
	public Input input;
	public Output output;
	
	@Override
	protected Map<String, JsonKey> getJsonKeyArray() {
		return jsonKeys;
	}

	public Question(JSONifiable parent, JSONObject jsonObject) {
		// The parent link is set before parsing, so it is already in place while the keys are
		// read.
		this.prefParent = parent;
		parseAllKeys(jsonObject);
	}

	@Override
	public String getLogTag() { return "Question"; }
}
