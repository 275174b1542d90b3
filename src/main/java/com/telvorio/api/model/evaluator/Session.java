/*
 * Holds a live interview session, its participants, questions and linked answers. Its status
 * string drives isCanceled, isFinished and the choice of icon. The static block registers the keys
 * once, leaving out "interview".
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.R;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.Video;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Session extends JSONifiable {
	
	private static Set<String> ignoredKeys;
	
	public static class Participant extends JSONifiable {
		public String fullName;
		public String username;
	}
	
	public String id;
	public String startTime;
	public String status;
	public String name;
	public String code;
	public Boolean usedWhiteboard;
	public Video video;
	public Interview interview;
	
	public List<Participant> participants;
	
	@JsonLink private JSONifiableArray<Answer> answers = new JSONifiableArray<>(
	        this, Answer.class);
	
	public List<Question> questions;

	public Session(JSONifiable parent, JSONObject jsonObject) {
		super(parent, jsonObject);
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	public List<Question> getQuestions() {
		return questions;
	}

	public Answer[] getAnswers() {
		return answers.get();
	}
	
	public JSONifiableArray<Answer> getAnswersArray() { return answers; }
	
	public boolean isCanceled() {
		return "canceled".equals(status);
	}
	
	public boolean isFinished() {
		// Any status other than "not-started" or "in-progress" counts as finished, including
		// "canceled" and a null status.
		return "not-started".equals(status) || "in-progress".equals(status) ? false : true;
	}
	
	public boolean hasParticipant(String userName) {
		boolean hasParticipant = false;
		if (participants != null) {
			for (Participant participant : participants) {
				// Called on userName, so userName must not be null; participants with a null
				// username never match.
				if (userName.equals(participant.username)) {
					hasParticipant = true;
					break;
				}
			}
		}
		return hasParticipant;
	}
	
	/**
	 * "not-started" gives the clock icon, "in-progress" the in-progress icon, and any other value
	 * the complete icon.
	 */
	public int getStatusIcon() {
		return "not-started".equals(status) ? R.drawable.live_sched_clock : 
			"in-progress".equals(status) ? R.drawable.live_sched_in_progress : 
			R.drawable.live_sched_complete;
	}

	public boolean didLiveInterviewUsedWhiteboard() {
		// A missing value counts as not used.
		return usedWhiteboard != null ? usedWhiteboard : false;
	}

	static {
		ignoredKeys = new HashSet<>();
		ignoredKeys.add("interview");
		generateJsonVariables(Session.class, ignoredKeys);
	}
}
