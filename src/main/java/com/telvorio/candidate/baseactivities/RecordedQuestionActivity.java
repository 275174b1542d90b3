/*
 * Runs one timed, recorded interview answer. onResume works out how much preparation time is left
 * from a start time kept in SharedPreferences, resets the recording budget, fills in the question
 * views and creates a new Timer. Each tick of the timer callback advances exactly one phase: a
 * four-tick countdown, then preparation, then recording. The countdown starts recording, and the
 * end of preparation or a tap on the record button starts the countdown. The ticks share the
 * mSeconds* counters and the isRecording and isFinishedRecording flags, and they do nothing until
 * onPermissionsGranted has been called or while the activity is paused. onPause stops without
 * submitting and saves progress to preferences, while a successful stop passes the recorded file
 * to answerQuestion only once.
 */
package com.telvorio.candidate.baseactivities;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telvorio.api.logging.Log;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.ErrorActivity;
import com.telvorio.candidate.generic.R;
import com.telvorio.candidate.persist.GenericError;
import com.telvorio.candidate.utils.Timer;
import com.telvorio.candidate.widgets.SlidingUpPanelLayout;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Abstract base for recorded questions; concrete subclasses call onCreate(Bundle, int) with their
 * layout and can hook onRecordingStart and the file helpers to capture media.
 */
public abstract class RecordedQuestionActivity extends QuestionActivity {
    private static final String TAG = RecordedQuestionActivity.class.getSimpleName();

    /**
     * Preference keys: the wall-clock millis when preparation began, and the seconds recorded that
     * onPause saves when the app is left mid-answer.
     */
    protected static final String KEY_PREPARE_STARTED_AT = "prepareStartedAt";
    protected static final String KEY_RECORDED_SECONDS = "recordedSeconds";

    /**
     * Picks "m4a" over "mp4" in getExtension when mCurrentFormat hits the default case.
     */
    protected boolean mIsAudioFormat;

    /**
     * Countdown ticks left before recording starts; while above zero the record button stays
     * disabled and the tick handler counts this down before preparation or recording.
     */
    protected int mSecondsToCountdown;
    /**
     * Integer.MAX_VALUE marks untimed preparation; the tick handler never decrements it, so only
     * the record button ends it.
     */
    protected int mSecondsToPrepare;
    /**
     * Recording ticks left; Integer.MAX_VALUE is never decremented, so only the user can stop such
     * a recording.
     */
    protected int mSecondsToRecord;
    /**
     * Ticks counted during the recording phase, compared against the interview's minDuration
     * before a manual stop is allowed.
     */
    protected int mSecondsRecorded;

    /**
     * A MediaRecorder.OutputFormat constant; getRecordedFileName passes it to getExtension.
     */
    protected int mCurrentFormat;

    private int mCustomThemeColor;

    private Toast mToast = null;
    private Timer mSecondTimer = null;
    private ProgressDialog mSetupDialog = null;

    /**
     * Once set, the answer has been submitted: startRecording, startOrStopRecording and a SUCCESS
     * stop all become no-ops.
     */
    private boolean isFinishedRecording = false;
    private boolean isRecording = false;

    private boolean mIsPaused = false;

    /**
     * When true, onRecordingStart appends three blank lines to the question text.
     */
    private boolean mRequiresEndlinePadding = false;
	private boolean hasPermissionsGranted = false;

    protected int getSecondsToPrepare() { return mSecondsToPrepare; }
    protected int getSecondsToRecord() { return mSecondsToRecord; }

    public boolean hasPermissionsGranted() { return hasPermissionsGranted; }

    public boolean isPaused() {
        return mIsPaused;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * On pre-Lollipop devices the hide-video shade starts fully transparent, because
     * toggleHideVideo fades its alpha there instead of running a circular reveal. The brand colour
     * is cached so updateRecordingButtonImage can theme the button ripple.
     */
    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);

        boolean isMaterial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (!isMaterial) {
            ViewHelper.setAlpha(findViewById(R.id.hide_video_shade), 0f);
        }

        mCustomThemeColor = getState().getInterview().brand.primaryColor;
    }

    /**
     * Marking the question started and the interview dirty makes a later onResume clamp the
     * preparation time to 5 seconds for this question.
     */
    protected void startRecording() {
        if (!isFinishedRecording) {
            getState().getQuestion().isStarted = true;
            getState().markInterviewDirty();

            isRecording = true;
            onRecordingStart();
            updateRecordingStateText();
        }
    }

    /**
     * Setting mSecondsToPrepare to 0 makes the tick handler skip the preparation branch, so a tap
     * on record cuts preparation short.
     */
    protected void startCountdown() {
        Utils.lockRotation(RecordedQuestionActivity.this);
        mSecondsToCountdown = 4;
        mSecondsToPrepare = 0;

        // Set the UI, but still leave the onTick function running
        mTimerHandler.tick();

        mSecondTimer.restart();
    }

    /**
     * A plain stop counts as successful and submits the answer.
     */
    protected void stopRecording() {
        stopRecording(StopResult.SUCCESS);
    }

    /**
     * The timer is always halted and isRecording cleared, but only a SUCCESS stop submits. The
     * isFinishedRecording guard lets the recorded file be answered once, and its size is only
     * logged.
     */
    protected void stopRecording(StopResult result) {
        stopCountdownTimer();
        isRecording = false;
        updateRecordingStateText();

        switch (result) {
            case SUCCESS:
                if (!isFinishedRecording) {
                    File file = new File(getFilesDir(), getRecordedFileName());
                    Log.d(TAG, "Finished recording.  File size: " + Utils.formatBytes(file.length()));
                    isFinishedRecording = true;
                    answerQuestion(getRecordedFileName(), "continue");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDocumentClicked(String questionId) {
        final boolean isDocumentTesting = false;
        // Opens the document with testing off and passes the current remaining prepare and record
        // times so the viewer can show them.
        onOpenDocument(questionId, isDocumentTesting, mSecondsToPrepare, mSecondsToRecord);
    }

    protected void hideSetupDialog() {
        // Does nothing if showSetupDialog has never been called.
        if (mSetupDialog != null) {
            mSetupDialog.dismiss();
        }
    }

    /**
     * Needs onResume to have created mSecondTimer first.
     */
    protected void startCountdownTimer() {
        Log.d(TAG, "Starting countdown timer");
        mSecondTimer.start();
    }

    protected void stopCountdownTimer() {
        Log.d(TAG, "Stopping countdown timer");
        mSecondTimer.stop();
    }

    /**
     * Pausing never submits an answer: the IGNORE stop only halts the timer, and mIsPaused freezes
     * any further ticks.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Captured before stopRecording clears isRecording, so the preference cleanup below can
        // tell whether a recording was cut off.
        boolean wasRecording = isRecording;
        stopRecording(StopResult.IGNORE);
        mIsPaused = true;

        if (mToast != null) {
            mToast.cancel();
        }

        // In case the user exits the app in the middle of an interview, store the number of seconds recorded so far.
        SharedPreferences.Editor prefs = getState().getPrefs().edit();
        if (!isFinishedRecording && getState().getInterview() != null) {
            int recordedSeconds = getElapsedRecordingLength();
            Log.d(TAG, "Recorded seconds thus far: " + recordedSeconds);
            prefs.putInt(KEY_RECORDED_SECONDS, getElapsedRecordingLength());
        } else {
            // A finished answer, or one with no interview, leaves no stale recorded-seconds value
            // behind.
            prefs.remove(KEY_RECORDED_SECONDS);
        }

        // Also clear the question prepare start date once we've finished the prepare phase or once the
        // interview is over, to ensure it gets reset the next time you play.
        if (isFinishedRecording || getState().getInterview() == null || wasRecording) {
            // Otherwise the prepare start time is kept, so preparation time keeps running out
            // while the app is in the background.
            prefs.remove(KEY_PREPARE_STARTED_AT);
        }
        prefs.apply();
    }

    @Override
    protected void onResume() {
        // Every resume rebuilds all counters and views from the question, interview and saved
        // preferences.
        SharedPreferences prefs = getState().getPrefs();

        // Ensure that we don't get a null secondsToPrepare value.  Default to the value in the interview as a
        // fallback
        Integer secondsToPrepare = getState().getQuestion().secondsToPrepare != null ? getState().getQuestion().secondsToPrepare :
                getState().getInterview().secondsToPrepare;

        if (secondsToPrepare == 0) {
            // Zero seconds to prepare means untimed preparation, shown with the same
            // Integer.MAX_VALUE sentinel used everywhere else.
            secondsToPrepare = Integer.MAX_VALUE;
        }

        // Any countdown in progress when the activity paused is dropped, and its overlay hidden.
        mSecondsToCountdown = 0;
        findViewById(R.id.lblCountdown).setVisibility(View.GONE);

        View scrollView = findViewById(R.id.lockable_scroll_view);
        if (scrollView != null) {
            // Adding 0.5 before the int cast rounds the dimension to the nearest pixel instead of
            // truncating.
            scrollView.setPadding(scrollView.getPaddingLeft(), (int) (getResources().getDimension(R.dimen.m6) + 0.5),
                    scrollView.getPaddingRight(), scrollView.getPaddingBottom());
        }

        SlidingUpPanelLayout slidePanelLayout = (SlidingUpPanelLayout)findViewById(R.id.question_group);
        if (slidePanelLayout != null) {
            slidePanelLayout.setShadeClosedColors(0xDDFFFFFF);
            slidePanelLayout.setShadeOpenColors(0xDDFFFFFF);
        }

        findViewById(R.id.recording_progress_bar).setBackgroundColor(0xDDFFFFFF);
        ProgressBar pb = (ProgressBar) findViewById(R.id.lblProgressBar);
        pb.setProgressDrawable(getResources().getDrawable(R.drawable.recording_progress_drawable));
        pb.getLayoutParams().height = (int) (getResources().getDimension(com.telvorio.api.R.dimen.m15) + 0.5f);

        // On first resume the start time is stored; later resumes measure elapsed time from it, so
        // leaving the app does not reset preparation.
        long prepareStartedAt = prefs.getLong(KEY_PREPARE_STARTED_AT, 0);
        if (prepareStartedAt == 0) {
            prepareStartedAt = System.currentTimeMillis();
            prefs.edit().putLong(KEY_PREPARE_STARTED_AT, System.currentTimeMillis()).apply();
        }

        long now = System.currentTimeMillis();
        // Example: 60 seconds to prepare, started 50.8 s ago, gives 60 - 50 = 10 seconds left,
        // because the division truncates. Started 57 s ago gives 3, and 90 s ago gives -30, and
        // both are then raised to 5 below.
        int timeLeftToPrepare = secondsToPrepare - (int)((now - prepareStartedAt) / 1000);

        // If the question is already started, or fewer than 5 seconds of preparation are left,
        // reduce the time to prepare to 5 seconds.
        boolean hideCountdown =
                getState().getQuestion().isStarted ||
                        timeLeftToPrepare < 5;

        // The untimed check comes before the clamp, so untimed preparation stays untimed even when
        // the question was already started.
        boolean untimedPrepare = secondsToPrepare == Integer.MAX_VALUE;
        if (untimedPrepare) {
            timeLeftToPrepare = Integer.MAX_VALUE;
        } else if (hideCountdown) {
            timeLeftToPrepare = 5;
        }

        mSecondsToPrepare = timeLeftToPrepare;

        if (getState().getQuestion().isStarted) {
            Log.d(TAG, "Question is already started.  Reducing time to prepare to 5 seconds");
        }

        // A retry count of -1 is shown as the infinity string instead of a number.
        String retryNumberLabel = getState().getQuestion().getNumberOfRetriesRemaining() == -1 ?
                                    getString(com.telvorio.api.R.string.infinity_icon) :
                                    String.valueOf(getState().getQuestion().getNumberOfRetriesRemaining());
        TextView lblRetries = (TextView) findViewById(R.id.lblRetries);
        lblRetries.setText(retryNumberLabel);

        ImageView retryIcon = (ImageView) findViewById(R.id.retryIcon);
        Drawable drawable = retryIcon.getDrawable();
        if (drawable != null) {
            // Tints the retry icon by multiplying it with the primary light text colour.
            int color = getResources().getColor(android.R.color.primary_text_light);
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }

        // The full recording budget is restored on each resume; the saved recorded-seconds value
        // is read only for logging further down.
        mSecondsToRecord = getState().getQuestion().getMaxDuration();
        mSecondsRecorded = 0;

        boolean isPractice = getState().getQuestion().isPractice;

        updateDisplayTime();
        updateRecordingButtonImage();

        // A new Timer replaces any earlier one but is not started here; startCountdownTimer or
        // startCountdown does that.
        mSecondTimer = new Timer(mTimerHandler);

        TextView tvQ = (TextView) findViewById(R.id.lblQuestion);

        // Shows the initial values before any tick runs.
        refreshUIOnTick();

        initDocument(mSecondsToPrepare, mSecondsToRecord);

        // The position is the index across the whole interview, or the index within the current
        // section when the interview has sections and this is not a practice question. It is shown
        // 1-based, so index 2 is displayed as 3.
        int questionPosition = getState().getInterview().getQuestionIndex(getState().getQuestion());
        if (getState().getInterview().hasSections() && !isPractice) {
            questionPosition = Arrays.asList(getState().getSection().questions).indexOf(getState().getQuestion());
        }

        // Encoding first makes any markup in the question text show literally; only the newlines
        // become <br/>, so line breaks survive Html.fromHtml.
        String escaped_text = TextUtils.htmlEncode(getState().getQuestion().text);
        tvQ.setText(Html.fromHtml(escaped_text.replace("\n", "<br/>")));

        TextView tvQuestionNumer = (TextView) findViewById(R.id.questionNumber);
        tvQuestionNumer.setText(getString(com.telvorio.api.R.string.first_letter_of_the_word_question) + String.valueOf(questionPosition + 1));

        TextView tvPracticeOnly = (TextView) findViewById(R.id.practiceOnlyWarning);
        if (isPractice) {
            String practiceText = getString(com.telvorio.api.R.string.thisIsOnlyAPracticeQuestion);
            String secondSentence = getString(com.telvorio.api.R.string.nooneElseWillSeeYourAnswer);
            tvPracticeOnly.setVisibility(View.VISIBLE);
            tvPracticeOnly.setText(practiceText + "\n" + secondSentence);
        }

        findViewById(R.id.btnRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrStopRecording();
            }
        });

        // Cleared before super.onResume so ticks take effect again.
        mIsPaused = false;

        int lastRecordedLength = prefs.getInt(KEY_RECORDED_SECONDS, 0);
        Log.d(TAG, "Last recording length: " + lastRecordedLength + " seconds");

        boolean wasRecording = false;
        super.onResume();

        if (wasRecording) {
            stopRecording();
        }
    }

    /**
     * The dialog is built once with the first message ID, and later calls show that same dialog
     * without changing the message.
     */
    public void showSetupDialog(int messageID) {
        if (mSetupDialog == null) {
            mSetupDialog = new ProgressDialog(this);
            mSetupDialog.setMessage(getString(messageID));
            mSetupDialog.setCancelable(false);
        }
        mSetupDialog.show();
    }

    @SuppressWarnings("deprecation")
    protected FileOutputStream getFileOutputStream() {
        try {
            return openFileOutput(getRecordedFileName(), MODE_PRIVATE);
        } catch(FileNotFoundException e) {
            throw new RuntimeException("Unable to open private storage: " + e.getMessage());
        } catch (Exception e) {
            throw new RuntimeException("Unknown error opening file: " + e.getMessage());
        }
    }

    /**
     * Never returns null: an invalid descriptor or an IOException is rethrown as a
     * RuntimeException.
     */
    protected FileDescriptor getFileDescriptor(FileOutputStream os) {
        FileDescriptor fd = null;
        try {
            fd = os.getFD();
            if (!fd.valid()) {
                throw new RuntimeException("Invalid file descriptor");
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to get file descriptor: " + e.getMessage());
        }

        return fd;
    }

    /**
     * The name is the question id plus the extension, so id "q7" with THREE_GPP gives "q7.3gp";
     * each call logs it again.
     */
    protected String getRecordedFileName() {
        String fileName = String.format("%s.%s", getState().getQuestion().id, getExtension(mCurrentFormat, mIsAudioFormat));
        Log.d(TAG, "Recording to file: " + fileName);
        return fileName;
    }


    public enum RecordingErrorType {
        NO_VALID_RECORDER,
        START_RECORDING_FAILED,
        AUDIO_START_RECORDING_FAILED,
        STOP_RECORDING_FAILED,
        CAMERA_ERROR
    }

    /**
     * Bundles a failure type with optional details; each constructor sets at most one of
     * errorDetails and throwable, and leaves the other null.
     */
    public class RecordingError {
        private final RecordingErrorType type;
        private final String errorDetails;
        private final Throwable throwable;

        public RecordingError(RecordingErrorType type) {
            this.type = type;
            errorDetails = null;
            throwable = null;
        }

        public RecordingError(RecordingErrorType type, String errorDetails) {
            this.type = type;
            this.errorDetails = errorDetails;
            throwable = null;
        }

        public RecordingError(RecordingErrorType type, Throwable throwable) {
            this.type = type;
            this.throwable = throwable;
            errorDetails = null;
        }

        public int getErrorTitle() {
            return com.telvorio.api.R.string.recordingFailure;
        }

        public int getErrorMessage() {
            // Only the two start failures map to the camera-suggestions text; every other type
            // gets the generic retry message.
            boolean isFatalCameraError = type == RecordingErrorType.START_RECORDING_FAILED || type == RecordingErrorType.AUDIO_START_RECORDING_FAILED;
            return isFatalCameraError ? com.telvorio.api.R.string.camera_error_suggestions : com.telvorio.api.R.string.retry_or_contact_support;
        }

        public GenericError toGenericError() {
            return new GenericError(type.toString(), errorDetails, throwable);
        }

        /**
         * CAMERA_ERROR is never reported. Other types attach their type and any details to the
         * report, then log the throwable, or a RuntimeException wrapping errorDetails, which may
         * itself be null.
         */
        public void logAsCrashlyticsError() {
            if (type != RecordingErrorType.CAMERA_ERROR) {
                Crashlytics.setString("error_type", type.toString());
                if (errorDetails != null) {
                    Crashlytics.setString("error_details", errorDetails);
                }
                if (throwable != null) {
                    Crashlytics.setString("error_message", throwable.getMessage());
                }

                Crashlytics.logException((throwable != null) ? throwable : new RuntimeException(errorDetails));
            }
        }
    }

    /**
     * Whichever dialog button is pressed, opens ErrorActivity with the video-error title, returns
     * RESULT_CANCELED and closes this activity.
     */
    public class ErrorReportListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            Intent intent = new Intent(RecordedQuestionActivity.this, ErrorActivity.class);
            intent.putExtra("com.telvorio.candidate.EXTRA_ERROR_TITLE", com.telvorio.api.R.string.videoErrorMessage);
            startActivity(intent);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void showRecordingNotLongEnough() {
        // Created once and reused, so repeated taps re-show the same toast; onPause cancels it.
        if (mToast == null) {
            mToast = Toast.makeText(this, getString(com.telvorio.api.R.string.videoQuestionCannotStopRecording), Toast.LENGTH_LONG);
        }
        mToast.show();
    }

    /**
     * While recording, a stop is refused until the interview's minDuration is reached: with a
     * minimum of 10 and 7 seconds recorded, only the toast shows. When idle and unanswered, a tap
     * starts the countdown. The button is disabled during the countdown, so it is not restarted.
     */
    void startOrStopRecording() {
        if (isRecording) {
            if (getElapsedRecordingLength() < getState().getInterview().minDuration) {
                showRecordingNotLongEnough();
            } else {
                stopRecording();
            }
        } else if (!isFinishedRecording) {
            startCountdown();
        }
    }

    /**
     * Swaps the HTML-rendered question for plain text with auto-linking off, then fades out the
     * countdown overlay and hides it once the fade ends.
     */
    protected void onRecordingStart() {
        TextView tvQuestion = (TextView) findViewById(R.id.lblQuestion);
        String questionText = getState().getQuestion().text;
        if (mRequiresEndlinePadding) {
            questionText = questionText + "\n\n\n";
        }
        tvQuestion.setAutoLinkMask(0);
        tvQuestion.setText(questionText);

        Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_countdown_out);
        findViewById(R.id.lblCountdown).startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.lblCountdown).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Counted in timer ticks during the recording phase, not measured from the wall clock.
     */
    private int getElapsedRecordingLength() {
        return mSecondsRecorded;
    }

    /**
     * Shows RECORDING in the brand red or PREPARE in grey, upper-cased, depending on isRecording.
     */
    void updateRecordingStateText() {
        TextView txtState = (TextView)findViewById(R.id.lblStatus);

        txtState.setText((isRecording ? getString(com.telvorio.api.R.string.recording) : getString(com.telvorio.api.R.string.prepare)).toUpperCase());
        txtState.setTextColor(isRecording ? getResources().getColor(com.telvorio.api.R.color.vue_red) : 0xFF808080);
    }

    /*
        Updates the central recording/stopping button.
     */
    @SuppressWarnings("deprecation")
    void updateRecordingButtonImage() {
        // Pre-Lollipop devices get the older button images with a transparent background.
        boolean isMaterial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        int btnId = isRecording ?
                            (isMaterial ? com.telvorio.api.R.drawable.red_stop_rectangle : R.drawable.od_light_stop_button) :
                            (isMaterial ? com.telvorio.api.R.drawable.white_record_circle : R.drawable.od_red_record_button);

        int backgroundId = isRecording ? R.drawable.od_light_gray_button : R.drawable.od_red_button;

        ImageView ivRecord = (ImageView)findViewById(R.id.btnRecord);
        ivRecord.setImageResource(btnId);
        ivRecord.setBackgroundResource(isMaterial ? backgroundId : android.R.color.transparent);
        // Disabled while the countdown runs, so a tap cannot restart it.
        ivRecord.setEnabled(mSecondsToCountdown > 0 ? false : true);

        CustomTheme.applyRippleThemeColor(ivRecord, mCustomThemeColor);
    }

    @SuppressWarnings("deprecation")
    void updateDisplayTime() {
        // Shows the remaining preparation time while it is above zero, otherwise the remaining
        // recording time; anything under 10 seconds turns red.
        int displayTime = mSecondsToPrepare > 0 ? mSecondsToPrepare : mSecondsToRecord;

        TextView lblTime = (TextView) findViewById(R.id.lblCounter);
        lblTime.setText(Utils.formatTime(RecordedQuestionActivity.this, displayTime, com.telvorio.api.R.string.unlimited, true));
        lblTime.setTextColor(displayTime < 10 ? getResources().getColor(com.telvorio.api.R.color.vue_red) : 0xFF808080);

        Integer maxSeconds = null;
        if (getState().getQuestion() != null) {
            Integer prepSeconds = getState().getQuestion().secondsToPrepare;
            Integer duration = getState().getQuestion().getMaxDuration();

            // The progress bar runs against the full prepare or record length. For example, 60
            // seconds of preparation with 45 left gives max 60 and progress 45. An untimed phase
            // hides the bar entirely.
            if (mSecondsToPrepare > 0) {
                maxSeconds = prepSeconds != null ? prepSeconds : getState().getInterview().secondsToPrepare;
                if (mSecondsToPrepare == Integer.MAX_VALUE) {
                    maxSeconds = Integer.MAX_VALUE;
                }
            } else {
                maxSeconds = duration;
            }
        }

        if (maxSeconds == null) {
            maxSeconds = displayTime;
        }

        ProgressBar pb = ((ProgressBar)findViewById(R.id.lblProgressBar));

        if (maxSeconds != Integer.MAX_VALUE) {
            pb.setMax(maxSeconds);
            pb.setProgress(displayTime);
        }
        pb.setVisibility((maxSeconds == Integer.MAX_VALUE ? View.INVISIBLE : View.VISIBLE));

        View recordingIndicator = findViewById(R.id.recording_indicator);
        if (isRecording) {
            // While recording, the indicator is visible only on odd remaining values, so it blinks
            // once per tick.
            recordingIndicator.setVisibility(displayTime % 2 == 1 ? View.VISIBLE : View.INVISIBLE);
        } else {
            recordingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the number only while it is positive; the overlay is never hidden here, but by
     * onRecordingStart's fade or by onResume.
     */
    protected void updateCountdownTime() {
        int timeToCount = mSecondsToCountdown;

        TextView lblCounter = (TextView) findViewById(R.id.lblCountdownText);
        lblCounter.setText(timeToCount  > 0 ? "" + timeToCount : "");

        View llCounter = findViewById(R.id.lblCountdown);
        if (timeToCount > 0) {
            llCounter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * THREE_GPP and both AMR formats map to "3gp" and AAC_ADTS to "aac"; any other format, such as
     * MPEG_4, gives "m4a" for audio-only or "mp4".
     */
    public String getExtension(int format, boolean isAudioOnly) {
        String ext = "";
        switch (format) {
            case MediaRecorder.OutputFormat.THREE_GPP:
                ext = "3gp";
                break;
            case MediaRecorder.OutputFormat.AAC_ADTS:           ext = "aac";   break;
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:             ext = "3gp";   break;
            default:
                ext = isAudioOnly ? "m4a" : "mp4";
                break;
        }

        return ext;
    }

    private Animator mHideVideoAnimation;
    /**
     * The target state of the shade; toggleHideVideo flips it before animating.
     */
    private boolean mVideoHidden = false;

    /**
     * Each tick advances only the first active phase, in the order countdown, preparation,
     * recording, and decrements it by one. Example: with a 30-second limit, the 30th recording
     * tick leaves mSecondsToRecord at 0 and mSecondsRecorded at 30 and calls stopRecording. When
     * preparation hits 0, startCountdown ticks once more inside this call, so the countdown
     * already reads 3 before this tick's refresh.
     */
    private Timer.Callback mTimerHandler = new Timer.Callback() {
        public void tick() {
            if (!isPaused() && hasPermissionsGranted) {
                if (mSecondsToCountdown > 0) {
                    if (mSecondsToCountdown != Integer.MAX_VALUE) {
                        --mSecondsToCountdown;
                    }

                    if (mSecondsToCountdown == 0) {
                        startRecording();
                    }
                } else if (mSecondsToPrepare > 0) {
                    if (mSecondsToPrepare != Integer.MAX_VALUE) {
                        --mSecondsToPrepare;
                    }

                    if (mSecondsToPrepare == 0) {
                        startCountdown();
                    }
                } else if (mSecondsToRecord > 0) {
                    ++mSecondsRecorded;

                    if (mSecondsToRecord != Integer.MAX_VALUE) {
                        --mSecondsToRecord;
                    }

                    if (mSecondsToRecord == 0) {
                        stopRecording();
                    }
                }

                refreshUIOnTick();
            }
        }
    };

    /**
     * Refreshes every time-dependent view and passes the remaining prepare and record times to the
     * document viewer.
     */
    private void refreshUIOnTick() {
        updateDisplayTime();
        updateCountdownTime();
        updateRecordingStateText();
        updateRecordingButtonImage();
        updateDocumentViewerTime(mSecondsToPrepare, mSecondsToRecord);
    }

	@Override
	public void onPermissionsGranted() {
		// Until this runs, every tick is ignored and all counters stay frozen.
		hasPermissionsGranted = true;
	}

    @TargetApi(21)
    protected void toggleHideVideo() {
        mVideoHidden = !mVideoHidden;
        final View hidePanel = findViewById(R.id.hide_video_shade);
        hidePanel.setVisibility(View.VISIBLE);

        boolean isMaterial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (isMaterial) {
            int cx = (hidePanel.getRight() - hidePanel.getLeft()) / 2;
            int cy = (hidePanel.getBottom() - hidePanel.getTop()) / 2;
            int finalRadius = Math.max(hidePanel.getWidth(), hidePanel.getHeight());

            mHideVideoAnimation = mVideoHidden ?
                    ViewAnimationUtils.createCircularReveal(hidePanel, cx, cy, 0, finalRadius) :
                    ViewAnimationUtils.createCircularReveal(hidePanel, cx, cy, finalRadius, 0);

                mHideVideoAnimation.setDuration(500);
                mHideVideoAnimation.addListener(new android.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(android.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        if (isRunning() && !mVideoHidden) {
                            hidePanel.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(android.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(android.animation.Animator animation) {
                    }
                });

                mHideVideoAnimation.start();
        } else {
            ViewPropertyAnimator.animate(hidePanel)
                .setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                        if (isRunning() && !mVideoHidden) {
                            hidePanel.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                    }
                })
                .setDuration(500)
                .alpha(mVideoHidden ? 1 : 0);
        }
    }
}
