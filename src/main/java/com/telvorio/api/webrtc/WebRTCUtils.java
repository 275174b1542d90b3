/*
 * Converts between the JSON used in signaling and the WebRTC types the peer connection needs:
 * media constraints, ICE servers, session descriptions, ICE connection state and stats values. The
 * string overloads parse the text and hand it to the JSONObject overloads, so both share one set
 * of rules. Parse failures come back as unchecked RuntimeExceptions. The exception is
 * parseIceServers, which passes JSONException on to its caller.
 */
package com.telvorio.api.webrtc;

import com.telvorio.api.logging.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class WebRTCUtils {
	public static final String TAG = "WebRTCUtils";
	
		//Coerce the passed constraints from a string to a MediaConstraints for the peer connection factory.
	public static MediaConstraints parseConstraints(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			return parseConstraints(json);
		} catch (JSONException e) {
			// A JSONException from malformed text is rethrown as an unchecked exception, so
			// callers never have to catch JSONException here.
			throw new RuntimeException("Parse failed; bad constraints.");
		}
	}
	
	//Coerce the passed constraints from a JSONObject to a MediaConstraints for the peer connection factory.
	public static MediaConstraints parseConstraints(JSONObject json) {
		MediaConstraints mediaConstraints = new MediaConstraints();
		try {
			// A key that is missing or holds the wrong type yields null from the opt getters, and
			// the helpers then skip it, so that list stays empty.
			parseConstraints(mediaConstraints.optional, json.optJSONArray("optional"));
			parseConstraints(mediaConstraints.mandatory, json.optJSONObject("mandatory"));
		} catch (JSONException e) {
			throw new RuntimeException("Parse failed; bad constraints.");
		}
		
		return mediaConstraints;
	}
	
	//Gets list of ice servers.
	public static List<PeerConnection.IceServer> parseIceServers(JSONObject json) throws JSONException {
		ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
		JSONArray iceServerArray = json.getJSONArray("iceServers");
		for (int i = 0; i < iceServerArray.length(); i++) {
			JSONObject iceServerDict = iceServerArray.getJSONObject(i);
			// "url" is required and its absence throws, while username and credential fall back to
			// null.
			String url = iceServerDict.getString("url");
			String username = iceServerDict.optString("username", null);
			String credential = iceServerDict.optString("credential", null);
			// The three-argument form is chosen only by whether a username exists, so
			// {"url":"turn:x","username":"u"} builds a server with a null credential.
			PeerConnection.IceServer iceServer = (username != null)
					? new PeerConnection.IceServer(url, username, credential)
					: new PeerConnection.IceServer(url);
			iceServers.add(iceServer);
		}
		return iceServers;
	}

	//Convert sessionDesc object to json string.
	public static JSONObject sessionDescriptionToJson(SessionDescription sessionDescription) {
		if (Log.isV) Log.v(TAG, "sessionDescriptionToJsonString");
		JSONObject json = new JSONObject();

		try {
			// The key written is "messageType", not "type"; jsonToSessionDescription reads either
			// one, so it accepts both this output and objects keyed by "type".
			json.put("messageType", sessionDescription.type.canonicalForm());
			json.put("sdp", sessionDescription.description); //notice description is the sdp
		} catch (JSONException e) {
			throw new RuntimeException("Bad json creation.  Check code. (2)");
		}
		return json;
	}

	//Converts json string to SessionDescription
	public static SessionDescription jsonToSessionDescription(JSONObject json) {
		SessionDescription.Type type;
		try {

			type = SessionDescription.Type.fromCanonicalForm(json.getString("messageType"));
		} catch (JSONException e) {
			// Fallback for objects keyed by "type", such as {"type":"offer","sdp":"..."}, which
			// gives an OFFER description.
			try {
				type = SessionDescription.Type.fromCanonicalForm(json.getString("type"));
			} catch (JSONException e1) {
				throw new RuntimeException("Parse failed; bad session description.");
			}
		}

		try {
			String sdp = json.getString("sdp");
			return new SessionDescription(type, sdp);
		}
		catch (JSONException e2) {
			throw new RuntimeException("Parse failed; bad session description.");
		}
	}

	public static SessionDescription jsonToSessionDescription(String jsonStr) {
		JSONObject json;
		try {

			json = new JSONObject(jsonStr);
			return jsonToSessionDescription(json);
		} catch (JSONException e) {
			throw new RuntimeException("Parse failed; bad session description.");
		}
	}
	
	//Helper for onIceConnectionChange.
	public static JSONObject iceConnectionStateToJson(PeerConnection.IceConnectionState state) {
		JSONObject json;
		try {
			// For example, CONNECTED becomes {"currentTarget":{"iceConnectionState":"connected"}}.
			// Locale.ROOT keeps the lowercase form the same under every device locale.
			JSONObject json2 = new JSONObject().put("iceConnectionState", state.name().toLowerCase(Locale.ROOT));
			json = new JSONObject().put("currentTarget", json2);
		} catch (JSONException e) {
			throw new RuntimeException("Bad json creation.  onIceGatheringChange");
		}
		
		return json;
	}
	
	public static String jsonToJavascriptString(JSONObject json) {
		return json.toString();
    }
	
	private static void parseConstraints(List<MediaConstraints.KeyValuePair> list, JSONArray jsonArray) throws JSONException {
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject constraint = jsonArray.getJSONObject(i);
				// Each array element is expected to be a one-key object, and only its first key is
				// read; {"DtlsSrtpKeyAgreement":"true"} becomes one pair. An empty element object
				// makes next() throw.
				String nextKey = constraint.keys().next();
				// getString turns non-string values into text, so a JSON boolean true is stored as
				// "true".
				String value = constraint.getString(nextKey);
				list.add(new MediaConstraints.KeyValuePair(nextKey, value));
			}
		}
	}
	
	//Mandatory constraints.  Json parses unordered.
	private static void parseConstraints(List<MediaConstraints.KeyValuePair> list, JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			Iterator<String> iterator = jsonObject.keys();
			while(iterator.hasNext()) {
				String nextKey = iterator.next();
				String value = jsonObject.getString(nextKey);
				list.add(new MediaConstraints.KeyValuePair(nextKey, value));
			}
		}
	}
	
	public static Map<String, String> statsReportValuesToMap(StatsReport statsReport) {
		Map<String, String> map = new HashMap<>();
		for(StatsReport.Value val : statsReport.values) {
			// Names that appear more than once keep only the value seen last.
			map.put(val.name, val.value);
		}
		return map;
	}

}
