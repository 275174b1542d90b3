/*
 * Keeps the candidate's interview state in one process-wide instance and mirrors it into shared
 * preferences, so restore() can rebuild it after a restart. getInstance creates the object once,
 * registers it as the API layer's state adapter and restores it from prefs; later calls only swap
 * in the newest Context. The page, section, question and interview setters act only on a change,
 * then tag Crashlytics, commit the new value and send a server log line. Code and host are also
 * pushed to the API state. reset() clears each piece through these setters, while download and
 * upload progress live only in memory.
 */
package com.telvorio.candidate.persist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.services.StatusCodes;
import com.telvorio.candidate.utils.AppInfoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the candidate's interview state. Most setters write through to the
 * "telvorio.candidate" prefs with a synchronous commit, and also tag Crashlytics and the server
 * log.
 */
public class AppState implements com.telvorio.api.persist.ApiState.AppStateAdapter {

	/**
	 * Keys in the main prefs file. Code, host, referrer code and interview use inline literal keys
	 * in their setters and in restore().
	 */
	private static final String KEY_HAD_ERROR_UPLOADING = "errorUploading";
	private static final String KEY_CURRENT_PAGE = "currentPage";
	private static final String KEY_SECTION = "section";
	private static final String KEY_QUESTION = "question";
    private static final String KEY_QUESTION_IS_STARTED = "questionStarted";
	private static final String KEY_SHOW_UNSUPPORTED_DIALOG = "showUnsupportedDialog";
    private static final String KEY_PRACTICE_FROM_GETTING_STARTED = "practiceFromGettingStarted";


	private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	/**
	 * Main state file, written by the setters and read by restore(). The UI file below is the only
	 * one that resetPrefs() wipes.
	 */
	private static final String PREFS_FILE = "telvorio.candidate";
	private static final String PREFS_FILE_UI = "telvorio.candidate.ui";
	private static AppState mInstance = null;
	
	// Tag for logging
	private static final String TAG = AppState.class.getSimpleName();
	
	private Context mContext = null;    
    boolean mSaveScheduled = false;
    
    private AppState.LoginMethod mLoginMethod = null;
    private String mCode = null;
    private String mReferrerCode = null;
    private String mHost = null;
    /**
     * Page, section and question are persisted as an ordinal and two ids. They resolve back to
     * objects only through the restored interview.
     */
    private com.telvorio.candidate.baseactivities.StateMachineActivity.State mCurrentPage = null;
    private com.telvorio.api.model.Section mSection = null;
    private com.telvorio.api.model.Question mQuestion = null;
    private com.telvorio.api.model.Interview mInterview = null;
    private boolean mQuestionHasStarted = false;
    private boolean mHadErrorUploading = false;

    /**
     * Static, so it is shared by every AbstractServerLog across instances; entries wait here until
     * some log calls onRetryRequests.
     */
    private static List<AppState.AbstractServerLog> failedLogsWaitingForRetries = new ArrayList<AppState.AbstractServerLog>();

	/**
	 * Last status seen for the current code. It is replaced by a fresh object when the code
	 * changes or clearDownloadState() runs, so a reference taken earlier from getDownloadState()
	 * no longer reflects the current state.
	 */
	private DownloadState downloadState = new DownloadState();

	/**
	 * The same array is passed to Utils by both background methods, so they share whatever it
	 * stores there.
	 */
	private Bitmap[] backgroundImages = new Bitmap[2];

	/**
	 * Upload progress is held in memory only. Each new process starts at NONE, 0 percent and a
	 * retry time of 0.
	 */
	private StatusCodes.UploadStatus lastUploadStatus = StatusCodes.UploadStatus.NONE;
	private int lastUploadPercent = 0;
    private long nextUploadRetry = 0;


    public enum LoginMethod {
    	MANUAL,
    	REFERRER_CODE,
    	DEEP_LINK,
    	WEB
    }
    
    
    /**
     * Base for server log tasks. On failure a task adds itself to the shared static list, and the
     * next onRetryRequests call from any instance reruns it.
     */
    public abstract class AbstractServerLog implements Runnable {
        
        protected void onRetryRequests() {
            if (failedLogsWaitingForRetries.size() > 0) {
                // Copy the list of failed requests
                List<AppState.AbstractServerLog> failedCopyToProcess = new ArrayList<AppState.AbstractServerLog>(AppState.failedLogsWaitingForRetries);
                
                // Now clear the failed requests to start over
                AppState.failedLogsWaitingForRetries.clear();
                
                // Work runs on the copy. A retry that fails again re-adds itself to the emptied
                // list for a later round, instead of being rerun in this loop or changing the list
                // while it is iterated.
                for (Runnable r : failedCopyToProcess) {
                    r.run();
                }
            }
        }
        
        /**
         * Adds this task on each failure, so the same task appears more than once if it fails
         * twice before a retry.
         */
        protected void onRequestFailed() {
            AppState.failedLogsWaitingForRetries.add(this);
        }
    }

	/**
	 * Clears state in order: download status, started flag, upload error flag, page, then
	 * interview (which also drops the question and deletes question files), section, question,
	 * host and code. Each setter writes its own key to the main prefs file, and resetPrefs() then
	 * empties the UI file. Login method and referrer code are left as they are.
	 */
	public synchronized void reset() {
		Log.v(TAG, "reset()");
		downloadState.setInterviewIsDownloaded(false);
		setQuestionHasStarted(false);
		setHadErrorUploading(false);
		setCurrentPage(null);
        setInterview(null);
        setSection(null);
        setQuestion(null);
        setHost(null);
        setCode(null);
        
        resetPrefs();
	}
    
    /**
     * Private, so getInstance is the only way in. It hands this object to the API state as its
     * adapter; the overridden methods here report the interview, the live interview and the debug
     * flag.
     */
    private AppState(Context context) {
		mContext = context;
		com.telvorio.api.persist.ApiState.getInstance().setAppStateAdapter(this);
	}
    
    /**
     * The first call builds and restores the instance, so restore() runs, and any RuntimeException
     * it throws surfaces, in whichever caller gets here first. Every call then stores the given
     * context, so the latest caller's context is used for prefs and logs.
     */
    public static AppState getInstance(Context context) {
    	if (mInstance == null) {
			mInstance = new AppState(context);
            mInstance.restore();
    	}
		mInstance.mContext = context;
    	return mInstance;
    }
	
	/**
	 * Gives callers the UI prefs file, the same one that resetPrefs() clears on reset.
	 */
	public synchronized SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(PREFS_FILE_UI, Context.MODE_PRIVATE);
	}

	public synchronized void resetPrefs() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_UI, Context.MODE_PRIVATE);
		// commit() writes synchronously; its boolean result is not checked here.
		prefs.edit().clear().commit();
	}

	public synchronized com.telvorio.candidate.baseactivities.StateMachineActivity.State getCurrentPage() {
		return mCurrentPage;
	}

	/**
	 * Compares by reference and does nothing when the page is unchanged, so repeated calls send no
	 * duplicate server logs.
	 */
	public synchronized void setCurrentPage(com.telvorio.candidate.baseactivities.StateMachineActivity.State page) {

        if (mCurrentPage != page) {
            final String pageName = page == null ? "None" :  page.toString();
            Log.d(TAG, String.format("Setting page to %s", pageName));

            mCurrentPage = page;

            Crashlytics.setString("current_page", mCurrentPage != null ? mCurrentPage.name() : null);


            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Stored by ordinal, with -1 for none. Reordering or inserting State constants
            // therefore changes which page a saved value restores to.
            edit.putInt(KEY_CURRENT_PAGE, page == null ? -1 : page.ordinal());
            if (!edit.commit()) {
                Log.e(TAG, "Error committing");
            }

            serverLog("State: " + pageName);
        }
	}
	
	public synchronized com.telvorio.api.model.Section getSection() {
		return mSection;
	}

	public synchronized void setSection(com.telvorio.api.model.Section section) {

		// Compares object references, so a different Section object with the same id still
		// rewrites prefs and logs.
		if (section != mSection) {
			mSection = section;

            Crashlytics.setString("section", section != null ? section.id : null);

			SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			// Passing null to putString removes the key, so restore() then finds no section id.
			edit.putString(KEY_SECTION, section == null ? null : section.id);
			if (!edit.commit()) {
				Log.e(TAG, "Error committing");
			}

       		serverLog("Section: " + (section == null ? "None" :  section.id));
		}
	}
	
	public synchronized com.telvorio.api.model.Question getQuestion() {
		return mQuestion;
	}

	public synchronized void setQuestion(com.telvorio.api.model.Question question) {
        if (question != mQuestion) {
			mQuestion = question;

            Crashlytics.setString("question", question != null ? question.id : null);

            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(KEY_QUESTION, question == null ? null : question.id);

			if (!edit.commit()) {
				Log.e(TAG, "Error committing");
			}

       		serverLog("Question: " + (question == null ? "None" :  question.id));
		}
	}
	
	@Override
	public synchronized com.telvorio.api.model.Interview getInterview() {
		return mInterview;
	}

	public synchronized void setInterview(com.telvorio.api.model.Interview interview) {
		if (mInterview != interview) {

			// Files of the outgoing interview's regular and practice questions are deleted before
			// it is replaced, including when the new interview is null.
			if (mInterview != null) {
				for (com.telvorio.api.model.Question question : mInterview.questions) {
					question.removeFiles(mContext);
				}

				for (com.telvorio.api.model.Question question : mInterview.practiceQuestions) {
					question.removeFiles(mContext);
				}
			}

            // Clears the question first, because its id points into the interview being dropped;
            // restore() throws if a saved question id is missing from the interview.
            setQuestion(null);

			mInterview = interview;

            Crashlytics.setString("interview", interview != null ? interview.code : null);

            // Runs after mInterview is assigned, because resaveInterview reads it through
            // getInterview(). It writes the new JSON, or removes the key when the interview is
            // null.
            resaveInterview();

			serverLog("Interview: " + (interview == null ? "None" :  interview.code));
		}
	}
	
	/**
	 * Serialises the current interview under the literal "interview" key that restore() parses.
	 * markInterviewDirty reuses it so changes made to the same interview object can be written
	 * without a reference change.
	 */
	protected synchronized void resaveInterview() {
		com.telvorio.api.model.Interview interview = getInterview();
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("interview", interview == null ? null : interview.toJsonString());
		if (!edit.commit()) {
			Log.e(TAG, "Error committing");
		}
	}

	public synchronized void setInterviewIsDownloaded(boolean downloaded) {
		downloadState.setInterviewIsDownloaded(downloaded);
	}

	/**
	 * Replaces the object rather than clearing it. setInterviewIsDownloaded(false) instead clears
	 * the same two fields on the existing object.
	 */
	public synchronized void clearDownloadState() {
		downloadState = new DownloadState();
	}

	@Override
	public boolean isDebug() {
		return false;
    }

    /**
     * SINGLE_CHANNEL_AUDIO is on for every device. FORCE_AMR_AUDIO is on only when Build.MODEL
     * exactly equals one of the listed model strings, case included.
     */
    public static boolean isHackEnabled(Hack hack) {
	    switch (hack) {
            case SINGLE_CHANNEL_AUDIO:
                return true;
			case FORCE_AMR_AUDIO:
				if ("LG-H815".equals(Build.MODEL)
						|| "LG-H815TR".equals(Build.MODEL)
						|| "LG-H815T".equals(Build.MODEL)
						|| "LG-H815P".equals(Build.MODEL)
						|| "LG-H812".equals(Build.MODEL)
						|| "LG-H811".equals(Build.MODEL)
						|| "LG-H810".equals(Build.MODEL)
						|| "LG-LS991".equals(Build.MODEL)
						|| "LG-VS986".equals(Build.MODEL)
						|| "LG-US991".equals(Build.MODEL)) {
					return true;
				}
			// A FORCE_AMR_AUDIO call with an unlisted model falls through to here and returns
			// false.
			default:
	            return false;
        }
    }

	public synchronized boolean getQuestionHasStarted() {
		return mQuestionHasStarted;
	}

	/**
	 * Writes only on a change. Unlike the page, section, question and interview setters, it sends
	 * no Crashlytics tag or server log.
	 */
	public synchronized void setQuestionHasStarted(boolean questionHasStarted) {
		if (mQuestionHasStarted != questionHasStarted) {
			mQuestionHasStarted = questionHasStarted;

			SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(KEY_QUESTION_IS_STARTED, mQuestionHasStarted);
			if (!edit.commit()) {
				Log.e(TAG, "Error committing");
			}
		}
	}

	public synchronized AppState.LoginMethod getLoginMethod() {
    	return mLoginMethod;
    }
	
    /**
     * Held in memory only: restore() does not read it back, so it is null after a restart until
     * set again.
     */
    public synchronized void setLoginMethod(AppState.LoginMethod method) {
    	Log.d(TAG, "Setting login method: " + method);
    	mLoginMethod = method;
    }
    
    public synchronized String getReferrerCode() {
    	return mReferrerCode;
    }
	
    /**
     * Persisted under "referrer_code" and read back by restore(), but reset() does not clear it.
     */
    public synchronized void setReferrerCode(String code) {
    	Log.d(TAG, "Setting referrer code: " + code);
    	mReferrerCode = code;
    	
    	SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("referrer_code", code);
		if (!edit.commit()) {
			Log.e(TAG, "Error committing");
		}
    }
    
    public synchronized String getCode() {
    	return mCode;
    }
	
    public synchronized void setCode(String code) {
    	Log.d(TAG, "Setting code: " + code);

		// When Utils.equalsWithNulls reports the old and new codes differ, a fresh DownloadState
		// replaces the old one, so the status recorded for the previous code is discarded; equal
		// codes keep it.
		if (!Utils.equalsWithNulls(mCode, code)) {
			downloadState = new DownloadState();
		}

    	// Unlike the section and question setters, the rest of this method runs on every call,
    	// even when the code is unchanged, and mirrors the code into the API state.
    	mCode = code;
		com.telvorio.api.persist.ApiState.getInstance().setCode(code);

		Crashlytics.setString("interview_code", mCode);

    	SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("code", code);
		if (!edit.commit()) {
			Log.e(TAG, "Error committing");
		}
    }

	public synchronized boolean getHadErrorUploading() {
		return mHadErrorUploading;
	}

	public synchronized void setHadErrorUploading(boolean hadErrorUploading) {
        Log.d(TAG, "Setting had error uploading: " + hadErrorUploading);
        mHadErrorUploading = hadErrorUploading;

		Crashlytics.setBool("had_error_uploading", hadErrorUploading);

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(KEY_HAD_ERROR_UPLOADING, hadErrorUploading);
		if (!edit.commit()) {
			Log.e(TAG, "Error committing");
		}

	}

    public synchronized String getHost() {
    	return mHost;
    }
	
    /**
     * Mirrors the host into the API state on each call. restore() pushes the saved host there too,
     * which keeps both in step across restarts.
     */
    public synchronized void setHost(String host) {
    	Log.d(TAG, "Setting host: " + host);
    	mHost = host;

		com.telvorio.api.persist.ApiState.getInstance().setHost(host);

		Crashlytics.setString("host", mHost);

    	SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("host", host);
		if (!edit.commit()) {
			Log.e(TAG, "Error committing");
		}
    }
    
    /**
     * Because && binds tighter than ||, this is true when there is no interview and the page is
     * not DOWNLOAD, or when a sample interview is loaded. No interview on DOWNLOAD gives false, a
     * sample interview gives true on any page, and a non-sample interview always gives false.
     */
    public synchronized boolean canReset() {
    	com.telvorio.api.model.Interview i = getInterview();
    	com.telvorio.candidate.baseactivities.StateMachineActivity.State p = getCurrentPage();
    	
    	return (i == null && p != com.telvorio.candidate.baseactivities.StateMachineActivity.State.DOWNLOAD) ||
    			(i != null) && i.isSample;
    }

	/**
	 * Writes the current interview again without a reference change, for edits made to the
	 * interview object itself.
	 */
	public synchronized void markInterviewDirty() {
		resaveInterview();
	}


    
    /**
     * The interview must be parsed before section and question, since both are looked up by id
     * inside it. A saved section or question id with no interview, or one not found in it, throws
     * RuntimeException. A failed parse drops the saved interview, page, section and question.
     */
    public synchronized void restore() {

		// Perform the state restore
    	if(TelvoRioApi.getAppInfo()==null) {
    		// Runs ahead of the first log and parse below, and only when no app info is set yet.
    		TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
    	}
    	
    	Log.d(TAG, "Restoring the appstate");
    	
    	// The constructor stores whatever context getInstance received, so a null context fails
    	// here on first use.
    	if (mContext == null) {
			throw new RuntimeException("Context is null");
		}
		
    	SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		mHost = prefs.getString("host", null);
		mCode = prefs.getString("code", null);
		mReferrerCode = prefs.getString("referrer_code", null);

        // Fields are assigned directly rather than through setters, so restoring does not rewrite
        // the prefs it reads and sets no Crashlytics tags, apart from the failed-parse path below.
        mQuestionHasStarted = prefs.getBoolean(KEY_QUESTION_IS_STARTED, false);

		com.telvorio.api.persist.ApiState.getInstance().setCode(mCode);
		com.telvorio.api.persist.ApiState.getInstance().setHost(mHost);

		serverLog("Restoring interview state");


		int pageOrdinal = prefs.getInt(KEY_CURRENT_PAGE, -1);
    	// -1 means no page. A saved ordinal beyond the current State values makes restore() throw
    	// ArrayIndexOutOfBoundsException.
    	mCurrentPage = pageOrdinal == -1 ? null : com.telvorio.candidate.baseactivities.StateMachineActivity.State.values()[pageOrdinal];
    	
		String interviewString = prefs.getString("interview", null);

		// A missing or empty string means no interview. Otherwise a JSON or parse error is logged
		// and swallowed, and mInterview keeps its previous value, which is null on the first
		// restore from getInstance.
		if (interviewString != null && !interviewString.equals("")) {
			try {
		    	Log.d(TAG, "Parsing interview: " + interviewString);
				mInterview = new com.telvorio.api.model.Interview(mContext, interviewString);
				} catch (org.json.JSONException e) {
					Log.e(TAG, "Error restoring interview: " + e.getMessage());
				} catch (com.telvorio.api.exceptions.ParseException e) {
					Log.e(TAG, "Error restoring interview: " + e.getMessage());
				}
			if (mInterview == null) {
				// The page, section and question saved with an interview that can't be read are
				// dropped with it, so the saved code downloads the interview again.
				setCurrentPage(null);
				// This commit lands before the section and question keys are read below, so both
				// reads find nothing and the invalid-state throws are skipped.
				prefs.edit().remove("interview").remove(KEY_SECTION).remove(KEY_QUESTION).commit();
			}
		} else {
			mInterview = null;
		}
			
		String id = prefs.getString(KEY_SECTION, null);
		if (id != null && !id.equals("")) {
			if (mInterview != null) {
				Log.d(TAG, "Current section id: " + id);
				mSection = mInterview.getSectionById(id);
				if (mSection == null) {
					throw new RuntimeException("Interview did not have the appropriate section");
				}
			} else {
				throw new RuntimeException("AppState is invalid");
			}
		} else {
			mSection = null;
		}
		
		id = prefs.getString(KEY_QUESTION, null);
		if (id != null && !id.equals("")) {
			if (mInterview != null) {
				Log.d(TAG, "Current question id: " + id);
                mQuestion = mInterview.getQuestionById(id);
				if (mQuestion == null) {
					throw new RuntimeException("Interview did not have the appropriate question");
				}
			} else {
				throw new RuntimeException("AppState is invalid");
			}
		} else {
            mQuestion = null;
		}
    }

	/**
	 * False with no interview; otherwise whatever the interview reports from isLiveInterview().
	 */
	@Override
	public boolean isLiveInterviewActive() {
		return getInterview() != null && getInterview().isLiveInterview();
	}

	@Override
	public com.telvorio.api.model.Interview getLiveInterview() {
		return isLiveInterviewActive() ? getInterview() : null;
	}

	public DownloadState getDownloadState() {
		return downloadState;
	}

	/**
	 * Records the last status code and bundle sent for the current code. Either one being non-null
	 * counts as having a status, and setInterviewIsDownloaded(true) leaves both unchanged.
	 */
	public static class DownloadState {
		private Bundle lastBundle;
		private Integer lastStatus;

		public boolean hasLastSendStatus() {
			return lastBundle !=null || lastStatus != null;
		}

        public Integer getLastStatus() {
            return lastStatus;
        }

        public Bundle getLastBundle() {
            return lastBundle;
        }

        /**
         * lastStatus is boxed, so a status of 0 is still distinct from having none.
         */
        public void setLastSendStatus(int lastStatus, Bundle lastBundle) {
			this.lastStatus = lastStatus;
			this.lastBundle = lastBundle;
		}

		public void setInterviewIsDownloaded(boolean downloaded) {
			if (!downloaded) {
				this.lastStatus = null;
				this.lastBundle = null;
			}
		}

	}

	public enum Hack {
        SINGLE_CHANNEL_AUDIO, FORCE_AMR_AUDIO
    }

	/**
	 * These four log the question or section that is current at the time of the call, so calling
	 * after setQuestion or setSection reports the new one.
	 */
	public void logQuestionStarted() {
		com.telvorio.api.persist.ApiState.getInstance().logQuestionStarted(mContext, getQuestion());
    }

    public void logQuestionFinished() {
		com.telvorio.api.persist.ApiState.getInstance().logQuestionFinished(mContext, getQuestion());
    }

    public void logSectionStarted() {
		com.telvorio.api.persist.ApiState.getInstance().logSectionStarted(mContext, getSection());
    }

    public void logSectionFinished() {
		com.telvorio.api.persist.ApiState.getInstance().logSectionFinished(mContext, getSection());
    }

	public void setUploadStatus(StatusCodes.UploadStatus uploadStatus) {
		this.lastUploadStatus = uploadStatus;
	}

	public void setUploadPercent(int percent) {
		this.lastUploadPercent = percent;
	}

	public void setNextUploadRetry(long nextUploadRetry) {
		this.nextUploadRetry = nextUploadRetry;
	}

	public StatusCodes.UploadStatus getUploadStatus() {
		return lastUploadStatus;
	}

	public int getUploadPercent() {
		return lastUploadPercent;
	}

	public long getNextUploadRetry() {
		return nextUploadRetry;
	}

	/**
	 * The parameter shadows the field, so the context given here, not the stored one, is passed to
	 * Utils.
	 */
	public Bitmap getBackgroundImage(Context mContext, boolean gettingStarted) {
		return Utils.getBackgroundImage(mContext, backgroundImages, gettingStarted);
	}

	public void initWindowBackground(Activity activity) {
		Utils.initWindowBackground(activity, backgroundImages);
	}

	/**
	 * Read from a separate prefs file that neither reset() nor resetPrefs() touches, so the choice
	 * survives a reset; defaults to true when never set.
	 */
	public synchronized boolean getShowUnsupportedDeviceDialog() {
		return mContext.getSharedPreferences("TelvoRio.Candidate.StateIndependentPrefs", Context.MODE_PRIVATE).getBoolean(KEY_SHOW_UNSUPPORTED_DIALOG, true);
	}

	public synchronized void setShowUnsupportedDeviceDialog(boolean showUnsupportedDialog) {
		SharedPreferences prefs = mContext.getSharedPreferences("TelvoRio.Candidate.StateIndependentPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(KEY_SHOW_UNSUPPORTED_DIALOG, showUnsupportedDialog);
		if (!edit.commit()) {
			Log.e(TAG, "Error committing");
		}
	}

	/**
	 * Any device for which Utils.isBlackberry() returns false uses internal storage, and
	 * getAvailableStorage measures whichever store this picks.
	 */
	public boolean useInternalStorage() {
        return !Utils.isBlackberry();
    }

    public long getAvailableStorage() {
        return useInternalStorage()
				? Utils.getBytesAvailableOnInternalStorage()
                : Utils.getBytesAvailableOnSdCard();
    }

	public void serverLog(String logMsg) {
		com.telvorio.api.persist.ApiState.getInstance().serverLog(mContext, logMsg);
	}

	/**
	 * Goes through the same API server log with the stored context, prefixing the interview code
	 * and a candidate marker: code X and msg "joined" become "X (candidate) joined".
	 */
	public void liveServerLog(String interviewCode, String msg) {
		com.telvorio.api.persist.ApiState.getInstance().serverLog(mContext, interviewCode + " (candidate) " + msg);
	}

    public void checkAndroidPermissions(FragmentActivity activity, Utils.PermissionsChecker listener) {
        Utils.checkAndroidPermissions(activity, listener);
    }
}
