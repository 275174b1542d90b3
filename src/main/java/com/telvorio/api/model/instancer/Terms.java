/*
 * Holds terms data parsed from JSON: whether explicit agreement is required, a base text, and an
 * array of custom entries that each have an enable flag and a text. Both classes register their
 * fields once, in static initialisers, through generateJsonVariables and keep separate key and
 * link maps per class. Each constructor fills its instance with parseAllKeys.
 */
package com.telvorio.api.model.instancer;

import com.telvorio.api.model.JSONifiable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Terms extends JSONifiable{
	/**
	 * The maps are static, so they are built once per class and shared by every instance; the
	 * getters below hand them to the JSONifiable parsing.
	 */
	private static Map<String, JsonKey> jsonKeys   = new HashMap<String, JsonKey>();
	private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();
	static{
		Class myClass = Terms.class;
		generateJsonVariables(myClass, jsonKeys, jsonLinks, null);
	}

	public boolean explicitAgreementRequired;
	public String baseTermsText;
	public CustomTerms[] customTerms;



	@Override
	protected Map<String, JsonKey> getJsonKeyArray(){ return jsonKeys; }

	@Override
	protected Map<String, JsonKey> getJsonLinkArray(){ return jsonLinks; }

	public Terms(JSONObject json){
		parseAllKeys(json);
	}

	@Override
	public String getLogTag(){
		return "Terms";
	}

	/**
	 * Keeps its own static key and link maps, generated from the fields of CustomTerms.
	 */
	public static class CustomTerms extends JSONifiable{
		private static Map<String, JsonKey> jsonKeys  = new HashMap<String, JsonKey>();
		private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();
		static{
			Class myClass = CustomTerms.class;
			generateJsonVariables(myClass, jsonKeys, jsonLinks, null);
		}

		public boolean enable;
		public String text;

		@Override
		protected Map<String, JsonKey> getJsonKeyArray(){ return jsonKeys; }

		@Override
		protected Map<String, JsonKey> getJsonLinkArray(){ return jsonLinks; }

		public CustomTerms(JSONObject json){
			parseAllKeys(json);
		}
	}
}
