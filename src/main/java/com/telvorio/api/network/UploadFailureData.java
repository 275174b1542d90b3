/*
 * Holds the details of one failed upload: error code, URL, interview code, question id and answer
 * content. It converts them to and from a JSONObject keyed by the KEY_EXTRA constants, so parse
 * reads exactly the keys toJSON writes.
 */
package com.telvorio.api.network;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFailureData {
    public static final String KEY_EXTRA_ERROR_CODE = "Error Code";
    public static final String KEY_EXTRA_URL = "URL";
    public static final String KEY_EXTRA_INTERVIEW_CODE = "Interview Code";
    public static final String KEY_EXTRA_QUESTION_ID = "Question ID";
    public static final String KEY_EXTRA_ANSWER_CONTENT = "Answer Content";
    public static final String KEY_EXTRA_USE_SAVED_DATA = "Use Saved Data";

    public int errorCode;
    public String url;
    public String interviewCode;
    public String questionID;
    public String answer;

    public UploadFailureData(int errorCode,
            String url,
            String interviewCode,
            String questionID,
            String answer) {
        this.errorCode = errorCode;
        this.url = url;
        this.interviewCode = interviewCode;
        this.questionID = questionID;
        this.answer = answer;
    }

    public UploadFailureData(JSONObject json) {
        parse(json);
    }

    /**
     * Missing keys fall back to fixed placeholders instead of failing: an empty object gives
     * errorCode 0 and the literal placeholder string for each text field.
     */
    public void parse(JSONObject json) {
        errorCode = json.optInt(KEY_EXTRA_ERROR_CODE, 0);
        url = json.optString(KEY_EXTRA_URL, "url");
        interviewCode = json.optString(KEY_EXTRA_INTERVIEW_CODE, "xxxxxx-yyyyyy");
        questionID = json.optString(KEY_EXTRA_QUESTION_ID, "id");
        answer = json.optString(KEY_EXTRA_ANSWER_CONTENT, "answer");
    }

    /**
     * A JSONException is printed and the partly filled object is returned. JSONObject.put drops a
     * key whose value is null, so a null field is absent here and parse would restore its
     * placeholder.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_EXTRA_ERROR_CODE, errorCode);
            json.put(KEY_EXTRA_URL, url);
            json.put(KEY_EXTRA_INTERVIEW_CODE, interviewCode);
            json.put(KEY_EXTRA_QUESTION_ID, questionID);
            json.put(KEY_EXTRA_ANSWER_CONTENT, answer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
