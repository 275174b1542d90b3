/*
 * Models a position an evaluator reviews, parsed from JSON through a key registry that the static
 * block builds once for the class. Two custom parsers turn rating mode and interview type strings
 * into enums. Questions and sections sit in linked JSONifiableArray wrappers, and the getters read
 * through those wrappers. The inner Cache works out an offline cache state from this position's
 * interviews, reads and writes the outer flags isOfflineCacheRequested and
 * hasCacheSucceededBefore, and calls save after each change. The navigation helpers step through
 * questions or interviews and return -1 when nothing matches.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.persist.NetworkCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Position extends JSONifiable implements VideoCacheable{
	/**
	 * Shared by all instances; filled once by generateJsonVariables in the static block and handed
	 * to the base class through getJsonKeyArray.
	 */
	private static Map<String, JsonKey> jsonKeys = new HashMap<>();
	private static Map<String, JsonKey> jsonLinks = new HashMap<>();
	
	public static enum RatingMode {
		PER_QUESTION,
		PER_INTERVIEW,
		UNKNOWN
	}
	
	/**
	 * First tries the exact constant name such as "PER_INTERVIEW", then the hyphenated server
	 * spellings in any case; any other text becomes UNKNOWN instead of raising a ParseException.
	 */
	private static JsonObjectParser<RatingMode> ratingModeParser = new JsonObjectParser<Position.RatingMode>() {
		public RatingMode parseObject(Object parent, JSONObject obj, String key) throws ParseException {
			RatingMode mode;
			String status = obj.optString(key);
			try {
				mode = RatingMode.valueOf(status);
			} catch (IllegalArgumentException ex) {
				if ("per-question".equalsIgnoreCase(status)) {
					mode = RatingMode.PER_QUESTION;
				} else if ("per-interview".equalsIgnoreCase(status)) {
					mode = RatingMode.PER_INTERVIEW;
				} else {
					mode = RatingMode.UNKNOWN;
				}
			}
			return mode;
		};
	};
	
	public static enum InterviewType {
		ON_DEMAND,
		LIVE_RECORDED,
		LIVE_NON_RECORDED,
		UNKNOWN
	}
	
	/**
	 * Works like ratingModeParser: an exact constant name first, then "on-demand", "live-recorded"
	 * or "live-non-recorded" in any case, and UNKNOWN for anything else.
	 */
	private static JsonObjectParser<InterviewType> interviewTypeParser = new JsonObjectParser<Position.InterviewType>() {
		public InterviewType parseObject(Object parent, JSONObject obj, String key) throws ParseException {
			InterviewType type;
			String status = obj.optString(key);
			try {
				type = InterviewType.valueOf(status);
			} catch (IllegalArgumentException ex) {
				if ("on-demand".equalsIgnoreCase(status)) {
					type = InterviewType.ON_DEMAND;
				} else if ("live-recorded".equalsIgnoreCase(status)) {
					type = InterviewType.LIVE_RECORDED;
				} else if ("live-non-recorded".equalsIgnoreCase(status)) {
					type = InterviewType.LIVE_NON_RECORDED;
				} else {
					type = InterviewType.UNKNOWN;
				}
			}
			return type;
		};
	};
	
	static {
		Set<String> ignored = new HashSet<>();
		Class<Position> myClass = Position.class;
		generateJsonVariables(myClass, jsonKeys, jsonLinks, ignored);
		
		// The custom parsers are attached only after generateJsonVariables has registered the
		// keys; if "ratingMode" or "interviewType" were not registered, get would return null and
		// class initialization would fail.
		jsonKeys.get("ratingMode").setJsonParser(ratingModeParser);
		jsonKeys.get("interviewType").setJsonParser(interviewTypeParser);
	}
	
	public String id;
	public Summary summary;
	public String title;
	public String timezone;
	public String modifyDate;
	public String createDate;
	public InterviewType interviewType;
	public RatingMode ratingMode;
	public int ratingMax;
	public boolean audioOnly;

	/**
	 * Starts as a non-null instance so the feature getters below have an object to call before any
	 * JSON is parsed.
	 */
	public Features features = new Features(null);
	public boolean isOpenvue;
	public String openvueCode;
	public boolean isArchived;
	public boolean isExpired;
	public boolean isBulkUploadInProgress;
	public String dueDate;
	public boolean isSample;
	
	public Creator creator;
	public Account account;
	public Team team;
	public Permissions permissions;

	public boolean isDraft;
	public CustomAssessment[] customAssessments;
	
	/**
	 * Non-static so it can read and write this position's cache flags and call its save method.
	 */
	public class Cache {
		/**
		 * Only interviews able to cache count, and the rules are checked in this order: any error,
		 * then all complete and requested, then succeeded before, then requested, then any
		 * complete. For example, with two COMPLETE interviews and one that is not, no error and
		 * nothing requested or succeeded before, the result is UNSTARTED_HAS_MORE. If no interview
		 * can cache, cachingComplete stays true, so a requested position reports COMPLETE.
		 */
		public CacheState getState(JsonGraphBase jsonGraphBase) {
			CacheState state = CacheState.NONE;
			List<Interview> interviews = getInterviews(jsonGraphBase);
			if (interviews.size() == 0) {
				state = CacheState.NONE;
			} else {
				boolean cachingStarted = false;
				boolean cachingComplete = true;
				boolean somethingError = false;
				for (Interview interview : interviews) {
					if (interview.getCache().isAbleToCache()) {
						CacheState cacheState = interview.getCache().getState();
						if (cacheState == CacheState.INCOMPLETE_HAS_ERROR) {
							somethingError = true;
						}
						if (cacheState == CacheState.COMPLETE) {
							cachingStarted = true;
						}
						cachingComplete = cachingComplete && (cacheState == CacheState.COMPLETE);
					}
				}
				if (somethingError) {
					state = CacheState.INCOMPLETE_HAS_ERROR;
				} else if (cachingComplete && isOfflineCacheRequested) {
					state = CacheState.COMPLETE;
				} else if (hasCacheSucceededBefore) {
					state = CacheState.COMPLETE_HAS_MORE;
				} else if (isOfflineCacheRequested) {
					state = CacheState.INCOMPLETE;
				} else if (cachingStarted) {
					state = CacheState.UNSTARTED_HAS_MORE;
				}
			}
			return state;
		}
		
		/**
		 * Each call runs getState again, which walks every interview.
		 */
		public boolean hasData(JsonGraphBase jsonGraphBase) {
			CacheState state = getState(jsonGraphBase);
			return state != CacheState.NONE;
		}
		
		public boolean isComplete(JsonGraphBase jsonGraphBase) {
			CacheState state = getState(jsonGraphBase);
			return state == CacheState.COMPLETE;
		}
		
		public boolean isRequested() {
			return isOfflineCacheRequested;
		}
		
		/**
		 * Clears hasCacheSucceededBefore so getState cannot report COMPLETE_HAS_MORE until
		 * onDownloadComplete runs again.
		 */
		public void setRequested(NetworkCache cache, boolean isOfflineCacheRequested) {
			Position.this.isOfflineCacheRequested = isOfflineCacheRequested;
			hasCacheSucceededBefore = false;
			save(cache);
		}
		
		public void onDownloadComplete(NetworkCache cache) {
			hasCacheSucceededBefore = true;
			save(cache);
		}
		
		/**
		 * Tell each Interview to delete its cached files, then clear the offline cache flags
		 * and save this position.
		 */
		public void delete(JsonGraphBase jsonGraphBase, NetworkCache cache) {
			List<Interview> interviews = getInterviews(jsonGraphBase);
			
			for (Interview interview : interviews) {
				interview.getCache().delete(cache);
			}
			
			// The flags are cleared only after each interview has deleted its files, and then the
			// position is saved.
			hasCacheSucceededBefore = false;
			isOfflineCacheRequested = false;
			save(cache);
		}

		/**
		 * Starts a new thread on every call, so the callback runs on that background thread and
		 * not on the caller's thread. Sizes and video counts are summed over all interviews,
		 * including ones getState skips because they cannot cache.
		 */
		public void getStatsThreaded(final JsonGraphBase jsonGraph, final Interview.OnCacheStatsAvailable onCacheStatsAvailable) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					int videoCount = 0;
					// A long, so byte totals summed over many interviews have a wider range than
					// an int.
					long totalSize = 0;
					CacheState state = Cache.this.getState(jsonGraph);
					List<Interview> interviewList = getInterviews(jsonGraph);
					for (Interview interview : interviewList) {
						Interview.CacheStats interviewStats = interview.getCache().getStatsSerially();
						totalSize += interviewStats.cacheSizeInBytes;
						videoCount += interviewStats.videoCount;
					}
					onCacheStatsAvailable.onCacheStatsAvailable(
							new Interview.CacheStats(videoCount, totalSize, state));
				}
			}.start();
		}
	}
	
	/**
	 * Read by Cache.getState; changed only through setRequested, onDownloadComplete and delete.
	 */
	public boolean isOfflineCacheRequested = false;
	public boolean hasCacheSucceededBefore = false;
	
	private Cache offlineCache = new Cache();
	
	@JsonLink private JSONifiableArray<Question> questions = new JSONifiableArray<>(this, Question.class);
	
	public Question[] getQuestions() {
		return questions.get();
	}
	
	public JSONifiableArray<Question> getQuestionsArray() { return questions; }
	
	public void setQuestions(Question[] questions) {
		this.questions.set(questions);
	}
	
	@JsonLink private JSONifiableArray<Section> sections = new JSONifiableArray<>(this, Section.class);
	
	public Section[] getSections() {
		return sections.get();
	}
	
	public JSONifiableArray<Section> getSectionsArray() { return sections; }
	
	public void setSections(Section[] sections) {
		this.sections.set(sections);
	}
	
	@Override
	protected Map<String, JsonKey> getJsonKeyArray() {
		return jsonKeys;
	}
	
	@Override
	protected Map<String, JsonKey> getJsonLinkArray() {
		return jsonLinks;
	}
	
	public Position(JsonGraphBase jsonGraph, JSONObject json) throws JSONException {
		parseAllKeys(json);
	}
	
	public Position(JSONObject json) {
		parseAllKeys(json);
	}
	
	public Cache getCache() {
		return offlineCache;
	}

	@Override
	public String getLogTag() { return "Position"; }

	/**
	 * @return true if the position asks for audio only responses.
	 */
	public boolean isAudioOnly() {
		return audioOnly;
	}
	
	/**
	 * ON_DEMAND and UNKNOWN both give false.
	 */
	public boolean isLiveInterview() {
		return (interviewType == InterviewType.LIVE_RECORDED || 
				interviewType == InterviewType.LIVE_NON_RECORDED);
	}
	
	public boolean isLiveRecorded() {
		return (interviewType == InterviewType.LIVE_RECORDED);
	}
	
	public boolean isPerInterviewRating() {
		return ratingMode == RatingMode.PER_INTERVIEW;
	}
	
	public boolean isPerQuestionRating() {
		return ratingMode == RatingMode.PER_QUESTION;
	}
	
	public boolean isThumbnailsEnabled() {
		return features.isThumbnailsEnabled();
	}
	
	public boolean isNotesEnabled() {
		return features.isNotesEnabled();
	}
	
	public boolean isRatingsEnabled() {
		return features.isRatingsEnabled();
	}
	
	public boolean isRecommendationsEnabled() {
		return features.isRecommendationsEnabled();
	}	
	
	public boolean isPublicLinkEnabled() {
		return features.isPublicLinkEnabled();
	}	
	
	public boolean isOnDemandEnabled() {
		return features.isOnDemandEnabled();
	}
	
	public boolean isMaybeEnabled() {
		return features.isMaybeEnabled();
	}

	/**
	 * Needs both edit permission on this position and the same account id as the given account.
	 */
	public boolean canEditCustomState(Account account) {
		return isEditEnabled(this) && isFromMyAccount(account);
	}
	
	public boolean isRecommendationRequired() {
		return features.isRecommendationsEnabled() && features.isRecommendationRequired();
	}
	
	public boolean isRatingRequired() {
		return features.isRatingsEnabled() && features.isRatingRequired();
	}
	
	public boolean isFromMyAccount(Account account) {
		// False when either account is missing.
		return (account != null && this.account != null) && this.account.id.equals(account.id);
	}
	
	/**
	 * Checks on-demand support on the features argument, not on this position's own features
	 * field.
	 */
	public boolean isAddButtonEnabled(Features features) {
		return isEditEnabled(this) && !isLiveInterview() && features.isOnDemandEnabled();
	}
	
	public boolean hasCodeVueQuestions() {
		return hasQuestionsOfType(Question.Type.CODEVUE);
	}

	/**
	 * A linear scan that stops at the first match; a null questions array gives false.
	 */
	public boolean hasQuestionsOfType(Question.Type type) {
		boolean hasQuestionsOfType = false;
		Question[] questions = getQuestions();
		if (questions != null) {
			for (Question q : questions) {
				if (q.type == type) {
					hasQuestionsOfType = true;
					break;
				}
			}
		}
		return hasQuestionsOfType;
	}

	/**
	 * Since the question array is set by the parser, it will not be nulled.
	 * One way to determine if it was loaded from the server is to check if the array is null.
	 * If the array is null, then the server has not given us the questions yet.
	 */
	public boolean hasQuestionsOfTypeOrNotLoadedYet(Question.Type type) {
		Question[] questions = getQuestions();
		if (questions == null) {
			return true;
		} else {
			return hasQuestionsOfType(type);
		}
	}

	public List<Interview> getInterviews(JsonGraphBase jsonGraphBase) {
		return jsonGraphBase.getInterviews(this);
	}

	/**
	 * Zero when no summary was parsed.
	 */
	public int getEvaluatedCount() {
		return summary != null ? summary.evaluatedInterviewCount : 0;
	}
	
	public int getInterviewCount() {
		return summary != null ? summary.completedInterviewCount : 0;
	}
	
	public static boolean isEditEnabled(final Position position) {
		// The Boolean is unboxed only after the position, its permissions and canEdit are all
		// known to be non-null; otherwise the result is false.
		return (position != null && position.permissions != null && position.permissions.canEdit != null)? position.permissions.canEdit : false;
	}

	public static class Permissions extends JSONifiable {
		private static Map<String, JsonKey> jsonKeys = new HashMap<>();
		
		@Override
		protected Map<String, JsonKey> getJsonKeyArray() {
			return jsonKeys;
		}
		
		static {
			Class<Permissions> myClass = Permissions.class;
			generateJsonVariables(myClass, jsonKeys, null);
		}
		
		@Override
		public String getId() {
			return "self";
		}
		
		public Boolean canEdit;
		
		
		public Permissions(JSONObject json) {
			parseAllKeys(json);
		}

		@Override
		protected String getLogTag() { return "Position$Permissions"; }
	}

	public static class CustomAssessment extends JSONifiable {
		public String id;
		public String name;
		public CustomAssessmentOption[] options;

		public CustomAssessment(JSONObject json) {
			parseAllKeys(json);
		}

		/**
		 * Matches on option id and returns that option's value, or null if none match; for options
		 * {id "1", value "Yes"}, getValue("1") returns "Yes".
		 */
		public String getValue(String customAssessmentId ) {
			for(int i = 0; i < options.length; i++){
				if( customAssessmentId.equals(options[i].id)){
					return options[i].value;
				}
			}
			return null;
		}


		@Override
		public String getId() {
			return id;
		}

		@Override
		protected String getLogTag() {return "Position$CustomAssessment";}
	}

	public static class CustomAssessmentOption extends JSONifiable {
		public String id;
		public String value;

		public CustomAssessmentOption(JSONObject json) {
			parseAllKeys(json);
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		protected String getLogTag() {return "Position$CustomAssessmentOption";}
	}

	/**
	 * Find the first question after {@code currPosition} whose type is {@code VIDEO}.
	 * @param currPosition
	 * @return {@code -1} if not found, else the index of the next video question
	 */
	public int getNextVideoQuestion(int currPosition) {
		// Starts one past currPosition, so -1 searches from index 0. Null entries and entries with
		// a null type are skipped.
		int nextPosition = -1;
		Question[] questions = getQuestions();
		for (int pos = currPosition + 1; questions != null && pos < questions.length; pos++) {
			Question q = questions[pos];
			if (q != null && q.type != null && q.type == Question.Type.VIDEO) {
				nextPosition = pos;
				break;
			}
		}
		return nextPosition;
	}
	
	/**
	 * Starting from the current interview, step in {@code moveDirection} to the next interview
	 * that is not live joinable.
	 * @param iList
	 * @param currentPosition
	 * @param moveDirection
	 * @return {@code -1} if not found, else the index of the next interview
	 */
	public int getNextPlayableInterviewIdx(List<Interview> iList, int currentPosition, int moveDirection) {
		// Expects a step of +1 or -1. It stops at the first interview that is not live joinable.
		// Going forward past the end leaves newPosition equal to size, which is reset to -1; for
		// example, a list of 3 with current 2 and step +1 gives 3, then -1. Going backward past
		// the start, the loop ends with -1 on its own. An empty list also gives -1.
		int newPosition = -1;
		if (iList.size() != 0) {
			for (newPosition = currentPosition + moveDirection; 
			     newPosition >= 0 && newPosition < iList.size(); 
			     newPosition += moveDirection) {
				Interview i = iList.get(newPosition);
				if (!i.isLiveJoinable()) {
					break;
				}
			}
			if (newPosition >= iList.size()) {
				newPosition = -1;
			}
		}
		return newPosition;
	}

	public Interview getNextPlayableInterview(List<Interview> iList, int currentPosition, int moveDirection) {
		Interview next = null;
		int nextIdx = getNextPlayableInterviewIdx(iList, currentPosition, moveDirection);
		// Turns the index result into the element, or null when nothing was found.
		if (nextIdx != -1) {
			next = iList.get(nextIdx);
		}
		return next;
	}

	public boolean hasCustomAssessment() {
		return (customAssessments != null && customAssessments.length > 0);
	}

	public CustomAssessment getCustomAssessment() {
		// Only the first custom assessment is returned; any others are ignored.
		return customAssessments == null || customAssessments.length == 0 ? null : customAssessments[0];
	}
}
