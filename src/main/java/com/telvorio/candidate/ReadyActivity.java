/*
 * Shows the intro screen for the current question: a numbered banner, a question-type subtitle, a
 * line on preparation and recording time plus remaining attempts, and Next and Help buttons. Next
 * either starts the question by sending "continue" through the state machine, or, for VIDEO and
 * AUDIO questions, first runs the state's Android permission check with this activity as the
 * PermissionsChecker. That check reads getRequiredPermissions, getReasonStringId and
 * getRequestCode, and its success path reaches beginQuestion through onPermissionsGranted. Those
 * callbacks read currentQuestion, so showPermissionsRequestNow has to run before the check does.
 */
package com.telvorio.candidate;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.generic.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ReadyActivity extends BaseActivity implements Utils.PermissionsChecker {
    /**
     * Request code given to the permission checker through getRequestCode.
     */
    protected static final int RESPONSE_PERMISSIONS_REQUEST = 0;

    private static final String TAG = ReadyActivity.class.getSimpleName();

    /**
     * Assigned only in showPermissionsRequestNow; getRequiredPermissions and getReasonStringId
     * read its type without a null check, so they depend on that call having run first, as the
     * Next click path ensures.
     */
    Question currentQuestion;
    /**
     * Set on the first click that starts a permission request; from then on onResume repeats the
     * check whenever the activity comes back to the foreground.
     */
    private boolean hasShownPermissionsRequest = false;

    /**
     * Reloads currentQuestion from the state on every call and answers true only for a VIDEO or
     * AUDIO question; a null question gives false, so Next then advances directly.
     */
    protected boolean showPermissionsRequestNow() {
        currentQuestion = getState().getQuestion();
        return currentQuestion != null && (currentQuestion.type == Question.Type.VIDEO || currentQuestion.type == Question.Type.AUDIO);
    }

    /**
     * The "continue" action is resolved by getNextState below, which always defers to
     * getInterviewStartState.
     */
    protected void beginQuestion() {
        transitionToNextState("continue");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If validation fails, only the base setup runs: no layout is inflated and initLayout,
        // which needs the views, is skipped.
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ready);
            initLayout();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasShownPermissionsRequest) {
            getState().checkAndroidPermissions(this, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent can carry a different current question, so every label and listener is
        // rebuilt from the state.
        initLayout();
    }

    /**
     * getTimeString, getAttemptsString and getSubTitleString dereference the current question
     * without checks, so this needs a question in the state even though isPractice tolerates null.
     */
    protected void initLayout() {
        TextView btnBegin = (TextView) findViewById(R.id.btnBegin);
        btnBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showPermissionsRequestNow()) {
                    hasShownPermissionsRequest = true;
                    getState().checkAndroidPermissions(ReadyActivity.this, ReadyActivity.this);
                } else {
                    beginQuestion();
                }
            }
        });
        btnBegin.setText(com.telvorio.api.R.string.next);

        findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openOnDemandHelpUrl(ReadyActivity.this);
            }
        });

        boolean isPractice = (getState().getQuestion() != null) && getState().getQuestion().isPractice;
        // Runs every time the layout is built, whether or not the current question is a practice
        // one.
        getState().getInterview().setHasSeenPracticeQuestion(true);

        // Practice questions count against the interview's separate practice array; other
        // questions use the interview's own total.
        int questionCount = isPractice ? getState().getInterview().practiceQuestions.length : getState().getInterview().questionCount();

        boolean isSample = getState().getInterview().isSample;
        int index = getState().getInterview().getQuestionIndex(getState().getQuestion());

        // Inside a section, both the total and the position are taken from that section's question
        // array, overriding the interview-wide values; indexOf gives -1 for a question not in the
        // section, which shows as 0.
        if (getState().getSection() != null) {
            questionCount = getState().getSection().questions.length;
            index = Arrays.asList(getState().getSection().questions).indexOf(getState().getQuestion());
        }

        TextView bannerName = (TextView) findViewById(R.id.banner_name);

        TextView lblReady = (TextView) findViewById(R.id.lblReady);
        TextView lblRegardingRetries = (TextView) findViewById(R.id.lblRegardingRetries);

        TextView subtitle = (TextView) findViewById(R.id.subTitle);
        float questionTitleSize = getResources().getDimension(com.telvorio.api.R.dimen.vue_intro_question_title_size);
        float questionSize = getResources().getDimension(com.telvorio.api.R.dimen.vue_intro_question_text_size);
        lblReady.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionTitleSize);
        lblRegardingRetries.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionSize);
        lblReady.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionSize);
        subtitle.setTypeface(null, Typeface.ITALIC);

        // Practice takes priority over sample. For a regular question at index 2 of 5, the banner
        // format below receives the label, 3 and 5.
        String sample = isPractice ? getString(com.telvorio.api.R.string.practice_question) : isSample ? getString(com.telvorio.api.R.string.sample_question) : getString(com.telvorio.api.R.string.question);

        // The practice question intro doesn't show the "x of y" count.
        String name = isPractice ? sample : getString(com.telvorio.api.R.string.question_x_of_y, sample, (index + 1), questionCount);
        // Parsed as HTML so markup in the string resources renders in the banner.
        bannerName.setText(Html.fromHtml(name));

        subtitle.setText(getSubTitleString());

        // For non-recorded types the attempts part is empty, leaving only the time sentence and a
        // trailing space.
        String typeText = getTimeString() + " " + getAttemptsString();

        lblRegardingRetries.setText(Html.fromHtml(typeText));
        lblReady.setText(getString(com.telvorio.api.R.string.tap_next_to_view_it));
    }

    /**
     * Integer.MAX_VALUE marks unlimited time. Text-style types mention only the answer time, with
     * an "infinite" variant. All other types mention preparation and recording time, switching to
     * the infinite-preparation string when prepTime is unlimited.
     */
    private String getTimeString() {
        int prepTime = getState().getQuestion().getSecondsToPrepare(getState().getInterview());
        int recordTime = getState().getQuestion().getMaxDuration();
        boolean unlimitedPrep = prepTime == Integer.MAX_VALUE;
        boolean unlimitedRecord = recordTime == Integer.MAX_VALUE;
        String formattedRecord = Utils.formatTimeWithUnits(this, recordTime);
        String typeText;
        switch (getState().getQuestion().type) {
            case ESSAY:
            case SHORT_ANSWER:
            case MULTIPLE_CHOICE:
            case MULTIPLE_SELECTION:
            case RANKING:
                typeText = unlimitedRecord ? getString(com.telvorio.api.R.string.non_recorded_you_will_have_infinite_time) : getString(com.telvorio.api.R.string.non_recorded_you_will_have_x_formatted, formattedRecord);
                break;
            default:
                String formattedPrep = Utils.formatTimeWithUnits(this, prepTime);

                if (unlimitedPrep) {
                    typeText = getString(com.telvorio.api.R.string.you_will_have_infinite_time_and_y_seconds, formattedRecord);
                } else {
                    typeText = getString(com.telvorio.api.R.string.you_will_have_x_seconds_and_y_seconds, formattedPrep, formattedRecord);
                }

                break;
        }
        return typeText;
    }

    /**
     * Non-empty only for VIDEO and AUDIO. Practice questions are always shown as one attempt;
     * otherwise the remaining count picks the text: 1 uses the singular string with "one", -1 uses
     * the plural with "unlimited", and any other value, e.g. 3 or 0, is placed in the plural
     * string as a number.
     */
    private String getAttemptsString() {
        String lblRegardingRetriesText = "";

        Question.Type type = getState().getQuestion().type;

        if (type == Question.Type.VIDEO || type == Question.Type.AUDIO) {
            int numRetries;
            boolean isPractice = (getState().getQuestion() != null) && getState().getQuestion().isPractice;
            if (isPractice) {
                numRetries = 1;
            } else {
                numRetries = getState().getQuestion().getNumberOfAttemptsRemaining();
            }

            if (numRetries == 1) {
                lblRegardingRetriesText = getString(com.telvorio.api.R.string.vue_question_retry_notice, getString(com.telvorio.api.R.string.one));
            } else {
                // -1 stands for unlimited attempts
                lblRegardingRetriesText = numRetries == -1 ? getString(com.telvorio.api.R.string.vue_question_retry_notice_plural, getString(com.telvorio.api.R.string.unlimited)): getString(com.telvorio.api.R.string.vue_question_retry_notice_plural, numRetries);
            }
        }
        return lblRegardingRetriesText;
    }

    /**
     * Returns a string resource id, not text; the default branch covers VIDEO and any type not
     * listed.
     */
    private int getSubTitleString() {
        int subtitleText;
        switch (getState().getQuestion().type) {
            case MULTIPLE_CHOICE:
            case MULTIPLE_SELECTION:
                subtitleText = com.telvorio.api.R.string.multiple_choice;
                break;
            case ESSAY:
            case SHORT_ANSWER:
                subtitleText = com.telvorio.api.R.string.essay;
                break;
            case RANKING:
                subtitleText = com.telvorio.api.R.string.ranking;
                break;
            case AUDIO:
                subtitleText = com.telvorio.api.R.string.audio_response;
                break;
            default:
                subtitleText = com.telvorio.api.R.string.video_response;
                break;
        }

        return subtitleText;
    }

    @Override
    protected StateMachineActivity.State getNextState(String action) {
        // Every action, including "continue" from beginQuestion, is mapped through
        // getInterviewStartState with false.
        return getInterviewStartState(action, false);
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.READY;
    }

    /**
     * @return An array of required permissions.
     */
    @Override
    public String[] getRequiredPermissions() {
        // Without an interview no permissions are requested. Example: a VIDEO question when the
        // state does not use internal storage yields CAMERA, RECORD_AUDIO and
        // WRITE_EXTERNAL_STORAGE; an AUDIO question with internal storage yields only
        // RECORD_AUDIO.
        Interview i = getState().getInterview();
        if (i != null) {
            boolean usesCamera = currentQuestion.type == Question.Type.VIDEO;
            boolean usesMic = usesCamera || currentQuestion.type == Question.Type.AUDIO;
            boolean usesExternalStorage = !getState().useInternalStorage();

            ArrayList<String> permissions = new ArrayList<>();
            if (usesCamera)
                permissions.add(Manifest.permission.CAMERA);

            if (usesMic)
                permissions.add(Manifest.permission.RECORD_AUDIO);

            if (usesExternalStorage) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            return permissions.toArray(new String[permissions.size()]);
        }
        return new String[0];
    }

    /**
     * Called once the required permissions are granted.
     */
    @Override
    public void onPermissionsGranted() {
        // Granting leads to the same transition a click makes when no permission check is needed.
        beginQuestion();
    }

    /**
     * @return The request code that will be returned from the permission checker.
     */
    @Override
    public int getRequestCode() {
        return RESPONSE_PERMISSIONS_REQUEST;
    }

    /**
     * @return A user-presentable string for why the permissions are required.
     */
    @Override
    public int getReasonStringId() {
        // The video reason comes from this module's resources and the audio one from the api
        // module; other types return 0.
        return currentQuestion.type == Question.Type.VIDEO ? R.string.permissions_reason_msg_video : currentQuestion.type == Question.Type.AUDIO ? com.telvorio.api.R.string.permissions_reason_msg_audio : 0;
    }
}
