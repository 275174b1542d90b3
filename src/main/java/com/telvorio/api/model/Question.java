package com.telvorio.api.model;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.Log;

import java.io.File;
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

/**
 * Fields named in jsonKeys are filled by the generated parsing in parseAllKeys. The JSON keys
 * handled in deserialize and serializeToJson are also read and written by hand.
 */
public class Question extends JSONifiable {

	private static final String TAG = Question.class.getSimpleName();
	
	/**
	 * the maximum amount of time to spend on a practice question.
	 * this isn't included in the json.
	 */
	public static final int PRACTICE_QUESTION_MAX_DURATION = 180;
	
	/**
	  *    The maximum response length.
      */
	public Integer maxCharacters = null;
	
	/**
	 * The minimum choices to select.
	 * defaults to 0 if type=multiple-selection
	 */
	public Integer minSelections = null;
	
	/**
	 * The maximum video recording duration in seconds.
	 * defaults to Integer.MAX_VALUE
	 */
	public Integer maxDuration = null;
	
	/**
	 * The amount of seconds the candidate has to prepare.
	 */
	public Integer secondsToPrepare = null;
	
	/**
	 * The number of attempts used locally.
	 */
	public Integer localAttemptsUsed = null;
	
	/**
	 * the number of attempts declared as part of a question to sequentially attempt at a question
	 * 
	 * -1 here means thats its infinite.
	 */
	public Integer attemptsAvailable = null;
	
	/**
	 * the type of question
	 */
	public Type type = null;
	
	/**
	 * the user answer.
	 * for recorded questions, this is the name of the response file.
	 * for the essay question, this will be the answer text
	 */
	public String answer = null;
	
	public String defaultText = null;
	
	/**
	 * The options for choice questions.
	 */
	public String[] options = null;
	public String[] optionTargets = null;
	
	/**
	 * if the answer has been fully uploaded
	 */
	public boolean isUploaded = false;
	
	/**
	 * if the question is an internal practice question
	 */
	public boolean isPractice = false;
	
	/**
	 * if the question started at some point
	 */
	public boolean isStarted = false;

	/**
	 * if the question has been answered
	 */
	public boolean isAnswered = false;

	/**
	 * whether the answer is an internal or external file.
	 * used when locating the answer file
	 */
	public boolean isAnswerInternal = true;
	
	/**
	 * a parent interview reference... not always guaranteed
	 * to be here so don't break when its null
	 */
	public Interview interview = null;
	
	/**
	 * a document associated with the question
	 */
	public Document document = null;
	
	/**
	 * video associated with the question, may be null
	 */
	public Video video = null;
	
	/**
	 * The id of the question.
	 */
	public String id = null;
	
	/**
	 * the question to be asked.
	 */
	public String text = null;
	
	/**
	 * a map that stores which field
	 * maps to which json path, gets built internally.
	 */
	private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
	/**
	 * Names left out of the generated key map. "type" is parsed by hand through Type.Parse,
	 * "interview" is a parent back-reference and the constant is not part of the JSON.
	 */
	private static Set<String> ignoredKeys = new HashSet<String>();
	static {
		ignoredKeys.add("type");
		
		ignoredKeys.add("interview");
		ignoredKeys.add("PRACTICE_QUESTION_MAX_DURATION");
		// Runs once at class load, so every Question instance shares the same jsonKeys map.
		generateJsonVariables(Question.class, jsonKeys, ignoredKeys);
	}
	
	@Override
	protected Map<String, JsonKey> getJsonKeyArray()
	{
		return jsonKeys;
	}
	
	/**
	 * Used internally to create practice questions.
	 */
	protected Question()
	{
		
	}
	
	public Question(String data) throws JSONException, ParseException
	{
		JSONObject json = new JSONObject(data);
		deserialize(json);
	}
	
	public Question(JSONObject json) throws JSONException, ParseException
	{
		deserialize(json);
	}
	
	/**
	 * an array helper to parse them out
	 * 
	 * @param array
	 */
	protected static String[] parseOptions(JSONArray array) throws JSONException
	{
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++)
		{
			result.add(array.getString(i));
		}
		return result.toArray(new String[result.size()]);
	}
	
	protected void deserialize(JSONObject json) throws JSONException, ParseException
	{
		// Runs before the key loop, so for any key the loop also handles, the loop's value is the
		// one kept.
		parseAllKeys(json);
		
		for (Iterator<?> iter = json.keys(); iter.hasNext();)
		{
			String key = (String)iter.next();
			if (key.equals("id"))
			{
				this.id = json.optString(key);
			}
			else if (key.equals("text"))
			{
				this.text = json.optString(key);
			}
			else if (key.equals("answer"))
			{
				this.answer = json.optString(key);
			}
			else if (key.equals("document"))
			{
				this.document = new Document(json.getJSONObject(key));
			}
			else if (key.equals("video"))
			{
				this.video = new Video(json.getJSONObject(key));
			}
			else if (key.equals("maxDuration"))
			{
				// optInt yields 0 for a value that is not a number. A stored 0 is later read as no
				// limit by getMaxDuration.
				this.maxDuration = json.optInt(key);
			}
			else if (key.equals("maxCharacters"))
			{
				this.maxCharacters = json.optInt(key);
			}
			else if (key.equals("minSelections"))
			{
				this.minSelections = json.optInt(key);
			}
			else if (key.equals("prepTimeSeconds"))
			{
				// The JSON name differs from the field name. serializeToJson writes it back as
				// "prepTimeSeconds", so a round trip keeps it.
				this.secondsToPrepare = json.optInt(key);
			}
			else if (key.equals("options"))
			{
				this.options = parseOptions(json.getJSONArray(key));
			}
			else if (key.equals("optionTargets"))
			{
				this.optionTargets = parseOptions(json.getJSONArray(key));
			}
			else if (key.equals("type"))
			{
				// Parse never returns null: unknown strings become INVALID. The "Type was null"
				// check below therefore fires only when the key is absent.
				this.type = Type.Parse(json.optString(key));
			}
			else if (key.equals("uploaded"))
			{
				this.isUploaded = json.optBoolean(key);
			}
			else if (key.equals("isPractice"))
			{
				this.isPractice = json.optBoolean(key);
			}
			else if (key.equals("isStarted"))
			{
				this.isStarted = json.optBoolean(key);
			}
			else if (key.equals("answer"))
			{
				this.answer = json.optString(key);
			}
			else
			{
				if (Log.doK) Log.i(TAG, "Unhandled json key: " + key);
			}
		}
		
		// When nothing has set the counters, they default to one attempt with none used.
		if (this.localAttemptsUsed == null)
			this.localAttemptsUsed = 0;
		
		if (this.attemptsAvailable == null)
			this.attemptsAvailable = 1;
		
		// validate the parsed object.
		if (text == null)
			throw new ParseException("Text was null");
		
		if (type == null)
			throw new ParseException("Type was null");
		
		// The literal strings "null" and "no-response" both mean no answer. After this, a non-null
		// answer is a real response.
		if (answer != null)
		{
			if (answer.equals("null") || answer.equals("no-response"))
				answer = null;
		}
		
		// Only practice questions may lack an id. Any other question without one fails to parse.
		if (id == null)
		{
			if (isPractice)
			{
				// we can tolerate null ids for practice questions.
				id = "practice";
			}
			else
			{
				throw new ParseException("ID was null");
			}
		}
		
		// minSelections gets a default only for multiple-selection and stays null for every other
		// type.
		if (type == Type.MULTIPLE_SELECTION)
		{
			if (minSelections == null)
			{
				minSelections = 0;
			}
		}
		
		// A missing maxDuration means unlimited. A present 0 stays 0 here and is turned into
		// Integer.MAX_VALUE only by getMaxDuration.
		if (maxDuration == null)
		{
			maxDuration = Integer.MAX_VALUE;
		}
	}
	
	/**
	 * The protected constructor skips deserialize, so only the fields set here differ from their
	 * declared defaults. type, id and both attempt counters stay null.
	 */
	public static Question createPracticeQuestion(String musicQuestionText)
	{
		Question q = new Question();
		q.isPractice = true;
		q.text = musicQuestionText;
		q.maxDuration = PRACTICE_QUESTION_MAX_DURATION;
		return q;
	}
	
	@Override
	protected void serializeToJson(JSONObject json, boolean ignoreLinks) throws JSONException, IllegalAccessException
	{
		// The superclass writes first, so the explicit puts below replace any entry with the same
		// name.
		super.serializeToJson(json, ignoreLinks);
		
		json.put("id", this.id);
		json.put("text", this.text);
		
		json.put("maxCharacters", maxCharacters);
		
		json.put("minSelections", minSelections);
		
		json.put("maxDuration", maxDuration);
		
		// Writes the wire name that Parse reads back, e.g. AUDIO is written as "verbal".
		json.put("type", type.toString());
		
		json.put("uploaded", this.isUploaded);
		
		json.put("isPractice", isPractice);
		
		// org.json removes a key when put with a null value. A null answer, document or video is
		// therefore omitted rather than written as JSON null.
		json.put("answer", this.answer);
		
		json.put("isStarted", this.isStarted);
		
		json.put("document", this.document != null ? this.document.toJson() : null);
		json.put("video", this.video != null ? this.video.toJson() : null);
		
		json.put("prepTimeSeconds", this.secondsToPrepare);
		
		// The options and optionTargets arrays are written only when present, so null survives a
		// round trip.
		if (this.options != null)
		{
			JSONArray arr = new JSONArray();
			for (String option : this.options)
			{
				arr.put(option);
			}
			json.put("options", arr);
		}
		
		if (this.optionTargets != null)
		{
			JSONArray arr = new JSONArray();
			for (String optionTarget : this.optionTargets)
			{
				arr.put(optionTarget);
			}
			json.put("optionTargets", arr);
		}
	}
	
	/**
	 * Removes the response file of a recorded question.
	 *
	 * @param context
	 */
	public void removeFiles(Context context)
	{
		// if not recorded type, do nothing
		if (this.type.isRecorded() && this.answer != null)
		{
			File file = getAnswerFile(context);
			
			if (file != null && file.exists())
			{
				if (Log.isD) Log.d(TAG, "Removing file: " + file.getAbsolutePath());
				
				if (!file.delete())
				{
					if (Log.isE) Log.e(TAG, "Error deleting file " + answer);
				}
			}
		}
	}
	
	/**
	 * Returns a file only for VIDEO or AUDIO questions with an answer. An internal answer resolves
	 * under the app's files directory, an external one through getOutputMediaFile, which can
	 * return null.
	 */
	public File getAnswerFile(Context context)
	{
		File file = null;
		
		if (answer != null)
		{
			if (this.type == Type.VIDEO || this.type == Type.AUDIO)
			{
				if (isAnswerInternal)
				{
					file = new File(context.getFilesDir(), answer);
				}
				else
				{
					file = getOutputMediaFile(answer);
				}
			}
		}
		
		return file;
	}

	public String getAnswerFileAsString(Context context) {
		File file = getAnswerFile(context);
		return file != null ? file.toString() : null;
	}
	
    /**
     * Returns null when external storage is not mounted or the "CameraSample" directory cannot be
     * created. The returned File is only a path; nothing is created for it.
     */
    public File getOutputMediaFile(String filename)
    {
    	File file = null;
        String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
        {
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "CameraSample");

            // Create the directory from which you want to save the video
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
            {
                android.util.Log.d("CameraSample", "failed to create directory");
            }
            else
            {
                file = new File(mediaStorageDir.getPath() + File.separator + filename);
            }
        }
        
        return file;
    }
    
    /**
     * queues up an upload service for the question's answer
     * on the interview host.
     * requires a non-null interview and non-null answer object
     * 
     * @param context
     * @param respondTo - the service class that handles the upload
     */
	public void upload(Context context, Class respondTo) 
	{
		if (this.interview == null)
			throw new RuntimeException("Cannot upload - interview is null");
		
		if (this.answer == null)
			throw new RuntimeException("Cannot upload - answer is null");
		
		if (this.isPractice)
			throw new RuntimeException("Cannot upload - question is practice");
		
		// Sample interviews never start the upload service. Their recorded answer file is deleted
		// instead.
		if (interview.isSample == true)
		{
			// if interview is a sample, do nothing but delete the answer file
			removeFiles(context);
		}
		else
		{
			// validate interview
			if (this.interview.host == null || this.interview.host.equals(""))
				throw new RuntimeException("Cannot upload - interview host is null");
			
			if (Log.isD) Log.d(TAG, "Requesting question upload");
			
			// Explicit intent to the respondTo service class. The extras below are the keys that
			// service reads.
			Intent intent = new Intent(Intent.ACTION_SYNC, null, context, respondTo);
			intent.putExtra("code", this.interview.code);
			intent.putExtra("host", this.interview.host);
			intent.putExtra("question_type", this.type.toString());
			// For non-recorded types this is null and the text answer travels in
			// question_response.
			intent.putExtra("question_response_path", getAnswerFileAsString(context));
			intent.putExtra("question_response", this.answer);
			intent.putExtra("question_id", this.id);
			intent.putExtra("question_index", interview.getQuestionIndex(this));
			// Sent as a string, attempts used minus one: 3 attempts used sends "2", 0 used sends
			// "-1".
			intent.putExtra("question_num_retries", String.valueOf(this.localAttemptsUsed - 1));
			
			context.startService(intent);
		}
	}
	
	/**
	 * Counts retries after the first attempt, e.g. 3 available gives 2.
	 */
	public int getTotalRemainingRetries()
	{
		return attemptsAvailable - 1;
	}
	
	/**
     * Returns if the question still has attempts remaining.
     * There are attempts remaining if the number of used attempts is less than the number of attempts available.
     * An attemptsAvailable of -1 implies infinite retries.
     */
	public boolean hasAttemptsRemaining()
	{
		// With 2 available, 1 used gives true and 2 used gives false. -1 is always true.
		return localAttemptsUsed < attemptsAvailable || attemptsAvailable == -1;
	}
	
	/**
	 * CODEVUE and INVALID are the types not supported.
	 */
	public boolean isSupported()
	{
		return type == Type.AUDIO || type == Type.VIDEO
				|| type == Type.MULTIPLE_CHOICE
				|| type == Type.MULTIPLE_SELECTION
				|| type == Type.ESSAY || type == Type.SHORT_ANSWER
				|| type == Type.RANKING;
	}
	
	/**
     * Returns the number of attempts that are remaining.
     * Never negative.
     * A return of -1 indicates that there are an unlimited amount of attempts
     */
	public int getNumberOfAttemptsRemaining() 
	{
		// Clamped at 0: 3 available with 5 used gives 0, not -2.
		return attemptsAvailable != -1 ? Math.max(attemptsAvailable - localAttemptsUsed, 0) : -1;
	}
	
	/**
     * Returns the number of attempts (not including the initial one) that are remaining.
     * Never negative.
     * A return of -1 indicates that there are an unlimited amount of attempts
     */
	public int getNumberOfRetriesRemaining() 
	{
		// One attempt is the first try: 3 available with 1 used gives 2 attempts and 1 retry.
		return attemptsAvailable != -1 ? Math.max(getNumberOfAttemptsRemaining()-1, 0) : -1;
	}
	
	/**
	 * Fetches the seconds to prepare, falling back to the interview's value.
	 * 0 indicates no limit and is returned as Integer.MAX_VALUE.
	 * @param interview - the parent interview to attempt fetching from
	 * @return the prepare time in seconds
	 */
	public int getSecondsToPrepare(Interview interview)
	{
		// The question's own value wins even when it is 0. The interview is read only when this is
		// null, so interview must be non-null then.
		Integer intTime = this.secondsToPrepare;
		if (intTime == null)
			intTime = interview.secondsToPrepare;
		
		// A 0 from either source means no limit.
		if (intTime == 0)
		{
			intTime = Integer.MAX_VALUE;
		}
		
		return intTime;
	}
	
	/**
	 * Fetches the max video response duration (seconds), using Integer.MAX_VALUE when it is 0
	 * @return the max response duration in seconds
	 */
	public int getMaxDuration()
	{
		// Unboxes maxDuration. deserialize and createPracticeQuestion both give it a value.
		int duration = this.maxDuration;
		
		if (duration == 0)
		{
			duration = Integer.MAX_VALUE;
		}
		
		return duration;
	}

	public enum Type
	{
		INVALID, VIDEO, ESSAY, CODEVUE, MULTIPLE_CHOICE, MULTIPLE_SELECTION, SHORT_ANSWER, AUDIO, RANKING;
		
		private static final String TYPE_INVALID = "invalid";
		private static final String TYPE_VIDEO = "video";
		private static final String TYPE_ESSAY = "essay";
		private static final String TYPE_SHORT_ANSWER = "short-answer";
		private static final String TYPE_MULTIPLE_SELECTION = "multiple-selection";
		private static final String TYPE_MULTIPLE_CHOICE = "multiple-choice";
		/**
		 * Wire names differ from the constant names: AUDIO is "verbal" and CODEVUE is
		 * "prog-challenge".
		 */
		private static final String TYPE_AUDIO = "verbal";
		private static final String TYPE_CODEVUE = "prog-challenge";
		private static final String TYPE_RANKING = "ranking";
		
		public boolean isRecorded()
		{
			switch(this)
			{
				case VIDEO: case AUDIO:
					return true;
					
				default:
					return false;
			}
		}
		
		/**
		 * Despite the throws clause, this never throws: null and unknown strings both map to
		 * INVALID.
		 */
		public static Type Parse(String type) throws ParseException
		{
			if (type == null || type.equals(TYPE_INVALID))
				return INVALID;
			if (type.equals(TYPE_ESSAY))
				return ESSAY;
			else if (type.equals(TYPE_MULTIPLE_CHOICE))
				return MULTIPLE_CHOICE;
			else if (type.equals(TYPE_MULTIPLE_SELECTION))
				return MULTIPLE_SELECTION;
			else if (type.equals(TYPE_SHORT_ANSWER))
				return SHORT_ANSWER;
			else if (type.equals(TYPE_VIDEO))
				return VIDEO;
			else if (type.equals(TYPE_CODEVUE))
				return CODEVUE;
			else if (type.equals(TYPE_AUDIO))
				return AUDIO;
			else if (type.equals(TYPE_RANKING))
				return RANKING;
			else
				return INVALID;
		}
		
		public String toString()
		{
			return this == VIDEO ? TYPE_VIDEO : 
				this == ESSAY ? TYPE_ESSAY : 
				this == MULTIPLE_CHOICE ? TYPE_MULTIPLE_CHOICE :
				this == MULTIPLE_SELECTION ? TYPE_MULTIPLE_SELECTION : 
				this == SHORT_ANSWER ? TYPE_SHORT_ANSWER :
				this == CODEVUE ? TYPE_CODEVUE :
				this == AUDIO ? TYPE_AUDIO :
				this == RANKING ? TYPE_RANKING :
				TYPE_INVALID;
		}
		
	}
}
