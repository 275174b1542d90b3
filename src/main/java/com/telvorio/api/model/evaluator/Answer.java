package com.telvorio.api.model.evaluator;

import com.google.gson.Gson;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.Video;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class Answer extends JSONifiable {
	/**
	 * Plain keys and linked children are tracked in separate maps.
	 */
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	private static Map<String, JsonKey> jsonLinks = new HashMap<>();
	static
	{
		Class myClass = Answer.class;
		generateJsonVariables(myClass, jsonKeys, jsonLinks, null);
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

	public String publicCode;
	public String answer;
	public String language;
	public int score;

	public Integer selectedOptionIndex;
	public int[] selectedOptionIndices;
	public OptionTargetPair[] selectedOptionsAndTargets;

	public Evaluation myEvaluation;
	public Question question;
	public Video video;

	/**
	 * Comments are created with this answer as their parent.
	 */
	@JsonLink
	private JSONifiableArray<Comment> comments = new JSONifiableArray<>(this,
			Comment.class);

	@SuppressWarnings("rawtypes")
	public Answer(JSONifiable parent, JSONObject json) {
		prefParent = parent;
		parseAllKeys(json);
	}

	/**
	 * Narrows the parent type. This throws ClassCastException if the answer was built with a
	 * parent that is not an Interview.
	 */
	@Override
	public Interview getPrefParent() {
		return (Interview) super.getPrefParent();
	}

	/**
	 * Returns whether this Answer has an associated video.
	 * 
	 * @return True if the answer has a video, false otherwise.
	 */
	public boolean isVideoAnswer() {
		return video != null;
	}

	/**
	 * Returns the rating.
	 * 
	 * @return rating.
	 */
	public double getRating() {
		// An answer with no evaluation, or with an evaluation that has no rating yet, reads as
		// 0.0.
		return myEvaluation != null && myEvaluation.rating != null ? myEvaluation.rating : 0.0;
	}

	/**
	 * Sets the rating of the Evaluation object.
	 * 
	 * @param rating
	 *            The rating to set to Evaluation object.
	 */
	public void setRating(double rating) {
		// An Evaluation is only created when none exists. Otherwise the existing one's rating is
		// overwritten. The new one is empty, as JSONifiable's parser makes it from json without
		// ids: a fetched answer has no parent to take the position and interview ids from.
		if (myEvaluation == null) {
			myEvaluation = new Gson().fromJson("{}", Evaluation.class);
		}
		myEvaluation.rating = rating;
	}

	/**
	 * Returns the comments.
	 * 
	 * @return comments.
	 */
	public JSONifiableArray<Comment> getComments() {
		return comments;
	}

	@Override
	public String getLogTag() {
		return "Answer";
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Returns whether the question has a correct option.
	 * 
	 * @param question
	 * @return True if a correct option index is set
	 */
	public boolean hasCorrect(Question question) {
		// Both null and -1 mean the question has no correct option.
		return !(question.correctOptionIndex == null || question.correctOptionIndex == -1);
	}

	/**
	 * Returns whether the question was answered correctly. Only use for
	 * questions that have correct answers.
	 * 
	 * @param question
	 * @return True if correct
	 */
	public boolean isCorrect(Question question) {
		return question.correctOptionIndex == selectedOptionIndex;
	}

	public String getThumbnailUri() {
		// Null when the answer has no video.
		return video != null ? video.thumbnailUrl : null;
	}



    /**
     * Holds one chosen option and its target, as read into selectedOptionsAndTargets.
     */
    public static class OptionTargetPair extends JSONifiable {
        public int option;
        public int optionTarget;
    }
        
}
