package com.telvorio.api.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Session extends JSONifiable
{
	public String code;
	
	/**
	 * a map that stores the name of which Session-like param
	 * maps to which json path, gets built internally.
	 */
	private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
	private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();
	static
	{
		// Builds the key and link maps once at class load. Links are kept separately so
		// serialization can skip them.
		generateJsonVariables(Session.class, jsonKeys, jsonLinks, null);
	}
	
	@Override
	protected Map<String, JsonKey> getJsonKeyArray()
	{
		return jsonKeys;
	}
	
	@Override
	protected Map<String, JsonKey> getJsonLinkArray()
	{
		return jsonLinks;
	}
	
	public Session(JSONObject json)
	{
		parseAllKeys(json);
	}
	
	/**
	 * Called when fields are parsed to get the tag for logging.	
	 * @hide
	 */
	@Override
	public String getLogTag()
	{
		return "Session";
	}
}
