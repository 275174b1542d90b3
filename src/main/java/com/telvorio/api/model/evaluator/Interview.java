/*
 * Models one interview parsed from JSON by JSONifiable's reflective key maps, which the static
 * initializer builds once and then patches with custom parsers for status and evaluations.
 * Answers, comments and sessions are held as linked JSONifiable arrays, and the accessors expose
 * them as arrays, lists or lookups by index and by id. The inner Cache class maps each answer or
 * session index to a video file in one static directory shared by all interviews. It works out a
 * cache state from the request flag, the failure flag and which required files exist. setCacheDir
 * must run before cache files are touched, since getFile resolves names against that directory.
 */
package com.telvorio.api.model.evaluator;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableArray;
import com.telvorio.api.model.Video;
import com.telvorio.api.persist.NetworkCache;
import com.telvorio.api.utils.ViewUtils;
import com.telvorio.api.views.TabQuoteSpan;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Interview extends JSONifiable implements VideoCacheable {

    /**
     * Filled by the static initializer through generateJsonVariables and shared by every Interview
     * instance.
     */
    private static Map<String, JSONifiable.JsonKey> jsonKeys = new HashMap<String, JSONifiable.JsonKey>();
    private static Map<String, JSONifiable.JsonKey> jsonLinks = new HashMap<String, JSONifiable.JsonKey>();
    /**
     * Tries the exact enum name first, then falls back to case-insensitive spellings with and
     * without hyphens: "not-started" gives NOT_STARTED, "Complete" gives COMPLETE, and any
     * unmatched value gives INVALID rather than an exception.
     */
    private static JSONifiable.JsonObjectParser<InterviewStatus> statusParser = new JsonObjectParser<InterviewStatus>() {
        @Override
        public InterviewStatus parseObject(Object jsonifiable, JSONObject json, String key) throws ParseException {
            InterviewStatus ret;
            String val = json.optString(key);
            try {
                // valueOf only matches exact constant names such as "IN_PROGRESS"; every other
                // spelling throws and drops into the fallback chain.
                ret = InterviewStatus.valueOf(val);
            } catch (IllegalArgumentException e) {
                if ("complete".equalsIgnoreCase(val)) {
                    ret = InterviewStatus.COMPLETE;
                } else if ("incomplete".equalsIgnoreCase(val)) {
                    ret = InterviewStatus.INCOMPLETE;
                } else if ("processing".equalsIgnoreCase(val)) {
                    ret = InterviewStatus.PROCESSING;
                } else if ("notstarted".equalsIgnoreCase(val) || "not-started".equalsIgnoreCase(val)) {
                    ret = InterviewStatus.NOT_STARTED;
                } else if ("in-progress".equalsIgnoreCase(val) || "inprogress".equalsIgnoreCase(val)) {
                    ret = InterviewStatus.IN_PROGRESS;
                } else {
                    ret = InterviewStatus.INVALID;
                }
            }
            return ret;
        }
    };
    /**
     * Builds each Evaluation with the owning Interview passed in as its parent, and turns a
     * JSONException from any element into a ParseException.
     */
    private static JSONifiable.JsonObjectParser<Evaluation[]> evaluationsParser = new JSONifiable.JsonObjectParser<Evaluation[]>() {
        @Override
        public Evaluation[] parseObject(Object jsonifiable, JSONObject json, String key) throws ParseException {
            try {
                JSONArray ary = json.optJSONArray(key);
                Evaluation[] evaluations = new Evaluation[ary.length()];
                for (int i = 0; i < evaluations.length; i++) {
                    evaluations[i] = new Evaluation((Interview) jsonifiable, ary.getJSONObject(i));
                }
                return evaluations;
            } catch (JSONException e) {
                e.printStackTrace();
                throw new ParseException("Could not parse evaluations.");
            }
        }
    };

    /**
     * Immutable snapshot produced by getStatsSerially: the number of video files on disk, their
     * total size, and the cache state at that moment.
     */
    public static class CacheStats {
        public final int videoCount;
        public final long cacheSizeInBytes;
        public final CacheState state;

        public CacheStats(int videoCount, long cacheSizeInBytes, CacheState state) {
            this.videoCount = videoCount;
            this.cacheSizeInBytes = cacheSizeInBytes;
            this.state = state;
        }
    }

    /**
     * Called by getStatsThreaded on its worker thread, not on the thread that asked for the stats.
     */
    public interface OnCacheStatsAvailable {
        void onCacheStatsAvailable(CacheStats stats);
    }

    //------------------------------------------------------------
    // Interview cache.
    //------------------------------------------------------------
    public class Cache {
        /**
         * Null means not yet computed; getState fills it lazily through refreshStatus. After that
         * it only changes through refreshStatus or delete, so files added or removed by other code
         * are not seen until then.
         */
        private CacheState hasOfflineCache = null;

        public CacheState getState() {
            // Without a download request the state is NONE, whatever files happen to be on disk.
            if (isOfflineCacheRequested == false) {
                return CacheState.NONE;
            }
            if (hasOfflineCache == null) {
                refreshStatus();
            }
            return hasOfflineCache;
        }

        public boolean isCached() {
            return getState() == CacheState.COMPLETE;
        }

        /**
         * Returns whether the interview can be cached. Only completed interviews can be cached.
         */
        public boolean isAbleToCache() {
            if (status != Interview.InterviewStatus.COMPLETE) {
                return false;
            }

            return true;
        }

        /**
         * Returns whether every answer (or, on multisession interviews, every session) has a video
         * available for caching.
         *
         * @return Whether all videos are available.
         */
        public boolean interviewVideosReadyForCaching() {
            // Walks up to the larger of the answer and session counts and fails on the first index
            // that has no video.
            int count = getAnswerCount();
            for(int i = 0; i < count; i++) {
                if(getVideoToCache(i) == null) {
                    return false;
                }
            }
            return true;
        }

        public Video getVideoToCache(int idx) {
            Answer[] answers = getAnswers();
            List<Session> sessions = getSessions();
            // Answers take precedence over sessions whenever the answer array exists.
            return answers != null ? answers[idx].video : sessions.get(idx).video;
        }

        /**
         * Indicates whether a request to download the assets has been made.
         */
        public void setRequested(boolean requested) {
            // Clearing the failure flag lets a new request start without INCOMPLETE_HAS_ERROR. The
            // stored state is not recomputed here, so getState may return the old value until
            // refreshStatus runs.
            isOfflineCacheRequested = requested;
            hasCacheRequestFailed = false;
        }

        /**
         * Indicates whether a request to download the assets has been made.
         */
        public boolean isRequested() {
            return isOfflineCacheRequested;
        }

        public boolean isVideoCached(int question) {
            // Checks only that the file exists, so a partly written file counts as cached.
            return getFile(question).exists();
        }

        /**
         * Answers decide through isVideoAnswer, while sessions need a non-null video. When neither
         * list exists, the default is true.
         */
        public boolean isCacheRequired(int question) {
            Answer[] answers = getAnswers();
            if (answers != null) {
                return answers[question].isVideoAnswer();
            } else {
                // If the sessions exist and they have no video (text question), don't try and download them
                List<Session> sessions = getSessions();
                if (sessions != null) {
                    return sessions.get(question).video != null;
                }
            }
            return true;
        }

        public String getVideoName(int question) {
            // For id "abc" and index 2 this gives "abc_2.mp4", which keeps names unique per
            // interview and index inside the shared directory.
            return id + "_" + question + ".mp4";
        }

        public boolean hasAnswerCount() {
            return getAnswers() != null || getSessions() != null;
        }

        public int getAnswerCount() {
            Answer[] answers = getAnswers();
            List<Session> sessions = getSessions();
            int answerCount = answers != null ? answers.length : 0;
            int sessionCount = sessions != null ? sessions.size() : 0;
            // For example, 3 answers and no sessions gives 3; if both exist, the larger count is
            // used.
            return Math.max(answerCount, sessionCount);
        }

        public File getFile(int answer) {
            return new File(getCacheDir(), getVideoName(answer));
        }

        /**
         * Deletes only the files for indices 0 up to the answer count and marks the state NONE. It
         * persists through NetworkCache only when a request had been recorded, since otherwise
         * nothing saved has changed.
         */
        public void delete(NetworkCache cache) {
            int videoCount = getAnswerCount();
            for (int i = 0; i < videoCount; i++) {
                File f = getFile(i);
                if (f.exists()) {
                    f.delete();
                }
            }
            // Read before the flag is cleared on the next lines, so the save decision reflects the
            // earlier request.
            boolean needsSave = isOfflineCacheRequested;
            hasOfflineCache = CacheState.NONE;
            isOfflineCacheRequested = false;
            if (needsSave) {
                save(cache);
            }
        }

        public void onDownloadComplete() {
            refreshStatus();
        }

        public void onRequestFailed() {
            // Only sets the flag; the state shows INCOMPLETE_HAS_ERROR at the next refreshStatus,
            // and only if some required file is missing.
            hasCacheRequestFailed = true;
        }

        /**
         * Recomputes the state. It is NONE without answers or sessions or without a request.
         * Otherwise it is COMPLETE when every index that needs a file has one; if a file is
         * missing, a recorded request failure gives INCOMPLETE_HAS_ERROR, and anything else gives
         * INCOMPLETE. Indices that need no file are ignored, so an interview with only text
         * answers is COMPLETE.
         */
        public void refreshStatus() {
            int videoCount = getAnswerCount();
            if (!hasAnswerCount() || !isOfflineCacheRequested) {
                hasOfflineCache = CacheState.NONE;
            } else {
                boolean isAllFound = true;
                for (int i = 0; i < videoCount; i++) {
                    if (isCacheRequired(i)) {
                        boolean isThisFound = getFile(i).exists();
                        // Using &= keeps the loop checking every index instead of stopping at the
                        // first missing file.
                        isAllFound &= isThisFound;
                    }
                }
                if (isAllFound) {
                    hasOfflineCache = CacheState.COMPLETE;
                } else if (!isAllFound && hasCacheRequestFailed) {
                    hasOfflineCache = CacheState.INCOMPLETE_HAS_ERROR;
                } else {
                    hasOfflineCache = CacheState.INCOMPLETE;
                }
            }
        }

        /**
         * Kicks off a new Thread to get the stats, then returns the result in the callback. This method returns.
         *
         * @param onCacheStatsAvailable The callback to be triggered with the stats.
         */
        public void getStatsThreaded(final OnCacheStatsAvailable onCacheStatsAvailable) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // getStatsSerially runs entirely on the new thread, including getState, which
                    // may call refreshStatus and write hasOfflineCache from this thread.
                    onCacheStatsAvailable.onCacheStatsAvailable(getStatsSerially());
                }
            }.start();
        }

        /**
         * Returns the stats about the cache, but does not do so in a multi-threaded manner. This method will block.
         *
         * @return The Stats
         */
        public CacheStats getStatsSerially() {
            int videoCount = 0;
            long cacheSizeInBytes = 0;
            // Counts every existing file up to the answer count, whether or not that index needs
            // caching. Files of 1000 and 2500 bytes give videoCount 2 and cacheSizeInBytes 3500.
            for (int i = 0, answers = getAnswerCount(); i < answers; i++) {
                File file = getFile(i);
                if (file.exists()) {
                    videoCount++;
                    cacheSizeInBytes += file.length();
                }
            }
            return new CacheStats(videoCount, cacheSizeInBytes, getState());
        }
    }

    public static class Results extends JSONifiable {
        /**
         * Key map for Results, built by its own static initializer with no link map and no ignored
         * attributes.
         */
        private static Map<String, JSONifiable.JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        static {
            generateJsonVariables(Results.class, jsonKeys, null, null);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        //parsed attributes
        public String takenDate;
        public Double averageCodevueScore;

        public Results(JSONObject json) {
            parseAllKeys(json);
        }

    }

    public static class CustomState extends JSONifiable implements Serializable {
        /**
         * Separate from Interview's map so each JSONifiable subclass resolves only its own fields.
         */
        private static Map<String, JSONifiable.JsonKey> jsonKeys = new HashMap<String, JsonKey>();

        static {
            generateJsonVariables(CustomState.class, jsonKeys, null, null);
        }

        @Override
        protected Map<String, JsonKey> getJsonKeyArray() {
            return jsonKeys;
        }

        //parsed attributes
        public String id;
        public String name;
        public String color;
        public String icon;

        public CustomState(JSONObject json) {
            parseAllKeys(json);
        }

        public int getColor() {
            // Returns 0 when the color is null or cannot be parsed, which Android reads as fully
            // transparent.
            int color = 0;
            if (this.color != null) {
                try {
                    // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or one of its known color
                    // names, and throws IllegalArgumentException otherwise.
                    color = Color.parseColor(this.color);
                } catch (IllegalArgumentException e) {
                    // Unparseable color string, fall back to 0
                }
            }
            return color;
        }
    }

    /** Status of an interview */
    public enum InterviewStatus { NOT_STARTED, INCOMPLETE, PROCESSING, COMPLETE, IN_PROGRESS, INVALID }

    protected Map<String, JsonKey> getJsonKeyArray() { return jsonKeys; }
    protected Map<String, JsonKey> getJsonLinkArray() { return jsonLinks; };

    /**
     * Lets other classes reuse the same lenient status mapping.
     */
    public static JsonObjectParser<InterviewStatus> getStatusParser() { return statusParser; }

    public String code = null;
    public String id = null;

    //parsed attributes
    public String startTime;
    public InterviewStatus status;
    public Results results;
    public boolean videoEnabled;
    public Video video;
    public String firstName;
    public String lastName;
    public String fullName;
    public String email;
    public String positionId;
    public String createDate;
    public String phone;
    public String website;
    public String publicLink;
    public Position position;
    public Document[] documents;
    public Tag[] tags;
    public CustomState customState;
    public Evaluation[] evaluations;
    public EvaluationInfo evaluationInfo;
    public Evaluation myEvaluation;

    public boolean hasShakerIntegration;
    public boolean isShakerIntegrationDisabled;
    public boolean isOpenvue;
    public Boolean liveInterviewChatRecorded;
    public Boolean liveInterviewUsedWhiteboard;
    public String resumeId;

    //other stuff
    public boolean isOfflineCacheRequested = false;
    /**
     * Set by Cache.onRequestFailed and cleared by Cache.setRequested. It changes the state only
     * when some required file is missing.
     */
    public boolean hasCacheRequestFailed = false;
    /**
     * Static and shared by all interviews; it stays null until setCacheDir is called.
     */
    private static File interviewCacheDir = null;
    /**
     * One Cache per interview. As an inner class it reads this interview's id, status and flags
     * directly.
     */
    private Cache offlineCache = new Cache();
    @JsonLink
    private JSONifiableArray<Answer> answers = new JSONifiableArray<Answer>(this, Answer.class);
    @JsonLink
    private JSONifiableArray<Comment> comments = new JSONifiableArray<Comment>(this, Comment.class);
    @JsonLink
    private JSONifiableArray<Session> sessions = new JSONifiableArray<Session>(this, Session.class);

    static{
        Class myClass = Interview.class;
        Set<String> ignoredAttributes = new HashSet<String>();

        // Builds the key and link maps from Interview's fields and @JsonLink arrays; the ignored
        // set is left empty.
        generateJsonVariables(myClass, jsonKeys, jsonLinks, ignoredAttributes);

        // Assumes "status" and "evaluations" keys were generated from the fields above, and swaps
        // their default parsing for the custom parsers.
        jsonKeys.get("status").setJsonParser(statusParser);
        jsonKeys.get("evaluations").setJsonParser(evaluationsParser);
    }

    public static void setCacheDir(File offlineCacheDir) {
        // Stored before the existence check, so the directory is recorded even if mkdirs fails;
        // its result is not checked.
        interviewCacheDir = offlineCacheDir;
        if (!offlineCacheDir.exists()) {
            offlineCacheDir.mkdirs();
        }
    }

    public static File getCacheDir() {
        return interviewCacheDir;
    }

    public Interview(JSONifiable jsonifiable, JSONObject json){
        // The parent and positionId are assigned before parseAllKeys runs.
        this.prefParent = jsonifiable;

        this.positionId = jsonifiable.getId();
        parseAllKeys(json);
    }

    /**
     * prefParent stays unset here until initGraph or setPrefParent supplies the position.
     */
    public Interview(JSONObject json){ parseAllKeys(json); }

    @Override
    public void initGraph(JsonGraphBase gb) {
        // Resolves the parent position from the graph by positionId; JsonGraphBase.getPosition
        // returns null for a null id.
        this.prefParent = gb.getPosition(positionId);
    }

    @Override
    public String getLogTag() {
        return "Interview";
    }

    @Override
    public String getId() {
        return this.id;
    }

    public Cache getCache() {
        return offlineCache;
    }

    public void setAnswers(Answer[] answers) {
        this.answers.set(answers);
    }

    public Answer[] getAnswers() {
        return answers.get();
    }

    public void setPrefParent(Position position) {
        prefParent = position;
    }

    @Override
    public Position getPrefParent() {
        return (Position)prefParent;
    }

    public void setSessions(Session[] sessions) {
        this.sessions.set(sessions);
    }

    public ArrayList<Session> getSessions() {
        // Builds a new ArrayList on each call, so changes to the returned list do not touch the
        // stored sessions; returns null when none are set.
        return this.sessions.get() != null ? new ArrayList<Session>(Arrays.asList(this.sessions.get())) : null;
    }

    /**
     * Returns the index of the first finished session after sessionIdx, or -1. For sessions
     * [finished, unfinished, finished] and sessionIdx 0 the result is 2, and null entries are
     * skipped.
     */
    public int getNextSession(int sessionIdx) {
        List<Session> sessions = this.getSessions();
        Session session;
        //step forward until we find a finished session or hit the end
        for(int i = sessionIdx + 1; sessions != null && i < sessions.size(); i++) {
            session = sessions.get(i);
            if(session != null && session.isFinished()) {
                return i;
            }
        }
        return -1;
    }

    public JSONifiableArray<Session> getSessionArray() {
        return sessions;
    }

    public JSONifiableArray<Answer> getAnswersArray() {
        return answers;
    }

    public Answer getAnswer(String id) {
        // Guards against an empty array before the lookup by id, returning null instead.
        return getAnswersArray() != null && getAnswersArray().size() != 0 ? getAnswersArray().get(id) : null;
    }

    public int getIndexOf(Answer answer) {
        // ArrayUtils.indexOf compares with equals and returns -1 when the answer is not found or
        // the array is null.
        return ArrayUtils.indexOf(getAnswersArray().get(), answer);
    }

    /**
     * Linear scan that compares ids with equals and returns the first matching position, or -1.
     */
    public int getIndexOfAnswerId(String answerId) {
        int i = 0;
        for(Answer answer:getAnswersArray().get()) {
            if(answerId.equals(answer.id)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public JSONifiableArray<Comment> getComments() {
        return comments;
    }

    public String getTakenDate() {
        return results!=null?results.takenDate:null;
    }

    public boolean isMultiSession() {
        // Only more than one session counts as multisession; a single session does not.
        return sessions.size() > 1;
    }

    public Session getSessionById(String session) {
        return session != null && sessions.size() > 0 ? sessions.get(session) : null;
    }

    public boolean hasSession(String session) {
        return session != null && sessions.size() > 0 && sessions.get(session) != null;
    }

    public boolean hasTagString(String tag) {
        if(tags != null) {
            for(Tag t:tags) {
                if(t.name.equals(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getTagString() {
        // Tags "a" and "b" give "a, b"; with no tags the result stays the initial empty string.
        String rawTags = "";
        if(tags != null) {
            StringBuilder sb = new StringBuilder();
            for(Tag tag:tags) {
                if(sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(tag.name);
            }
            rawTags = sb.toString();
        }

        return rawTags;
    }

    /**
     * For multiple choice questions, creates a score for the candidate based on how many
     * answers they got right. This gives the percentage, or NULL if it can't be calculated
     * (ie the candidate didn't answer any multiple-choice questions)
     */
    public Double getCorrectPercentage() {
        Double tot = null;
        Position pos = this.getPrefParent();
        Question[] questions = pos.getQuestions();
        Answer[] answers = this.getAnswers();

        if (answers != null && questions != null) {
            int numQuestions = 0;
            int numCorrect = 0;

            // Pairs answers and questions by index and stops at the shorter array, so any extra
            // entries on either side are ignored.
            for (int i = 0; i < answers.length && i < questions.length; i++) {
                //If it's not a multiple choice answer
                if (!(questions[i].type == Question.Type.MULTIPLE_CHOICE)) {
                    //Leave it out of the percent calculation
                    continue;

                    //If the correct answers were never set on the question
                } else if (!answers[i].hasCorrect(questions[i])) {
                    //Leave it out of the percent calculation
                    continue;

                } else {
                    numQuestions++;
                    if (answers[i].isCorrect(questions[i])) {
                        numCorrect++;
                    }
                }
            }

            // Despite the method name, the result is a fraction: 4 scored questions with 3 correct
            // gives 0.75. It stays null when no question was scored.
            if (numQuestions != 0) {
                tot = (double) numCorrect / (double) numQuestions;
            }
        }

        return tot;
    }

    public Date getStartTime(Context context) {
        return startTime != null ? ViewUtils.getDate(context, startTime) : null;
    }

    public boolean isLiveJoinable() {
        // Joinable only while the status is NOT_STARTED, IN_PROGRESS or INCOMPLETE, and only for a
        // position marked as a live interview.
        boolean validStatus = status == InterviewStatus.NOT_STARTED || status == InterviewStatus.IN_PROGRESS || status == InterviewStatus.INCOMPLETE;
        return validStatus && getPrefParent().isLiveInterview();
    }

    public String getAnswerId(int answerNumber) {
        Answer answer = getAnswer(answerNumber);
        return answer != null ? answer.id : null;
    }

    public Answer getAnswer(int answerNumber) {
        Answer[] answers = getAnswersArray().get();
        // Bounds-checked, so a negative or too-large index, or a missing array, yields null
        // instead of an exception.
        return answers != null && answerNumber >= 0 && answerNumber < answers.length ?
            answers[answerNumber] : null;
    }

    public Answer getAnswerForQuestion(Question question){
        Answer[] answers = getAnswersArray().get();

        if(question != null && answers != null) {

            for(Answer answer : answers) {
                // Returns the first answer whose question id matches; answers without a question
                // are skipped.
                if(answer.question != null && answer.question.id.equals(question.id)) {
                    return answer;
                }
            }

            return null;

        } else {
            return null;
        }
    }

    public String getThumbnailUri(int answerNumber) {
        Answer item = getAnswer(answerNumber);
        return item != null && item.video !=null ? item.video.thumbnailUrl : null;
    }

    public Spanned getResponseText(int answerNumber, Html.TagHandler tagHandler) {
        Spanned ret = null;
        Answer item = getAnswer(answerNumber);

        if (item != null) {
            if (item.answer != null) {
                // Parsed with no image getter, so image tags are handled only by the default Html
                // behaviour; the result then goes through the quote-span conversion below.
                ret = Html.fromHtml(item.answer, null, tagHandler);
            }
        }

        // Convert BlockQuote spans to tab quote spans so they can be rendered with custom colors.
        return TabQuoteSpan.convertQuoteSpansToTabQuoteSpans(ret);
    }

    public double getRating(int answerNumber) {
        Answer item = getAnswer(answerNumber);
        // A missing answer rates as 0.
        return item != null ? item.getRating() : 0;
    }

    public boolean hasEvaluatedCustomAssessment() {
        return myEvaluation != null && myEvaluation.customAssessmentEvaluations != null && myEvaluation.customAssessmentEvaluations.length > 0;
    }

    public Evaluation.CustomAssessment getCustomAssessment() {
        // Only the first custom assessment evaluation in myEvaluation is returned.
        return hasEvaluatedCustomAssessment() ? myEvaluation.customAssessmentEvaluations[0] : null;
    }
}
