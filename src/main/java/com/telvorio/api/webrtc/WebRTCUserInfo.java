package com.telvorio.api.webrtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wraps the erizo streamId that is used as a key in many of the event and callback methods for producing
 * and subscribing to streams.  We wrap this so down the pipeline we can map the streams with userInfo info such as
 * audio or video muted and the users full name.
 */
public class WebRTCUserInfo {

	//for simplified local usage
	private String fullName;
	private boolean candidate;
	private boolean audioMuted;
	private boolean videoMuted;
	private String id;
	
	/** Parse from erizo json: {"isCandidate":true,"userFullName":"...","audioMuted":false,"videoMuted":false} */
	public WebRTCUserInfo(JSONObject json) throws JSONException {
		refresh(json);
	}
	
	/** For local usage to wrap local video streams. */
	public WebRTCUserInfo(String fullName, boolean candidate, boolean audioMuted, boolean videoMuted) {
		this.fullName = fullName;
		this.candidate = candidate;
		this.audioMuted = audioMuted;
		this.videoMuted = videoMuted;
	}
	
	/** Parse from erizo json: {"isCandidate":true,"userFullName":"...","audioMuted":false,"videoMuted":false} */
	public WebRTCUserInfo refresh(JSONObject json) throws JSONException {
		// Each getter throws JSONException when its key is missing or has the wrong type. Fields
		// are set in order, so a failed refresh can leave the earlier ones updated.
		fullName = json.getString("userFullName");
		candidate = json.getBoolean("isCandidate");
		audioMuted = json.getBoolean("audioMuted");
		videoMuted = json.getBoolean("videoMuted");
		return this;
	}
	
	/**
	 * The id is not part of the JSON and stays null until set here.
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	public void setAudioMuted(boolean audioMuted) {
		this.audioMuted = audioMuted;
	}
	
	public void setVideoMuted(boolean videoMuted) {
		this.videoMuted = videoMuted;
	}
	
	public String getFullName() {
		return fullName;
	}

	public boolean isCandidate() {
		return candidate;
	}

	public boolean isAudioMuted() {
		return audioMuted;
	}

	public boolean isVideoMuted() {
		return videoMuted;
	}
	
	public String getId() {
		return id;
	}
}
