/*
 * A process-wide singleton that posts log messages and interview events (question and section
 * start and finish) to a server from background tasks. Logging stays off until both host and code
 * are set: each public log method checks them before queueing, and each task checks them again
 * when it runs. Tasks hold their context weakly and are dropped if it has been collected. A task
 * whose request building or sending throws is parked in a shared static list. Every later task
 * that reaches the send step first reruns all parked tasks on its own thread. It also holds an
 * optional adapter that reports debug mode.
 */
package com.telvorio.api.persist;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.views.PopupHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.andpdf.refs.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiState {

	public static final String TAG = "ApiState";

	/**
	 * Returns the one instance created when the class loads; no other instance can be made.
	 */
	public static ApiState getInstance() {
		return mInstance;
	}

	/**
	 * Shared by every task. onRequestFailed adds to it, and onRetryRequests empties it and reruns
	 * what it held.
	 */
	private static final List<AbstractServerLog> failedLogsWaitingForRetries = new ArrayList<AbstractServerLog>();

	public static final TimeUnit THREAD_TIMEOUT_UNITS = TimeUnit.MINUTES;
	public static final int THREAD_TIMEOUT = 1;

	public static final int MIN_NUM_THREADS = 0;
	public static final int MAX_NUM_THREADS = 2;

	// Made after THREAD_TIMEOUT_UNITS, which its constructor reads.
	private static ApiState mInstance = new ApiState();

	/**
	 * The queue is unbounded, so ThreadPoolExecutor never rejects a task for lack of room. With a
	 * core size of zero it starts a worker only when none is running, so queued tasks normally run
	 * one at a time in order. An idle worker ends after THREAD_TIMEOUT.
	 */
	final BlockingQueue<Runnable> syncRequests = new LinkedBlockingQueue<Runnable>();

	final ApiProvider apiProvider = new ApiProvider();

	ThreadPoolExecutor loggingThreadPool = null;
	String loggingCode;
	String loggingHost;

	/**
	 * Sent as "magicId" with each server log. It stays 0 until setCode first receives a code that
	 * differs from the current one.
	 */
	int loggingUID = 0;

	private ApiState() {
		loggingThreadPool = new ThreadPoolExecutor(MIN_NUM_THREADS,
				MAX_NUM_THREADS, THREAD_TIMEOUT, THREAD_TIMEOUT_UNITS,
				syncRequests);
	}

	public void setHost(String host) {
		this.loggingHost = host;
	}

	public String getHost() {
		return loggingHost;
	}

	/**
	 * A new random id is drawn only when the code actually changes. For example, null to "abc"
	 * draws one, "abc" to "abc" keeps it, and "abc" to null draws another. Setting null while
	 * already null keeps 0.
	 */
	public void setCode(String code) {
		final boolean theSame;
		if (code == null) {
			theSame = loggingCode == null;
		} else {
			theSame = code.equals(loggingCode);
		}
		this.loggingCode = code;
		if (!theSame) {
			loggingUID = new Random().nextInt();
		}
	}

	public String getCode() {
		return loggingCode;
	}

	private AppStateAdapter appStateAdapter;

	/**
	 * Indicates if the current application is in debug mode.  This defaults to
	 * false when no adapter is set.
	 *
	 * @return true if in debug mode
	 */
	public boolean isDebug() {
		if(appStateAdapter != null) {
			return appStateAdapter.isDebug();
		} else {
			return false;
		}
	}

	public void setAppStateAdapter(AppStateAdapter adapter) {
		this.appStateAdapter = adapter;
	}

	public AppStateAdapter getAppStateAdapter() {
		return this.appStateAdapter;
	}

	/**
	 * Checking host and code here means nothing is queued while logging is off. The task checks
	 * them again because the setters may run before the task does.
	 */
	public void serverLog(Context context, String message) {
		if (Log.isD) {
			Log.v(TAG, "serverLog: " + message);
		}
		if (getHost() != null && getCode() != null) {
			loggingThreadPool.execute(new ServerLog(context, message));
		}
	}

	public void logQuestionStarted(Context context, Question question) {
		if (Log.isD) {
			Log.v(TAG, "logQuestionStarted");
		}
		// A null question is skipped. Its id is captured now, so later changes to the question
		// object do not affect the event.
		if (getHost() != null && getCode() != null && question != null) {
			loggingThreadPool.execute(new QuestionStartedEventLog(context,
					question.id));
		}
	}

	public void logQuestionFinished(Context context, Question question) {
		if (Log.isD) {
			Log.v(TAG, "logQuestionFinished");
		}
		if (getHost() != null && getCode() != null && question != null) {
			loggingThreadPool.execute(new QuestionFinishedEventLog(context,
					question.id));
		}
	}

	public void logSectionStarted(Context context, Section section) {
		if (Log.isD) {
			Log.v(TAG, "logSectionStarted");
		}
		if (getHost() != null && getCode() != null && section != null) {
			loggingThreadPool.execute(new SectionStartedEventLog(context,
					section.id));
		}
	}

	public void logSectionFinished(Context context, Section section) {
		if (Log.isD) {
			Log.v(TAG, "logSectionFinished");
		}
		if (getHost() != null && getCode() != null && section != null) {
			loggingThreadPool.execute(new SectionFinishedEventLog(context,
					section.id));
		}
	}

	public interface AppStateAdapter {

		com.telvorio.api.model.Interview getInterview();

		boolean isDebug();

		boolean isLiveInterviewActive();

		com.telvorio.api.model.Interview getLiveInterview();

	}

	public interface PopupProvider {

		PopupHelper getTagsPopup(FragmentActivity activity, String moment,
								 Interview interview);

		DialogFragment getLiveAddNote(String jobId, String candidateId,
									  String reviewCompletedId);

		void refreshTagsPopup(PopupHelper popup, Interview interview);
	}

	/**
	 * An inner class, not static, so each run reads the enclosing instance's current host, code
	 * and id rather than copies taken at queue time. The weak reference lets a queued task outlive
	 * its context without keeping it in memory.
	 */
	public abstract class AbstractServerLog implements Runnable {

		WeakReference<Context> weakContext;

		public AbstractServerLog(Context context) {
			this.weakContext = new WeakReference<Context>(context);
		}

		protected Context getContext() {
			return weakContext.get();
		}

		/**
		 * The list is copied and cleared before anything is rerun. A retry that fails again
		 * therefore re-adds itself to the now-empty list instead of changing the list being
		 * iterated. Retries run synchronously on the current thread, before this task's own send.
		 */
		protected void onRetryRequests() {
			if (failedLogsWaitingForRetries.size() > 0) {

				final List<AbstractServerLog> retries = new ArrayList<AbstractServerLog>(
						failedLogsWaitingForRetries);
				failedLogsWaitingForRetries.clear();
				for (AbstractServerLog log : retries) {
					log.run();
				}
			}
		}

		/**
		 * The task is parked with its fields unchanged, so a retry resends the same message. If
		 * its context has been collected by then, run skips it.
		 */
		protected void onRequestFailed() {
			failedLogsWaitingForRetries.add(this);
		}
	}

	public class ServerLog extends AbstractServerLog {

		final String msg;

		public ServerLog(Context context,String msg) {
			super(context);
			this.msg = msg;
		}

		@Override
		public void run() {
			// Host and code are read once, so the check and the URL use the same pair even if a
			// setter runs meanwhile.
			final String host = getHost();
			final String code = getCode();
			if (host != null && code != null) {
				final Context copy = getContext();
				if (copy == null) {
					if (Log.isD) {
						Log.v(TAG, "No valid context, ignoring server log.");
					}
				} else {
					// Parked logs are sent before this message, so older failures go out first.
					onRetryRequests();
					final String url = Endpoints.loggingUrl(host, code);
					JSONObject postContent = new JSONObject();
					try {
						postContent.put("text", msg);
						// loggingUID is read at send time, so a code change between queueing and
						// sending tags this message with the new id.
						postContent.put("magicId", loggingUID);
						Request request = new JsonPostRequest(url,
								postContent);
						// IgnoreCallback means the request's outcome is not examined here. Only an
						// exception thrown inside this block parks the task.
						apiProvider.getInstance().executeRequest(copy, request,
								new TelvoRioApi.IgnoreCallback());
					} catch (Exception e) {
						if (Log.isE) {
							Log.e(TAG, "Exception while logging", e);
						}
						onRequestFailed();
					}
				}
			} else {
				if (Log.isD) {
					Log.v(TAG, "No valid code, ignoring server log.");
				}
			}
		}
	}

	public abstract class EventLog extends AbstractServerLog {

		public EventLog(Context context) {
			super(context);
		}

		@Override
		public void run() {

			final String host = getHost();
			final String code = getCode();
			// Unlike ServerLog, this checks host and code up front and returns early.
			if (host == null || code == null) {
				if (Log.isD) {
					Log.v(TAG, "No valid code, ignoring event log.");
				}
				return;
			}

			final Context copy = getContext();
			if (copy == null) {
				if (Log.isD) {
					Log.v(TAG, "No valid context, ignoring server log.");
				}
			} else {

				onRetryRequests();
				final String url = Endpoints.interviewEvent(host, code);
				try {

					// The subclass builds the body. A JSONException from it is caught below and
					// parks the task for a retry.
					JSONObject postJSON = getPayload();

					Request request = new JsonPostRequest(url, postJSON);
					// Unlike ServerLog, the code is also passed to executeRequest.
					apiProvider.getInstance().executeRequest(copy, request,
							code,new TelvoRioApi.IgnoreCallback());

				} catch (Exception e) {
					if (Log.isE) {
						Log.e(TAG, "Exception while logging", e);
					}
					onRequestFailed();
				}
			}
		}

		/**
		 * Called on the worker thread at send time, and again on each retry.
		 */
		public abstract JSONObject getPayload() throws JSONException;
	}

	public class QuestionStartedEventLog extends EventLog {

		final String questionId;

		public QuestionStartedEventLog(Context context, String questionId) {
			super(context);
			this.questionId = questionId;
		}

		@Override
		public JSONObject getPayload() throws JSONException {
			JSONObject postJSON = new JSONObject();
			// The body for a question with id "q1" is {"event":"question
			// started","question":"q1"}.
			postJSON.put("event", "question started");
			postJSON.put("question", questionId);
			return postJSON;
		}
	}

	public class QuestionFinishedEventLog extends EventLog {

		final String questionId;

		public QuestionFinishedEventLog(Context context, String questionId) {
			super(context);
			this.questionId = questionId;
		}

		@Override
		public JSONObject getPayload() throws JSONException {
			JSONObject postJSON = new JSONObject();
			postJSON.put("event", "question finished");
			postJSON.put("question", questionId);
			return postJSON;
		}
	}

	public class SectionStartedEventLog extends EventLog {

		final String sectionId;

		public SectionStartedEventLog(Context context, String sectionId) {
			super(context);
			this.sectionId = sectionId;
		}

		@Override
		public JSONObject getPayload() throws JSONException {

			JSONObject postJSON = new JSONObject();
			// Section events send their id under "interviewSection", not "question".
			postJSON.put("event", "interview section started");
			postJSON.put("interviewSection", sectionId);

			Log.v(TAG, "Message: " + postJSON.toString());

			return postJSON;
		}
	}

	public class SectionFinishedEventLog extends EventLog {

		final String sectionId;

		public SectionFinishedEventLog(Context context, String sectionId) {
			super(context);
			this.sectionId = sectionId;
		}

		@Override
		public JSONObject getPayload() throws JSONException {

			JSONObject postJSON = new JSONObject();

			postJSON.put("event", "interview section finished");
			postJSON.put("interviewSection", sectionId);

			Log.v(TAG, "Message: " + postJSON.toString());

			return postJSON;
		}
	}

}
