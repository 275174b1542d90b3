/*
 * Models one interview built from a server JSON object. The model covers its questions, optional
 * sections, practice questions, terms and live-session settings, and it can be written back to
 * JSON. The constructor first runs the inherited key parsing, then reads the keys listed below by
 * hand. After that it fills in defaults, links every question back to this interview and gives
 * practice questions their attempt counts and media type. The query methods then walk either the
 * sections or the flat questions array, depending on hasSections, and serializeToJson writes the
 * same keys back out.
 */
package com.telvorio.api.model;

import android.content.Context;
import android.text.TextUtils;

import com.telvorio.api.R;
import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Question.Type;
import com.telvorio.api.model.instancer.Terms;
import com.telvorio.api.model.live.TurnServer;
import com.telvorio.api.utils.AssetLoader;
import com.telvorio.api.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Interview extends JSONifiable {
	private static final String TAG = "Interview";
	
	public static final int UNLIMITED_RETRY_ALLOWANCE = -1;

	private static final String KEY_QUESTIONS = "questions";
	private static final String KEY_PRACTICE_QUESTIONS = "practiceQuestions";
	private static final String KEY_HOST = "host";
	private static final String KEY_CODE = "code";
	private static final String KEY_EULA = "EULA";
	private static final String KEY_POSITION = "position";
	private static final String KEY_CANDIDATE = "candidate";
	private static final String KEY_INTERVIEWER = "interviewer";
	private static final String KEY_MIN_DURATION = "minDuration";
	private static final String KEY_ESTIMATED_MIN_TO_COMPLETE = "estimatedMinutesToComplete";
	private static final String KEY_SECONDS_TO_PREPARE = "secondsToPrepare";
	private static final String KEY_HAS_OPENING_VIDEO = "hasOpeningVideo";
	private static final String KEY_HAS_CLOSING_VIDEO = "hasClosingVideo";
	private static final String KEY_IS_CANCELED = "isCancelled";
	private static final String KEY_IS_TAKEN = "isTaken";
	private static final String KEY_IS_SAMPLE = "isSample";
	private static final String KEY_BRAND = "brand";
	private static final String KEY_LIVE_ALLOW_MOBILE = "liveAllowMobile";
	private static final String KEY_USE_WEBRTC = "useWebrtc";
	private static final String KEY_NPS_SURVEY_URL = "npsSurveyUrl";
	private static final String KEY_DUE_DATE = "dueDate";
    private static final String KEY_TERMS_ACCEPTANCE_REQUIRED = "termsAcceptanceRequired";
    private static final String KEY_EU_CONSENT_REQUIRED = "termsEuConsentRequired";
    private static final String KEY_TERMS = "terms";
	private static final String KEY_QUESTION_COUNT = "questionCount";
	private static final String KEY_UNFINISHED_QUESTION_COUNT = "unfinishedQuestionCount";
	private static final String KEY_LAST_MODIFIED = "lastModified";
	private static final String KEY_RETRY_ALLOWANCE = "retryAllowance";
	
	
	private static final String KEY_SECTIONS = "sections";
	
	public String code = null;
	public String host = null;
	public String eula = null;
	public String position = null;
	public String candidate = null;
	public String interviewer = null;
	public String streamServer = null;
	public String authToken = null;
	public String testAuthToken = null;
	public Integer secondsToPrepare = null;
	public Integer minDuration = null;
	public Integer estimatedMinutesToComplete = null;
	public Integer interviewDurationMinutes = null;
	public Integer retryAllowance = null;
	public Boolean hasOpeningVideo = null;
	public Boolean hasClosingVideo = null;
	public Boolean isCanceled = null;
	public Boolean isTaken = null;
	public Boolean isPastDue = null;
	public Boolean isAvailable = null;
	public Boolean allTermsAccepted = null;
	public Brand brand = null;
	public boolean isSample = false;
	public Boolean liveAllowMobile = null;
	public boolean useWebrtc = false;
	public String npsSurveyUrl = null;
	public String dueDate = null;
    public String liveInterviewStartTime = null;
    public String liveInterviewRoomName = null;
    public boolean termsAcceptanceRequired = false;
    public boolean termsEuConsentRequired = false;
    public Terms terms = null;
    public TurnServer[] turnServers = null;
    public boolean isReady = false;
	public boolean maybe_recommendations_allowed = false;
	public boolean notes_allowed = false;
	public boolean recommendations_allowed = false;
	public boolean ratings_allowed = false;
	public int grading_scale = 5;

	// Live Interview Session
    public Integer liveInterviewDurationMinutes = null;
    public Integer liveInterviewParticipantCount = null;
	public boolean liveInterviewVideoEnabled = true;
	public String liveInterviewAudioMode;

	public Boolean askParticipantsForMos = false;
	public boolean allowChat = false;

	public Session[] sessions = null;
	
	public Section[] sections = null;

	public Question[] questions;
	public Question[] practiceQuestions;

	@Override
	protected Map<String, JsonKey> getJsonKeyArray() {
		return jsonKeys;
	}
	
	/**
	 * Filled once, in the static block, with the keys generated for this class, and returned by
	 * getJsonKeyArray so every instance shares one map.
	 */
	private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
	/**
	 * Passed to generateJsonVariables as ignored names: questions, practice questions and terms
	 * are parsed by hand in the constructor, and the last entry matches the
	 * UNLIMITED_RETRY_ALLOWANCE field name.
	 */
	private static Set<String> ignoredKeys = new HashSet<String>();
	/**
	 * Per-instance flag, not part of JSON parsing; only the getter and setter below touch it.
	 */
	private boolean hasSeenPracticeQuestion = false;
	static {
		ignoredKeys.add(KEY_QUESTIONS);
		ignoredKeys.add(KEY_PRACTICE_QUESTIONS);
		ignoredKeys.add(KEY_TERMS);
		ignoredKeys.add("UNLIMITED_RETRY_ALLOWANCE");
		generateJsonVariables(Interview.class, jsonKeys, ignoredKeys);
	}

	@SuppressWarnings({ "unused"})
	public Interview(Context context, JSONObject json) throws JSONException, ParseException {
		// The iterator is taken before parseAllKeys, but it walks the same JSON object's keys.
		Iterator<?> iter = json.keys();
		Integer unfinishedQuestionCount = null;
		// Runs before the key loop, so any field the loop also assigns ends with the loop's value.
		parseAllKeys(json);

		while (iter.hasNext()) {
			String key = (String) iter.next();

			if (key.equals(KEY_IS_TAKEN)) {
				isTaken = json.optBoolean(key);
			}
			else if (key.equals(KEY_IS_CANCELED)) {
				isCanceled = json.optBoolean(key);
			}
			else if (key.equals(KEY_LIVE_ALLOW_MOBILE)) {
				liveAllowMobile = json.optBoolean(key);
			}
			else if (key.equals(KEY_USE_WEBRTC)) {
				useWebrtc = json.optBoolean(key);
			}
            else if (key.equals(KEY_HAS_CLOSING_VIDEO)) {
				hasClosingVideo = json.optBoolean(key);
			}
			else if (key.equals(KEY_HAS_OPENING_VIDEO)) {
				hasOpeningVideo = json.optBoolean(key);
			}
			else if (key.equals(KEY_IS_SAMPLE)) {
				isSample = json.optBoolean(key);
			}
			else if (key.equals(KEY_INTERVIEWER)) {
				interviewer = json.optString(key);
			}
			else if (key.equals(KEY_CANDIDATE)) {
				candidate = json.optString(key);
			}
			else if (key.equals(KEY_POSITION)) {
				position = json.optString(key);
			}
			else if (key.equals(KEY_EULA)) {
				eula = json.optString(KEY_EULA);
			}
			else if (key.equals(KEY_CODE)) {
				code = json.optString(key);
			}
			else if (key.equals(KEY_QUESTION_COUNT)) {
				// Read but not used
				json.optInt(key);
			}
			else if (key.equals(KEY_SECONDS_TO_PREPARE)) {
				secondsToPrepare = json.optInt(key);
			}
			else if (key.equals(KEY_UNFINISHED_QUESTION_COUNT)) {
				unfinishedQuestionCount = json.optInt(key);
			}
			else if (key.equals(KEY_MIN_DURATION)) {
				minDuration = json.optInt(key);
			}
			else if (key.equals(KEY_ESTIMATED_MIN_TO_COMPLETE)) {
				estimatedMinutesToComplete = json.optInt(key);
			}
			else if (key.equals(KEY_PRACTICE_QUESTIONS)) {
				// getJSONArray throws JSONException if the value is not an array, which aborts the
				// whole constructor.
				practiceQuestions = parsePracticeQuestions(json.getJSONArray(key));
			}
			else if(key.equals(KEY_LAST_MODIFIED)){
				// Ignored
			}
			else if (key.equals(KEY_QUESTIONS)) {
				questions = parseQuestions(json.getJSONArray(key));
			}
			else if (key.equals(KEY_BRAND)){
				// Unlike most keys here, brand must be a JSON object, or getJSONObject throws and
				// construction fails.
				brand = new Brand(json.getJSONObject(key));
			}
			else if (key.equals(KEY_HOST)) {
				host = json.optString(key);
			}
			else if (key.equals(KEY_NPS_SURVEY_URL)) {
				npsSurveyUrl = json.optString(key);
			}
			else if (key.equals(KEY_DUE_DATE)) {
				dueDate = json.optString(key);
			}
            else if (key.equals(KEY_TERMS_ACCEPTANCE_REQUIRED)) {
                termsAcceptanceRequired = json.optBoolean(key);
            }
            else if (key.equals(KEY_EU_CONSENT_REQUIRED)) {
                termsEuConsentRequired = json.optBoolean(key);
            }
            else if (key.equals(KEY_TERMS)) {
                terms = new Terms(json.optJSONObject(key));
            }
			else if (key.equals(KEY_RETRY_ALLOWANCE)) {
				retryAllowance = json.optInt(key);
			}
			else {
				// Keys not matched here may still have been set by parseAllKeys, so this log does
				// not mean the value was lost.
				if (Log.doK) Log.i(TAG, "Unhandled json key: " + key);
			}
		}

		// A missing allowance means no retries, so each question gets one attempt from the loops
		// below.
		if (retryAllowance == null) {
			retryAllowance = 0;
		}

		// Later methods iterate practiceQuestions without a null check, so an empty array stands
		// in for a missing key.
		if (practiceQuestions == null) {
			practiceQuestions = new Question[0];
		}

		// The flat questions array is required even when sections are present, because several
		// methods below always read it.
		if (questions == null) {
			throw new ParseException("Interview doesn't have any questions");
		}

		int unfinishedCount = 0;

		// sections is never assigned in this key loop, so whether this branch runs depends on what
		// was set earlier in construction. Example: with retryAllowance 2 and no attemptsAvailable
		// from the server, each question gets 3 attempts.
		if (hasSections()) {
			for (Section section : sections) {
				for (Question question : section.questions) {
					question.interview = this;
					if (question.attemptsAvailable == null) {
						question.attemptsAvailable = retryAllowance + 1;
					}
					if (question.answer == null) {
						unfinishedCount++;
					}
				}
			}
		} else {
			for (Question question : questions) {
				question.interview = this;
				if (question.attemptsAvailable == null) {
					question.attemptsAvailable = retryAllowance + 1;
				}
				if (question.answer == null) {
					unfinishedCount++;
				}
			}
		}

		for (Question question : practiceQuestions) {
			question.interview = this;
			if (question.attemptsAvailable == null) {
				question.attemptsAvailable = retryAllowance + 1;
			}
		}

		// A mismatch with the server's own unfinished count is only logged, never thrown.
		if (unfinishedQuestionCount != null && unfinishedQuestionCount != unfinishedCount) {
			if (Log.isE) Log.e(TAG, String.format("Unfinished question count (%d) does not match the parsed questions (%d)", unfinishedQuestionCount, unfinishedCount));
		}

		// Done after the key loop so that getDefaultEula can format the already parsed interviewer
		// name into the default text.
		if (eula == null || eula.equals("")) {
			eula = getDefaultEula(context);
		}

		if (secondsToPrepare == null) {
			secondsToPrepare = 30;
		}

		if (minDuration == null) {
			minDuration = 10;
		}

		if (isTaken == null) {
			isTaken = false;
		}

		if (isCanceled == null) {
			isCanceled = false;
		}

		if (estimatedMinutesToComplete == null) {
			// Example: 5 questions with no estimate from the server give 15 minutes. Only the flat
			// questions array is counted, even when sections exist.
			estimatedMinutesToComplete = questions.length * 3;
		}

		// Practice questions take the media type of the real interview: VIDEO if any question is
		// video, else AUDIO if any is audio, else INVALID. This overrides any type they were
		// parsed with.
		Question.Type practiceType = Type.INVALID;

		if(containsQuestionType(Type.VIDEO)){
			practiceType = Type.VIDEO;
		} else if(containsQuestionType(Type.AUDIO)){
			practiceType = Type.AUDIO;
		}

		for (Question q : practiceQuestions) {
			q.type = practiceType;
		}
	}

	public boolean hasSections(){
		// Both null and an empty array count as no sections, so callers fall back to the flat
		// questions array.
		return sections != null && sections.length > 0;
	}
	
	/**
	 * Returns the first section, in array order, whose isFinalSubmission is false; returns null
	 * when there are no sections or when every section is final.
	 */
	public Section getNextUnfinishedSection(){
		if(hasSections()){
			for(Section section : sections){
				if(!section.isFinalSubmission){
					return section;
				}
			}
		}
		
		return null;
	}

	/**
	 * Get the number of questions in this interview
	 *
	 * @return Number of questions
	 */
	public int questionCount(){
		// With sections, the count is the sum of the section sizes and the flat array is ignored;
		// for example, sections of 3 and 4 questions give 7.
		if(hasSections()){
			int count = 0;
			for(Section section : sections){
				count+= section.questions.length;
			}
			return count;
		}
		return questions.length;
	}

	/**
	 * Return the next question in the interview without an answer.
	 * Start from the beginning each time and find the first question with no answer to
	 * determine what order the user has answered questions in.
	 *
	 * @return Next question to be answered
	 */
	public Question getNextUnansweredQuestion(Section section){
		Question[] searchQuestions = questions;
		if(section != null){
			searchQuestions = section.questions;
		}
		
		for(Question q : searchQuestions){
			if (q.isAnswered == false && q.answer == null) {
				return q;
			}
		}
		return null;
	}
	
	/**
	 * Iterates sections without the hasSections check, so it expects sections and every section id
	 * to be non-null; returns the first id match or null.
	 */
	public Section getSectionById(String sectionId){
		for(Section section : sections){
			if(section.id.equals(sectionId)){
				return section;
			}
		}
		
		return null;
	}

	/**
	 * Searches the main questions, taken from sections when present or the flat array otherwise,
	 * before the practice questions. A main question is therefore found first if both share an id.
	 */
	public Question getQuestionById(String questionId){
		if(hasSections()){
			for(Section section : sections){
				for(Question q : section.questions){
					if(q.id.equals(questionId)){
						return q;
					}
				}
			}			
		} else{
			for(Question q : questions){
				if(q.id.equals(questionId)){
					return q;
				}
			}
		}
		
		for(Question q : practiceQuestions){
			if(q.id.equals(questionId)){
				return q;
			}
		}
		
		return null;
	}

	/**
	 * Cycles through practice questions: it returns the first one without an answer. Once all are
	 * answered, it clears every answer and recurses, and the recursion then returns the first
	 * practice question. An empty list returns null without recursing.
	 */
	public Question getNextUnansweredPracticeQuestion() {
		if (practiceQuestions.length != 0) {
			for (Question q : practiceQuestions) {
				if (q.answer == null) {
					return q;
				}
			}

			// All practice questions answered: reset them and start over
			for (Question q : practiceQuestions) {
				q.answer = null;
			}

			return getNextUnansweredPracticeQuestion();
		}
		return null;

	}

	/**
	 * Marks answered questions inside sections and, in both cases, those in the flat array as
	 * well, since the two may hold separate Question objects.
	 */
	public void markAnswersAsUploaded(){
		if(hasSections()){
			for(Section s : sections){
				for(Question q : s.questions){
					if(q.answer != null){
						q.isUploaded = true;
					}
				}
			}
		}

		for(Question q : questions){
			if(q.answer != null){
				q.isUploaded = true;
			}
		}
	}

	public boolean isExplicitTermsRequired() {
		// Returns true regardless of the parsed terms fields.
		return true;
	}

	public boolean isExplicitConsentRequired() {
		// Consent is needed only when the terms carry at least one custom term.
		return terms != null && terms.customTerms != null && terms.customTerms.length > 0;
	}

	public boolean isPhoneBridgeInterview() {
		// Compared with the constant first, so a null audio mode gives false.
		return "Phone".equals(liveInterviewAudioMode);
	}
	/**
	 * Base terms text from the terms object wins; otherwise the EULA is used, which the
	 * constructor sets to the default text when none was sent.
	 */
	public String getTerms() {
		if(terms != null && terms.baseTermsText != null) {
			return terms.baseTermsText;
		} else {
			return eula;
		}
	}

	public boolean isAllTermsAccepted() {
		return allTermsAccepted != null ? allTermsAccepted.booleanValue() : false;
	}

	public boolean isFullyUploaded(){
		// Checks only the flat questions array, not the sections; an empty array counts as fully
		// uploaded.
		for(Question q : questions){
			if(q.isUploaded == false){
				return false;
			}
		}
		return true;
	}

	public boolean isMultiSession() {
		// Only two or more sessions count as multi-session; a single session does not.
		return sessions != null && sessions.length > 1;
	}

	public boolean isExpired(){
		// isPastDue is unboxed here, so it needs a value before this is called.
		return isPastDue;
	}

	/**
	 * Looks for answered but not yet uploaded questions, using the sections when present and the
	 * flat array otherwise.
	 */
	public boolean hasCompleteQuestionsNotUploaded() {
		if(hasSections()){
			for(Section s : sections){
				for(Question q : s.questions){
					if(q.answer != null && !q.isUploaded){
						return true;
					}
				}
			}
		} else{
			for(Question q : questions){
				if(q.answer != null && !q.isUploaded){
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Practice is offered only for non-live, non-sample interviews that have practice questions
	 * and at least one audio or video question. This matches the types the constructor gave to
	 * practice questions.
	 */
	public boolean allowPractice() {
		return !isLiveInterview() && !isSample
				&& practiceQuestions.length != 0
						&& (containsQuestionType(Type.AUDIO) || containsQuestionType(Type.VIDEO));
	}

	public boolean containsQuestionType(Question.Type type){
		if(hasSections()){
			for(Section section : sections){
				if(section.containsQuestionType(type)){
					return true;
				}
			}
		} else{
			for(Question q : questions){
				if(q.type == type){
					return true;
				}
			}
		}

		return false;
	}

	public boolean containsDocument(){
		if(hasSections()){
			for(Section section : sections){
				for(Question q : section.questions){
					if(q.document != null && q.document.id != null && !q.document.id.isEmpty()){
						return true;
					}
				}
			}
		} else{
			for(Question q : questions){
				if(q.document != null && q.document.id != null && !q.document.id.isEmpty()){
					return true;
				}
			}
		}

		return false;
	}

	public boolean isSupported() {
		if(hasSections()){
			for(Section section : sections){
				for(Question q : section.questions){
					if(!q.isSupported()){
						return false;
					}
				}
			}
		} else{
			for(Question q : questions){
				if(!q.isSupported()){
					return false;
				}
			}
		}
		return true;
	}

	public boolean isLiveInterview() {
		// liveAllowMobile is set by the constructor only when that key is present, so its presence
		// alone marks a live interview, whatever its boolean value.
		return liveAllowMobile != null;
	}

	public boolean isWebRTC() {
		return useWebrtc;
	}

	/**
	 * Candidates always get the survey in a live interview; other participants get it only when
	 * askParticipantsForMos is true.
	 */
	public boolean isMosSurveyEnabled(boolean isCandidate) {
		return isLiveInterview() && (
				isCandidate || askParticipantsForMos);
	}

	public boolean getHasSeenPracticeQuestion() {
		return hasSeenPracticeQuestion;
	}

	public void setHasSeenPracticeQuestion(boolean hasSeenPracticeQuestion) {
		this.hasSeenPracticeQuestion = hasSeenPracticeQuestion;
	}

	public static Interview getSampleInterview(Context context) {
		return getInterview(context, R.raw.sample_interview);
	}

	/**
	 * Parse failures are logged and turned into a null return, so callers must check the result.
	 */
	public static Interview getInterview(Context context, int resourceId) {
		try {
			return new Interview(context, Utils.getJsonFromRaw(context, resourceId));
		} catch (JSONException e) {
			if (Log.isE) Log.e(TAG, "Could not parse: " + e.getMessage(), e);
		} catch (ParseException e) {
			if (Log.isE) Log.e(TAG, "Error in parse: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Entries may be full question objects or plain strings. When reading an entry as an object or
	 * building it fails with JSONException, the entry is read as a string instead, and the
	 * generated question gets an id from its index. For example, index 2 gets "practice-2".
	 */
	protected static Question[] parsePracticeQuestions(JSONArray json) throws JSONException, ParseException {
		List<Question> questions = new ArrayList<Question>(json.length());
		for (int i = 0; i < json.length(); ++i) {
			try {
				questions.add(new Question(json.getJSONObject(i)));
			} catch (JSONException e) {
				// Plain string entries become generated practice questions
				Question question = Question.createPracticeQuestion(json.getString(i));
				question.id = String.format("practice-%d", i);
				questions.add(question);
			}
		}

		return questions.toArray(new Question[questions.size()]);
	}

	/**
	 * Every entry must be a JSON object; one bad entry throws and fails the whole interview.
	 */
	protected static Question[] parseQuestions(JSONArray json) throws JSONException, ParseException {
		List<Question> questions = new ArrayList<Question>(json.length());
		for (int i = 0; i < json.length(); ++i) {
			questions.add(new Question(json.getJSONObject(i)));
		}
		return questions.toArray(new Question[questions.size()]);
	}

	/**
	 * Loads the HTML asset and fills it from four string resources, then substitutes the
	 * interviewer name. Any IOException yields an empty string rather than an exception.
	 */
	protected String getDefaultEula(Context context) {
		String defaultEula = "";
		try {
			defaultEula = AssetLoader.LoadAssetAsString(context, "default_eula.html");
			defaultEula = Utils.format(defaultEula, context, R.string.default_eula_1, R.string.default_eula_2, R.string.default_eula_3, R.string.default_eula_4);
			defaultEula = String.format(defaultEula, interviewer);
		} catch (IOException e) {
			if (Log.isE) Log.e(TAG, "Error loading default EULA");
			defaultEula = "";
		}
		return defaultEula;
	}

	/**
	 * Parses the string and delegates to the JSONObject constructor, so the same exceptions apply.
	 */
	public Interview(Context context, String jsonString) throws JSONException, ParseException {
		this(context, new JSONObject(jsonString));
	}

	/**
	 * Looks up the question by id in the practice or the main flat list, according to its
	 * isPractice flag. TextUtils.equals tolerates null ids, and -1 means not found.
	 */
	public int getQuestionIndex(Question q) {
		if (q.isPractice) {
			int i = 0;
			while (i < practiceQuestions.length) {
				if (TextUtils.equals(practiceQuestions[i].id, q.id)) {
					return i;
				}
				++i;
			}
		} else {
			int i = 0;
			while (i < questions.length) {
				if (TextUtils.equals(questions[i].id, q.id)) {
					return i;
				}
				++i;
			}
		}
		return -1;
	}

	/**
	 * Return a display friendly string of the interviewDuration (handles minute/minutes and hours as well as isLive)
	 */
	public String getFormattedDuration(Context context) {
		return isLiveInterview() ? getFormattedLiveDuration(context) : getFormattedODDuration(context);
	}

	public String getFormattedODDuration(Context context) {
		// A server-given interview duration takes precedence over the estimate, which the
		// constructor always fills.
		return formatDurationFromMinutes(context, interviewDurationMinutes != null ? interviewDurationMinutes : estimatedMinutesToComplete);
	}

	public String getFormattedLiveDuration(Context context) {
		// liveInterviewDurationMinutes is unboxed into the int parameter, so it must be set before
		// a live duration is formatted.
		return formatDurationFromMinutes(context, liveInterviewDurationMinutes);
	}

	private String formatDurationFromMinutes(Context context, int duration) {
		String durationTypeString = " ";
		// Up to 90 minutes, minutes are shown with singular or plural wording, for example 1
		// minute or 45 minutes. Above that, the integer division truncates to whole hours, so 150
		// minutes shows as 2 hours.
		if (duration <= 90) {
			int durationTypeId = duration == 1 ? R.string.minute : R.string.minutes;
			durationTypeString += context.getResources().getString(durationTypeId);
		} else {
			duration = duration / 60;
			durationTypeString += context.getString(R.string.hours);
		}

		return duration + durationTypeString;
	}

	@Override
	protected void serializeToJson(JSONObject json, boolean ignoreLinks) throws JSONException, IllegalAccessException {
		// The superclass writes its fields first; the explicit puts below then set this class's
		// keys, replacing any the superclass wrote under the same name.
		super.serializeToJson(json, ignoreLinks);
		json.put(KEY_HOST, host);
		json.put(KEY_CODE, code);
		json.put(KEY_EULA, eula);
		json.put(KEY_POSITION, position);
		json.put(KEY_CANDIDATE, candidate);
		json.put(KEY_INTERVIEWER, interviewer);
		json.put(KEY_MIN_DURATION, minDuration);
		json.put(KEY_ESTIMATED_MIN_TO_COMPLETE, estimatedMinutesToComplete);
		json.put(KEY_SECONDS_TO_PREPARE, secondsToPrepare);
		json.put(KEY_HAS_OPENING_VIDEO, hasOpeningVideo);
		json.put(KEY_HAS_CLOSING_VIDEO, hasClosingVideo);
		json.put(KEY_IS_CANCELED, isCanceled);
		json.put(KEY_IS_TAKEN, isTaken);
		json.put(KEY_IS_SAMPLE, isSample);
		// org.json removes a key when put is given null, so absent brand, terms or other null
		// fields are left out of the output.
		json.put(KEY_BRAND, brand != null ? brand.toJson() : null);
		json.put(KEY_LIVE_ALLOW_MOBILE, liveAllowMobile);
		json.put(KEY_USE_WEBRTC, useWebrtc);
		json.put(KEY_NPS_SURVEY_URL, npsSurveyUrl);
		json.put(KEY_DUE_DATE, dueDate);
		json.put(KEY_TERMS, terms != null ? terms.toJson() : null);
		json.put(KEY_EU_CONSENT_REQUIRED, termsEuConsentRequired);
		json.put(KEY_TERMS_ACCEPTANCE_REQUIRED, termsAcceptanceRequired);
		json.put(KEY_RETRY_ALLOWANCE, retryAllowance);

		// The flat questions are always written, even when sections exist, and the constructor
		// needs them on a later parse.
		JSONArray questionsArray = new JSONArray();
		for (Question q : questions) {
			questionsArray.put(q.toJson());
		}
		json.put(KEY_QUESTIONS, questionsArray);

		// Sections are written only when present; practice questions are always written, possibly
		// as an empty array.
		if(hasSections()){
			JSONArray sectionArray = new JSONArray();
			for(Section section : sections){
				sectionArray.put(section.toJson());
			}
			json.put(KEY_SECTIONS, sectionArray);
		}

		JSONArray practiceQuestionsArray = new JSONArray();
		for (Question q : practiceQuestions) {
			practiceQuestionsArray.put(q.toJson());
		}
		json.put(KEY_PRACTICE_QUESTIONS, practiceQuestionsArray);

	}

}
