/*
 * Holds brand display data read from JSON: logo, local logo, slogan and two colors. The
 * constructor reads every key, fills the matching field, parses color strings into Integers, and
 * logs unknown keys. serializeToJson writes all five fields back.
 */
package com.telvorio.api.model;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Brand extends JSONifiable {
	private final static String TAG = Brand.class.getSimpleName();

	private final static String KEY_LOGO = "logo";
	private final static String KEY_LOCAL_LOGO = "localLogo";
	private final static String KEY_SLOGAN = "slogan";
	private final static String KEY_PRIMARY_COLOR = "primaryColor";
	private final static String KEY_SECONDARY_COLOR = "secondaryColor";


	public String logo = null;
	public String localLogo = null;
	public String slogan = null;
	public Integer primaryColor = null;
	public Integer secondaryColor = null;

	/**
	 * A null json, or a missing key, leaves the matching field null.
	 */
	public Brand(JSONObject json) {
		if (json != null) {
			Iterator<?> iter = json.keys();
			while(iter.hasNext()) {
				String key = (String)iter.next();
				try {
					if (key.equals(KEY_LOGO)) {
						logo = json.optString(key);
					} else if (key.equals(KEY_LOCAL_LOGO)) {
						localLogo = json.optString(key);
                    } else if (key.equals(KEY_SLOGAN)) {
						slogan = json.optString(key);
					} else if (key.equals(KEY_PRIMARY_COLOR)) {
						// Colors are stored as parsed Integers, so serialization writes the number
						// and not the original string.
						primaryColor = Utils.parseColor(json.optString(key));
					} else if (key.equals(KEY_SECONDARY_COLOR)) {
						secondaryColor = Utils.parseColor(json.optString(key));
					} else {
						if (Log.doK) Log.i(TAG, "Unhandled json key: " + key);
					}
				} catch (IllegalArgumentException e) {
					if (Log.isE) Log.e(TAG, "Error parsing json: " + e.getMessage());
				}
			}
		}
	}

    @Override
    protected void serializeToJson(JSONObject json, boolean ignoreLinks) throws JSONException {
        // JSONObject.put with a null value removes the key, so fields that were never set do not
        // appear in the output.
        json.put(KEY_SECONDARY_COLOR,  secondaryColor);
        json.put(KEY_LOGO,  logo);
        json.put(KEY_LOCAL_LOGO,  localLogo);
        json.put(KEY_SLOGAN,  slogan);
        json.put(KEY_PRIMARY_COLOR,  primaryColor);
    }
}
