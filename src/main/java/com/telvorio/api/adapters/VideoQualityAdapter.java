/*
 * Runs a score survey screen inside a host activity that is held only through a weak reference.
 * The activity calls onCreate, which sets the layout, wires the submit and skip views to onClick,
 * and posts a "shown" notice on a background thread. A submit click reads the chosen score and
 * comment, and a SubmitThread posts them. On success a candidate moves straight on through the
 * listener; anyone else sees a toast, hasSubmitted is set, and submit becomes an exit button that
 * a second click uses to move on. Skip moves on at any time.
 */
package com.telvorio.api.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.model.Interview;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.utils.Endpoints;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter to handle Video Quality
 */
public class VideoQualityAdapter implements View.OnClickListener {

    RadioGroup scoreGroup;
    TextView comments;
    Interview interview;
    TextView submit;
    View skip;

    AdapterListener listener;


    /**
     * Set only by a successful non-candidate submit. Once it is true, the submit view acts as an
     * exit instead of sending the score again.
     */
    boolean hasSubmitted = false;
    String exitString;
    String host;
    WeakReference<Activity> weakActivity;
    boolean isCandidate;

    /**
     * Action name passed to the listener on skip, on exit, and when a candidate's score is
     * accepted.
     */
    public static final String ACTION_SUBMIT = "submit";

    /**
     * Initialize the adapter.
     * @param activity The activity to wrap.
     * @param listener The listener to send events to.
     */
    public VideoQualityAdapter(Activity activity, AdapterListener listener) {
        // Holding the activity weakly lets it be collected while background posts are still
        // running. Each later use checks get() for null and does nothing if the activity is gone.
        this.weakActivity = new WeakReference<Activity>(activity);
        this.listener = listener;
    }


    /**
     * Pass thru to activity method. Call from onCreate.
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState, String host, Interview interview, boolean isCandidate) {
        Activity activity = weakActivity.get();
        if (activity == null) throw new RuntimeException("Must be called from the parent's onCreate.");

        // These fields must be set before notifyOfOpinionSurveyShown below, which reads interview
        // and isCandidate. They must also be set before any thread is built, since
        // AbstractSubmitThread reads host.
        this.interview = interview;
        this.isCandidate = isCandidate;
        this.host = host;
        activity.setContentView(R.layout.live_video_quality_survey);

        // Without live video the same layout is reused, with only its heading switched to the
        // audio wording.
        if (!interview.liveInterviewVideoEnabled) {
            TextView textView = (TextView)activity.findViewById(R.id.video_quality_text);
            textView.setText(R.string.audio_quality_text);
        }

        submit = (TextView)activity.findViewById(R.id.submit);
        submit.setOnClickListener(this);

        skip = activity.findViewById(R.id.skip);
        skip.setOnClickListener(this);

        scoreGroup = (RadioGroup)activity.findViewById(R.id.scoreGroup);
        comments = (TextView)activity.findViewById(R.id.comments);

        notifyOfOpinionSurveyShown(activity);
    }

    /**
     * Refresh the buttons after a successful submit.
     */
    public void refreshButtons() {
        Activity activity = weakActivity.get();
        if (activity != null) {
            // Posting to the UI thread lets this be called from the request callback, whatever
            // thread that callback runs on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submit.setText(R.string.exit);
                    skip.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Deals with button clicks.
     * @param v
     */
    @Override
    public void onClick(View v) {
        Activity activity = weakActivity.get();
        if (activity != null) {
            int id = v.getId();
            // A submit click after success falls through to the else branch instead of posting
            // again.
            if (id == R.id.submit && !hasSubmitted) {
                int radioButtonID = scoreGroup.getCheckedRadioButtonId();
                // A value of -1 means no button is checked, so the click is ignored and nothing is
                // sent.
                if (radioButtonID == -1) return;
                View radioButton = scoreGroup.findViewById(radioButtonID);
                // The score is the checked button's zero-based position among the group's
                // children. With five buttons, checking the third gives 2.
                int score = scoreGroup.indexOfChild(radioButton);
                String comments = this.comments.getText().toString();

                Endpoints.netOpinionScore(host);
                JSONObject json = new JSONObject();
                try {
                    // The flag sent to the server is the inverse of isCandidate, so a candidate
                    // sends false.
                    json.put("isParticipant", !isCandidate);
                    json.put("interviewCode", interview.code);
                    json.put("score", score);
                    json.put("comments", comments);
                } catch (JSONException e) {
                    throw new RuntimeException("Json create exception.");
                }
                // The request runs off the UI thread, and its result arrives through
                // SubmitThread's callback.
                new SubmitThread(activity, interview.code, json).start();
            } else if (id == R.id.skip || (id == R.id.submit && hasSubmitted)) {
                listener.transitionToNextState(ACTION_SUBMIT);
            }
        }
    }

    /**
     * Sends a success message.
     */
    private void sendSuccessMessage() {
        Activity activity = weakActivity.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(weakActivity.get(), R.string.submit_success, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Sends an error message.
     * @param error
     */
    private void sendErrorMessage(final String error) {
        final Activity activity = weakActivity.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(weakActivity.get(), activity.getString(R.string.error_submitting, error), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Notify the surveys that the opinion survey was shown.
     * @param activity
     */
    private void notifyOfOpinionSurveyShown(Activity activity) {
        JSONObject json = new JSONObject();
        try {
            // Carries the same participant flag as on submit. "shown" marks that the survey was
            // displayed.
            json.put("isParticipant", isCandidate ? false : true);
            json.put("interviewCode", interview.code);
            json.put("shown", true);
        } catch (JSONException e) {
            throw new RuntimeException("Json create exception.");
        }
        new ShownThread(activity, interview.code, json).start();
    }

    /**
     * Posts the json to the net opinion score endpoint on a background thread.
     *
     * Uses an abstract method so a subclass can supply the callback.
     */
    private abstract class AbstractSubmitThread extends Thread {

        /**
         * These values are captured at construction, so run() uses them as they were then,
         * including the URL built from the host that onCreate stored.
         */
        final String code;
        final String url;
        final JSONObject json;
        final Activity activity;

        /**
         * Default constructor.
         * @param activity
         * @param code
         * @param json
         */
        public AbstractSubmitThread(Activity activity, String code, JSONObject json) {
            this.activity = activity;
            this.url = Endpoints.netOpinionScore(host);
            this.code = code;
            this.json = json;
        }

        @Override
        public void run() {
            super.run();
            // Each thread sends one POST and then ends. The subclass only decides how the reply is
            // handled.
            new ApiProvider().getInstance().executeRequest(activity, new JsonPostRequest(url, json), code, getBaseCallback());
        }

        abstract public TelvoRioApi.BaseCallback getBaseCallback();
    }

    /**
     * Sends a request to notify that the device showed the opinion survey to the user.
     */
    private class ShownThread extends AbstractSubmitThread {

        public ShownThread(Activity activity, String code, JSONObject json) {
            super(activity, code, json);
        }

        @Override
        public TelvoRioApi.BaseCallback getBaseCallback() {
            // The plain BaseCallback is used, so the reply to the shown notice gets no handling of
            // its own here.
            return new TelvoRioApi.BaseCallback();
        }
    }

    /**
     * Sends a request to submit the net opinion score.
     */
    private class SubmitThread extends AbstractSubmitThread {

        public SubmitThread(Activity activity, String code, JSONObject json) {
            super(activity, code, json);
        }

        @Override
        public TelvoRioApi.BaseCallback getBaseCallback() {
            return new TelvoRioApi.BaseCallback() {
                @Override
                public void onSuccess(TelvoRioApi.Response response) {
                    // Candidates leave the survey as soon as the score is accepted. Others stay,
                    // see a toast and get an exit button.
                    if (isCandidate) {
                        listener.transitionToNextState(ACTION_SUBMIT);
                    } else {
                        sendSuccessMessage();
                        hasSubmitted = true;
                        refreshButtons();
                    }
                }

                @Override
                public void onError(int errorCode, String url, String reason) {
                    super.onError(errorCode, url, reason);
                    // The reason "MosScoreAlreadySet" means a score already exists, so it takes
                    // the success path with a null response. Any other reason is shown in an error
                    // toast after the base handling.
                    if (!"MosScoreAlreadySet".equals(reason)) {
                        sendErrorMessage(reason);
                    } else {
                        // It was set, so this was actually a success.
                        onSuccess(null);
                    }
                }
            };
        }
    }
}
