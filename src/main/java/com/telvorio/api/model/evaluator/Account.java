/*
 * Models an account parsed from JSON: its id, a map of custom interview states, a map of tags and
 * an optional Features object. All instances share one static key map, built once at class load,
 * and getJsonKeyArray hands that map to the base parser. The main-account flag is fixed at
 * construction and only changes how the preference key is formed.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Account extends JSONifiable {
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	static
	{
		Class myClass = Account.class;
		generateJsonVariables(myClass, jsonKeys, null, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, JsonKey> getJsonKeyArray()
	{
		return jsonKeys;
	}

	public String id;

	@JsonLink
	private final JSONifiableMap<Interview.CustomState> customStates = new JSONifiableMap<>(null,
			Interview.CustomState.class);
	@JsonLink
	private final JSONifiableMap<Tag> tags = new JSONifiableMap<>(null, Tag.class);

	public Features features;

	/**
	 * Final, and set before parseAllKeys runs in both constructors. The one-argument form treats
	 * the account as not main.
	 */
	private final boolean isMainAccount;

	public Account(JSONObject json) {
		isMainAccount = false;
		parseAllKeys(json);
	}

	public Account(JSONObject json, boolean isMainAccount) {
		this.isMainAccount = isMainAccount;
		parseAllKeys(json);
	}

	@Override
	public synchronized JSONifiable parseAllKeys(JSONObject json) {
		return super.parseAllKeys(json);
	}

	@Override
	protected boolean useIdForPrefKey() {
		// The main account's preference key leaves out its id, while any other account's key uses
		// it.
		return !isMainAccount;
	}

	public JSONifiableMap<Tag> getTags() {
		return tags;
	}

	public JSONifiableMap<Interview.CustomState> getCustomStates() {
		return customStates;
	}

	public boolean isTagAdmin() {
		// Returns false when features or its flag is missing, so an absent value never grants
		// admin.
		return features != null && features.tagsAccountAdmin != null ? features.tagsAccountAdmin
				: false;
	}

	public static class Features extends JSONifiable {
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

		public Boolean tagsAccountAdmin;

		public Features(JSONObject json) {
			parseAllKeys(json);
		}

		@Override
		public String getId() {
			return "self";
		}

		@Override
		protected String getLogTag() {
			return "Account$Features";
		}
	}
}
